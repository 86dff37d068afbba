// Stand-in for the framework's JposPrintFormatConst (the framework is not available): no constants are used.
package dtv.hardware.posprinting;

public interface JposPrintFormatConst {
}
