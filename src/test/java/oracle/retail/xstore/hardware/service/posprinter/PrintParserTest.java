/*
 * Checks PrintParser against a 20-column printer whose rule formatting is an escape prefix
 * followed by the style name, and whose rule character is a dash. The cases cover mode codes
 * becoming formatting escapes closed by a reset and a newline, padding to a column from the text
 * already on the line, cutting text at the line width, and horizontal rules sized as a share of
 * the line.
 */
package oracle.retail.xstore.hardware.service.posprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dtv.hardware.posprinting.IPrinterInfo;

import org.junit.jupiter.api.Test;

class PrintParserTest {
    /** A 20-column printer, as a caller hands it in. */
    private final PrintParser _parser = new PrintParser(new IPrinterInfo() {
        @Override
        public int getLineChars() {
            return 20;
        }

        @Override
        public String getHorizontalRuleFormatting(String argStyle) {
            return "\u001b|" + argStyle;
        }

        @Override
        public char getHorizontalRuleChar(String argStyle) {
            return '-';
        }
    });

    @Test
    void parseTextFormatsTheModeAndEndsTheLine() {
        assertEquals("\u001b|bC\u001b|uCTotal\u001b|N\n", _parser.parseText("Total", "%BU%"));
        assertEquals("plain\n", _parser.parseText("plain", ""));
    }

    @Test
    void parseTextAtPositionPadsTheLineUsedSoFar() {
        assertEquals("Item", _parser.parseTextWithNoNewLine("Item", ""));
        // "Item" already took 4 columns, so 11 spaces bring 9.99 to column 15. The line then ends,
        // so the next call pads from column 0 and gives 4 spaces.
        assertEquals("           9.99\n", _parser.parseTextAtPosition("9.99", "", 15));
        assertEquals("    next\n", _parser.parseTextAtPosition("next", "", 4));
    }

    @Test
    void textBeyondTheLineIsCut() {
        // Under this mode only 10 of the 12 letters are kept on the 20-column line.
        assertEquals("\u001b|2CABCDEFGHIJ\u001b|N\n", _parser.parseText("ABCDEFGHIJKL", "\u001b|2C"));
        // Exactly 20 characters are kept and the line is full, so the text of the next call is
        // dropped and only its newline remains.
        assertEquals("12345678901234567890", _parser.parseTextWithNoNewLine("12345678901234567890AB", ""));
        assertEquals("\n", _parser.parseText("more", ""));
    }

    @Test
    void horizontalRuleTakesItsShareOfTheLine() {
        // One > plus nine dashes fill ten columns, which is 50% of the 20-column line.
        assertEquals(">\u001b|thin---------\u001b|N\n", _parser.parseText("", "%HR%thin%50%x%>"));
        // With wide, the rule takes all 20 columns.
        assertEquals("\u001b|bold--------------------\u001b|N\n", _parser.parseText("", "%HR%bold%wide"));
    }
}
