package oracle.retail.xstore.hardware.service.posprinter;

import dtv.hardware.posprinting.IPrinterInfo;
import dtv.hardware.posprinting.JposPrintFormatConst;
import dtv.hardware.posprinting.PrintFormatConst;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintParser implements PrintFormatConst, JposPrintFormatConst
{
  private static final Logger LOG = LogManager.getLogger(PrintParser.class);

  private final IPrinterInfo _printerInfo;
  /**
   * Columns already used on the current line, from 0 to getLineChars. It is reset to 0 only when a
   * line is ended.
   */
  private int _textLength;



  /**
   * Constructs a print parser for the given printer information. The printer
   * information should correspond to the actual printer that the print parser
   * will be used for since the parser uses the printer's unique escape codes.
   *
   * @param argInfo The printer information for the associated printer.
   */
  public PrintParser(IPrinterInfo argInfo)
  {
    // A null printer info fails here at construction rather than on the first parse.
    _printerInfo = Objects.requireNonNull(argInfo);
  }


  /**
   * Formats the provided text using the given mode and adds JavaPOS escape
   * sequences to convert the incoming text into a code that the printer can
   * interpret, ending the line afterwards.
   *  Any text that extends beyond the end of a line is simply truncated.
   *
   * @param argText The original unchanged value to add pos escape codes to.
   * @param argMode The mode to use while parsing for formatting. Specified
   *          using the {@link PrintFormatConst}.
   * @return The modified data with all relevant JavaPOS escape codes in place.
   */
  public String parseText(String argText, String argMode)
  {
    // A position of -1 selects the formatting path rather than padding.
    return parseText(argText, argMode, -1, true);
  }


  /**
   * Pads the current line with spaces up to the given position, then formats
   * the provided text using the given mode and adds JavaPOS escape sequences
   * to convert the incoming text into a code that the printer can interpret,
   * ending the line afterwards.
   *  Any text that extends beyond the end of a line is simply truncated.
   *
   * @param argText The original unchanged value to add pos escape codes to.
   * @param argMode The mode to use while parsing for formatting. Specified
   *          using the {@link PrintFormatConst}.
   * @param argPosition The position to print the text at
   * @return The modified data with all relevant JavaPOS escape codes in place.
   */
  public String parseTextAtPosition(String argText, String argMode, int argPosition)
  {

    // Padding has to run first because it advances _textLength, and that shrinks the room left for
    // the text. For example, with 40 line chars, 5 used and position 12, this adds 7 spaces and
    // leaves 28 columns for the text.
    return parseText("", "", argPosition, false)
        + parseText(argText, argMode, -1, true);
  }


  /**
   * Formats the provided text using the given mode and adds JavaPOS escape
   * sequences to convert the incoming text into a code that the printer can
   * interpret, without ending the line.
   *  Any text that extends beyond the end of a line is simply truncated.
   *
   * @param argText The original unchanged value to add pos escape codes to.
   * @param argMode The mode to use while parsing for formatting. Specified
   *          using the {@link PrintFormatConst}.
   * @return The modified data with all relevant JavaPOS escape codes in place.
   */
  public String parseTextWithNoNewLine(String argText, String argMode)
  {
    return parseText(argText, argMode, -1, false);
  }


  /**
   * Appends the given string to the given {@link StringBuffer} by calling
   * {@link PrintParser#appendString(StringBuffer, String)
   * appendString(argBuff, argAdd)}
   * . A newline terminator is added after the line as long as
   * <code>argAddNewLine</code> is true and
   * <code>argAdd</code> does not already end with a new line; the current
   * line length is then reset.
   *
   * @param sb The {@link StringBuffer} object to be appended to.
   * @param argAdd The text to append to <code>sb</code>.
   * @param argAddNewLine If true, indicates that a LF character should be
   *          added.
   */
  private void appendLine (StringBuffer sb, String argAdd, boolean argAddNewLine)
  {
    appendString(sb, argAdd);

    // Text that already ends in a newline gets no second one. In that case _textLength is not
    // reset either.
    if (argAddNewLine && !argAdd.endsWith("\n"))
    {
      LOG.debug(() -> "ending line");

      _textLength = 0;
      if (!argAdd.endsWith("\n"))
      {
        sb.append("\n");
      }
    }
  }

  /**
   * Appends the given string unchanged to the given {@link StringBuffer}.
   *
   * @param argBuff The buffer to append the string to.
   * @param argAdd The string to add to <code>argBuff</code>
   */
  private void appendString (StringBuffer argBuff, String argAdd)
  {
    LOG.debug(() -> "appending " + argAdd.length() + " characters");

    argBuff.append(argAdd);
  }

  /**
   * Checks whether <code>argText</code> will fit in the space left on the
   * current line. If the text will not fit, the portion that will fit is
   * returned. Double wide modes count each character twice.
   *
   * @param argText The text to check
   * @param argMode The current formatting mode
   * @return The portion of <code>argText</code> that fits on the current line.
   *         If no part of <code>argText</code> fits on the current line a blank
   *         String is returned.
   */
  private String checkTextLength (String argText, String argMode)
  {
    String text = "";
    // Double width is recognised only when the mode starts with one of these JavaPOS sequences.
    boolean doubleWideActive = argMode.startsWith("\u001b|2C")
        || argMode.startsWith("\u001b|4C");

    int length = !doubleWideActive
        ? argText.length()
        : argText.length() * 2;
    int availableLength = (_printerInfo.getLineChars() - _textLength);

    if (length > availableLength)
    {
      // In double width the free columns are halved into characters. For example, with 5 columns
      // free, a 4-character double-wide text (8 columns) is cut to 2 characters. When the line is
      // full this returns "".
      text = argText.substring(0, !doubleWideActive? availableLength
          : availableLength / 2);
    }
    else
    {
      text = argText;
    }

    // The full requested length is counted, capped at the line width. Once anything is truncated,
    // the line counts as full. Escape codes in the mode are never counted.
    _textLength = Math.min(_textLength + length, _printerInfo.getLineChars());
    return text;
  }

  /**
   * Generates text to create a horizontal rule according to the given
   * formatting directives.
   *
   * @param argLine The string with the formatting information for a horizontal
   *          rule.
   * @return The text necessary to generate the horizontal rule in the active
   *         mode.
   */
  private String getHorizontalRuleText (String argLine)
  {
    // The escape is substituted before splitting on "%". Input like "%HR%style%50%x%prefix" splits
    // into "", "HR", "style", "50", "x", "prefix". The fifth field is not read.
    String[] params = argLine.replaceAll("%ESC%", "\u001b").split("%");
    StringBuffer out = new StringBuffer(_printerInfo.getLineChars() + 6);
    String style = "";
    if (params.length > 2)
      style = params[2];
    // A missing or non-numeric percent falls back to the whole remaining line.
    int percent = 100;
    if (params.length > 3)
    {
      try
      {
        percent = Integer.parseInt(params[3]);
      }
      catch (NumberFormatException ex)
      {
        LOG.catching(ex);
      }
    }
    // The rule length is a share of the remaining columns, minus the prefix. For example, 40 line
    // chars, 10 used and 50% give 15 characters. A negative result draws no characters.
    int length = percent * (_printerInfo.getLineChars() - _textLength) / 100;
    String prefix = "";
    if (params.length > 5)
      prefix = params[5];
    length -= prefix.length();
    out.append(prefix);
    out.append(_printerInfo.getHorizontalRuleFormatting(style));
    char underlineChar = _printerInfo.getHorizontalRuleChar(style);
    for (int i = 0; i < length; i++)
    {
      out.append(underlineChar);
    }
    // This always ends in a non-newline sequence, so the horizontal-rule branch always appends a
    // newline and resets _textLength.
    out.append("\u001b|N");
    return out.toString();
  }

  /**
   * Formats the provided text using the given mode and adds JavaPOS escape
   * sequences to convert the incoming text into a code that the printer can
   * interpret. A positive position pads the current line with spaces up to
   * that position instead.
   * <br>
   * Any text that extends beyond the end of a line is simply truncated.
   *
   * @param argText The original unchanged text to add POS escape codes to.
   * @param argMode The mode to use while parsing for formatting. Specified
   *          using the PrintFormatConst.
   * @param argPosition The position to pad the line to, or a non-positive
   *          value to format the text
   * @param addNewLine Whether the line should be ended after the text
   * @return The modified data with all relevant JavaPOS escape codes in place.
   */
  private String parseText (String argText, String argMode,
                            int argPosition, boolean addNewLine)
  {
    StringBuffer out = new StringBuffer(_printerInfo.getLineChars() + 1);

    LOG.debug(() -> "start of parseText");
    String text = "";

    // A positive position ignores argText and argMode. It is capped at the line width, and it
    // never moves backwards: a position at or before _textLength adds nothing.
    if (argPosition > 0)
    {
      int position = argPosition <= _printerInfo.getLineChars() ? argPosition : _printerInfo.getLineChars();
      if (position > _textLength)
      {
        for(int i = _textLength; i < position; i++)
        {
          text = text + " ";
        }
        _textLength = position;
        appendLine(out, text, false);
      }
    }
    else if (argMode.startsWith("%HR%"))
    {
      appendLine(out, getHorizontalRuleText(argMode), true);
    }
    else
    {
      text = checkTextLength(argText, argMode);
      if (argMode.startsWith("%BU%"))
      {
        StringBuffer sb = new StringBuffer(_printerInfo.getLineChars() + 10);

        sb.append(text);

        // Both codes are inserted at 0, so this one, inserted first, ends up after the bold code.
        // The output is bold, underline, text, normal.
        sb.insert(0, "\u001b|uC");
        sb.insert(0, "\u001b|bC");

        sb.append("\u001b|N");

        appendLine(out, sb.toString(), addNewLine);
      }
      else if (argMode.length() > 0)
      {
        StringBuffer sb = new StringBuffer(
            _printerInfo.getLineChars() + argMode.length() + 1);
        sb.append(text);

        sb.insert(0, argMode);

        sb.append("\u001b|N");

        appendLine(out, sb.toString(), addNewLine);
      }
      else{
        appendLine(out, text, addNewLine);
      }
    }
    LOG.debug(() -> "end of parseText");
    return (out.toString());
  }

}
