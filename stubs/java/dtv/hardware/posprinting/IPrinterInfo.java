// Stand-in for the framework's IPrinterInfo (the framework is not available): what a print parser
// needs to know of its printer. The caller hands in the implementation.
package dtv.hardware.posprinting;

public interface IPrinterInfo {
    int getLineChars();

    String getHorizontalRuleFormatting(String argStyle);

    char getHorizontalRuleChar(String argStyle);
}
