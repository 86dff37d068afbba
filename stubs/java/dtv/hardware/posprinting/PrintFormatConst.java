// Stand-in for the framework's PrintFormatConst (the framework is not available): no constants are used.
package dtv.hardware.posprinting;

public interface PrintFormatConst {
}
