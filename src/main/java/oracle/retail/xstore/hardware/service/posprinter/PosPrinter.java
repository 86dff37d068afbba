/*
 * Exposes a JavaPOS POSPrinter control to message-based callers. handleMessageImpl matches each
 * command name to one property read, property write or method on the wrapped printer, and wraps
 * the outcome in a response built by MessageBuilder. The single POSPrinter instance is created
 * with the device and shared by every method here, including the firmware, statistics and power
 * overrides that the base class calls. open registers this device as the printer's direct-IO,
 * error, output-complete and status-update listener only after the base open succeeds, and close
 * removes those listeners before the base close. Bitmap commands carry image bytes in the message;
 * they are written to a temporary file whose path is handed to the printer. Commands not matched
 * here fall through to the base class handler.
 */
package oracle.retail.xstore.hardware.service.posprinter;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;
import dtv.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import jpos.BaseControl;
import jpos.JposException;
import jpos.POSPrinter;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

/**
 * Integrated portion of JPOS specification allowing calls
 * to the base POSPrinter object.
 */
public class PosPrinter
    extends AbstractDevice
{
    /** The printer */
    private final POSPrinter _printer;

    /**
     * Constructor
     *
     * @param argConfig          the config
     * @param argConnection      the connection
     */
    public PosPrinter(IDeviceConfig argConfig,
                      IConnection argConnection)
    {
        // The config and connection go straight to the base class; this class keeps no reference
        // of its own to either.
        super(argConfig, argConnection);
        // One POSPrinter control per device, created before any open. Every override and every
        // command below reads or drives this same instance, and the field is final, so it is never
        // swapped for another control.
        _printer = new POSPrinter();
    }

    /**
     * Detaches the four listeners and then closes through the base class. When the device is not
     * open it returns false and touches nothing, so a second close returns false instead of
     * removing listeners that are no longer registered.
     */
    @Override
    public boolean close()
        throws JposException
    {
        if (isOpen())
        {
            // The listeners are removed before super.close, so events the control raises while the
            // base class closes it no longer reach this device.
            _printer.removeDirectIOListener(this);
            _printer.removeErrorListener(this);
            _printer.removeOutputCompleteListener(this);
            _printer.removeStatusUpdateListener(this);
            // The base close result is passed through unchanged, and the listeners are already
            // detached whether it returns true or false.
            return super.close();
        }
        // Reached only when isOpen is false, for example on a device that was never opened or was
        // already closed.
        return false;
    }

    /**
     * Opens through the base class first, and subscribes to printer events only when that
     * succeeds.
     */
    @Override
    public boolean open()
        throws JposException
    {
        // On false from the base open, nothing is registered. This keeps registrations paired with
        // the isOpen guard in close, so add and remove calls stay balanced.
        if (super.open())
        {
            // Passing this device for all four event kinds requires it to implement each JavaPOS
            // listener interface, which the inherited type must provide for these calls to
            // compile.
            _printer.addDirectIOListener(this);
            _printer.addErrorListener(this);
            _printer.addOutputCompleteListener(this);
            _printer.addStatusUpdateListener(this);
            // True here means both the base open and all four registrations completed. A
            // JposException from any add call propagates instead.
            return true;
        }

        return false;
    }

    /**
     * Delegates straight to the control. argResult is an out-parameter into which, per JavaPOS,
     * the control writes the comparison outcome at element 0, so the caller must supply an array
     * with at least one slot.
     */
    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName,
                                          int[] argResult)
        throws JposException
    {
        // Any JposException from the control, such as an unsupported capability, propagates to the
        // base class caller unchanged.
        _printer.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    /**
     * Reads the control's capability flag on every call with no caching here, so the answer always
     * reflects the control's current property value.
     */
    @Override
    protected boolean getCapCompareFirmwareVersion()
        throws JposException
    {
        return _printer.getCapCompareFirmwareVersion();
    }

    /**
     * Returns the control's power reporting capability code as is, without mapping or validation.
     */
    @Override
    protected int getCapPowerReporting()
        throws JposException
    {
        return _printer.getCapPowerReporting();
    }

    /**
     * Capability read passed through unchanged. The statistics methods further down act on the
     * same control.
     */
    @Override
    protected boolean getCapStatisticsReporting()
        throws JposException
    {
        return _printer.getCapStatisticsReporting();
    }

    /**
     * Passed through unchanged. updateFirmware further down drives the same control.
     */
    @Override
    protected boolean getCapUpdateFirmware()
        throws JposException
    {
        return _printer.getCapUpdateFirmware();
    }

    /**
     * Passed through unchanged. updateStatistics further down acts on the same control.
     */
    @Override
    protected boolean getCapUpdateStatistics()
        throws JposException
    {
        return _printer.getCapUpdateStatistics();
    }

    /**
     * Hands the base class the one POSPrinter this device wraps, so base-class work on the JavaPOS
     * control and the calls in this class act on the same object.
     */
    @Override
    protected BaseControl getJPosControl()
    {
        return _printer;
    }

    /**
     * Reads the control's current power notification setting. setPowerNotify further down writes
     * it.
     */
    @Override
    protected int getPowerNotify()
        throws JposException
    {
        return _printer.getPowerNotify();
    }

    /**
     * Returns the power state the control reports at the moment of the call.
     */
    @Override
    protected int getPowerState()
        throws JposException
    {
        return _printer.getPowerState();
    }

    /**
     * Dispatches on the exact, case-sensitive command string, so a null command throws
     * NullPointerException from the String switch. Get commands return the property value through
     * createSuccessDataResponse. Set commands and printer methods return a plain success response.
     * Single-argument commands read Data; multi-argument ones read Data1 to Data7. A
     * NumberFormatException from Integer.parseInt or a JposException from the printer propagates
     * out, and no response is built for that message.
     */
    @Override
    protected Message handleMessageImpl(String argCommand,
                                        Message argMessage)
        throws Exception,
        JposException
    {
        switch (argCommand)
        {
            // Capability queries: each GetCap case reads one JavaPOS capability property and
            // returns its value as response data. None of them reads any argument from the
            // message.
            case "GetCapCharacterSet":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapCharacterSet());
            case "GetCapConcurrentJrnRec":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapConcurrentJrnRec());
            case "GetCapConcurrentJrnSlp":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapConcurrentJrnSlp());
            case "GetCapConcurrentRecSlp":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapConcurrentRecSlp());
            case "GetCapCoverSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapCoverSensor());
            case "GetCapJrn2Color":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrn2Color());
            case "GetCapJrnBold":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnBold());
            case "GetCapJrnDhigh":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnDhigh());
            case "GetCapJrnDwide":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnDwide());
            case "GetCapJrnDwideDhigh":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnDwideDhigh());
            case "GetCapJrnEmptySensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnEmptySensor());
            case "GetCapJrnItalic":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnItalic());
            case "GetCapJrnNearEndSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnNearEndSensor());
            case "GetCapJrnPresent":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnPresent());
            case "GetCapJrnUnderline":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnUnderline());
            case "GetCapRec2Color":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRec2Color());
            case "GetCapRecBarCode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecBarCode());
            case "GetCapRecBitmap":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecBitmap());
            case "GetCapRecBold":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecBold());
            case "GetCapRecDhigh":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecDhigh());
            case "GetCapRecDwide":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecDwide());
            case "GetCapRecDwideDhigh":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecDwideDhigh());
            case "GetCapRecEmptySensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecEmptySensor());
            case "GetCapRecItalic":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecItalic());
            case "GetCapRecLeft90":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecLeft90());
            case "GetCapRecNearEndSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecNearEndSensor());
            case "GetCapRecPapercut":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecPapercut());
            case "GetCapRecPresent":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecPresent());
            case "GetCapRecRight90":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecRight90());
            case "GetCapRecRotate180":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecRotate180());
            case "GetCapRecStamp":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecStamp());
            case "GetCapRecUnderline":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecUnderline());
            case "GetCapSlp2Color":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlp2Color());
            case "GetCapSlpBarCode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpBarCode());
            case "GetCapSlpBitmap":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpBitmap());
            case "GetCapSlpBold":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpBold());
            case "GetCapSlpDhigh":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpDhigh());
            case "GetCapSlpDwide":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpDwide());
            case "GetCapSlpDwideDhigh":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpDwideDhigh());
            case "GetCapSlpEmptySensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpEmptySensor());
            case "GetCapSlpFullslip":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpFullslip());
            case "GetCapSlpItalic":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpItalic());
            case "GetCapSlpLeft90":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpLeft90());
            case "GetCapSlpNearEndSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpNearEndSensor());
            case "GetCapSlpPresent":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpPresent());
            case "GetCapSlpRight90":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpRight90());
            case "GetCapSlpRotate180":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpRotate180());
            case "GetCapSlpUnderline":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpUnderline());
            case "GetCapTransaction":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapTransaction());
            // Async mode decides whether later print calls return before output finishes. The
            // handler only reads or writes the flag.
            case "GetAsyncMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getAsyncMode());
            case "SetAsyncMode":
                // Boolean.parseBoolean yields true only for "true" in any letter case. "yes", "1"
                // or a missing value all set false rather than failing, so a typo silently turns
                // async mode off.
                _printer.setAsyncMode(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCharacterSet":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCharacterSet());
            case "SetCharacterSet":
                // Integer.parseInt runs before the printer is touched. A non-numeric or null Data
                // throws NumberFormatException and leaves the character set unchanged.
                _printer.setCharacterSet(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCharacterSetList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCharacterSetList());
            // Status reads such as cover open, empty and near-end sensors report the control's
            // current values and take no argument.
            case "GetCoverOpen":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCoverOpen());
            // Error level, station and string describe the control's current error state. The
            // handler returns them without interpretation.
            case "GetErrorLevel":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getErrorLevel());
            case "GetErrorStation":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getErrorStation());
            case "GetErrorString":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getErrorString());
            case "GetFlagWhenIdle":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getFlagWhenIdle());
            case "SetFlagWhenIdle":
                // Same parsing rule as SetAsyncMode: anything other than a case-insensitive "true"
                // sets the flag to false.
                _printer.setFlagWhenIdle(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetFontTypefaceList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getFontTypefaceList());
            // Journal station properties begin here. Receipt and slip have matching groups below,
            // each with the same get/set parsing pattern.
            case "GetJrnEmpty":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnEmpty());
            case "GetJrnLetterQuality":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnLetterQuality());
            case "SetJrnLetterQuality":
                _printer.setJrnLetterQuality(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetJrnLineChars":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnLineChars());
            case "SetJrnLineChars":
                // Worked case: Data "42" becomes setJrnLineChars(42) and then a plain success
                // response; Data "42 " with a trailing space throws NumberFormatException instead.
                _printer.setJrnLineChars(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetJrnLineCharsList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnLineCharsList());
            case "GetJrnLineHeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnLineHeight());
            case "SetJrnLineHeight":
                _printer.setJrnLineHeight(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetJrnLineSpacing":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnLineSpacing());
            case "SetJrnLineSpacing":
                _printer.setJrnLineSpacing(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetJrnLineWidth":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnLineWidth());
            case "GetJrnNearEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnNearEnd());
            // Map mode selects the measurement unit for later dimension values. It is read and
            // written here as a raw int.
            case "GetMapMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getMapMode());
            case "SetMapMode":
                _printer.setMapMode(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // Output ID is the control's identifier for the most recent asynchronous output
            // request.
            case "GetOutputID":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getOutputID());
            case "GetRecBarCodeRotationList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecBarCodeRotationList());
            // Receipt station properties start here and mirror the journal group, with extra
            // sideways and paper-cut limits.
            case "GetRecEmpty":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecEmpty());
            case "GetRecLetterQuality":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLetterQuality());
            case "SetRecLetterQuality":
                _printer.setRecLetterQuality(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetRecLineChars":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLineChars());
            case "SetRecLineChars":
                // Worked case: Data "42" becomes setRecLineChars(42) and then a plain success
                // response. Any range check on 42 is left to the printer control.
                _printer.setRecLineChars(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetRecLineCharsList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLineCharsList());
            case "GetRecLineHeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLineHeight());
            case "SetRecLineHeight":
                _printer.setRecLineHeight(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetRecLineSpacing":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLineSpacing());
            case "SetRecLineSpacing":
                _printer.setRecLineSpacing(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetRecLinesToPaperCut":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLinesToPaperCut());
            case "GetRecLineWidth":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecLineWidth());
            case "GetRecNearEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecNearEnd());
            case "GetRecSidewaysMaxChars":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecSidewaysMaxChars());
            case "GetRecSidewaysMaxLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecSidewaysMaxLines());
            case "GetRotateSpecial":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRotateSpecial());
            case "SetRotateSpecial":
                // Rotate special is parsed as an int and passed through without range checking
                // here.
                _printer.setRotateSpecial(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // Slip station properties follow, mirroring the receipt group plus slip-only values
            // such as max lines and near-end-to-end lines.
            case "GetSlpBarCodeRotationList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpBarCodeRotationList());
            case "GetSlpEmpty":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpEmpty());
            case "GetSlpLetterQuality":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLetterQuality());
            case "SetSlpLetterQuality":
                _printer.setSlpLetterQuality(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetSlpLineChars":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLineChars());
            case "SetSlpLineChars":
                _printer.setSlpLineChars(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetSlpLineCharsList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLineCharsList());
            case "GetSlpLineHeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLineHeight());
            case "SetSlpLineHeight":
                _printer.setSlpLineHeight(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetSlpLinesNearEndToEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLinesNearEndToEnd());
            case "GetSlpLineSpacing":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLineSpacing());
            case "SetSlpLineSpacing":
                _printer.setSlpLineSpacing(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetSlpLineWidth":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpLineWidth());
            case "GetSlpMaxLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpMaxLines());
            case "GetSlpNearEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpNearEnd());
            case "GetSlpSidewaysMaxChars":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpSidewaysMaxChars());
            case "GetSlpSidewaysMaxLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpSidewaysMaxLines());
            // Begin and End insertion/removal each take one int from Data (the JavaPOS timeout) or
            // no argument. Ordering between the Begin and End calls is left to the printer
            // control.
            case "BeginInsertion":
                _printer.beginInsertion(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginRemoval":
                _printer.beginRemoval(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // Clears queued asynchronous output on the control. No message data is read.
            case "ClearOutput":
                _printer.clearOutput();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "CutPaper":
                // The single int from Data is the cut amount passed unchanged to cutPaper.
                _printer.cutPaper(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndInsertion":
                _printer.endInsertion();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndRemoval":
                _printer.endRemoval();
                return MessageBuilder.createSuccessResponse(argMessage);
            // Maps seven fields in order: Data1 station, Data2 barcode data kept as text, then
            // Data3 to Data7 as symbology, height, width, alignment and text position. Data5
            // onward are read by key with getString, while Data1 to Data4 use dedicated getters.
            case "PrintBarCode":
                _printer.printBarCode(Integer.parseInt(argMessage.getData1()),
                                      argMessage.getData2(),
                                      Integer.parseInt(argMessage.getData3()),
                                      Integer.parseInt(argMessage.getData4()),
                                      Integer.parseInt(argMessage.getString("Data5")),
                                      Integer.parseInt(argMessage.getString("Data6")),
                                      Integer.parseInt(argMessage.getString("Data7")));
                return MessageBuilder.createSuccessResponse(argMessage);
            // The braces give content and temp their own scope, so the SetBitmap case below can
            // reuse the same names.
            case "PrintBitmap": {
                // Data3 holds the image bytes in the message's serialized form; the inherited
                // deserialize turns them back into a byte array.
                byte[] content = deserialize(argMessage.getData3());
                // The temp file name starts with "image", and its suffix is "." plus whatever
                // FileUtils.getExtension returns for the name in Data2, so the file on disk keeps
                // that name's extension.
                File temp = File.createTempFile("image", "." + FileUtils.getExtension(argMessage.getData2()));
                // deleteOnExit removes the file only when the JVM exits, so each PrintBitmap call
                // leaves its own temp file in place until then.
                temp.deleteOnExit();
                // try-with-resources closes the stream before the printer reads the path, so the
                // bytes are fully written first. An IOException here propagates, and printBitmap
                // is never called.
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(content);
                    stream.flush();
                }

                // Argument order: Data1 station, the temp file path, Data4 width and Data5
                // alignment. Data2 and Data3 are used only to build the file.
                _printer.printBitmap(Integer.parseInt(argMessage.getData1()),
                                     temp.getPath(),
                                     Integer.parseInt(argMessage.getData4()),
                                     Integer.parseInt(argMessage.getString("Data5")));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "PrintImmediate":
                // Data1 is the station. The text in Data2 is passed unchanged, including any
                // escape sequences it contains.
                _printer.printImmediate(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintNormal":
                // Same field layout as PrintImmediate. In async mode the call can return before
                // the text is printed.
                _printer.printNormal(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintTwoNormal":
                // Data1 selects the station combination, and Data2 and Data3 are the two texts,
                // passed unchanged.
                _printer.printTwoNormal(Integer.parseInt(argMessage.getData1()),
                                        argMessage.getData2(),
                                        argMessage.getData3());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "RotatePrint":
                // Both fields are ints: Data1 station, Data2 rotation.
                _printer.rotatePrint(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // The field layout differs from PrintBitmap: Data1 bitmap number, Data2 station, Data3
            // the name used for the extension, Data4 the content, Data5 width, Data6 alignment.
            // Copying parsing code between the two cases must keep these positions.
            case "SetBitmap": {
                // Content comes from Data4 here, not Data3 as in PrintBitmap.
                byte[] content = deserialize(argMessage.getData4());
                // The file is built as in PrintBitmap: "image" prefix, suffix from Data3's name,
                // and deletion only at JVM exit.
                File temp = File.createTempFile("image", "." + FileUtils.getExtension(argMessage.getData3()));
                temp.deleteOnExit();
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(content);
                    stream.flush();
                }

                // The printer stores the temp path under the bitmap number for later printing, and
                // the file stays on disk until the JVM exits.
                _printer.setBitmap(Integer.parseInt(argMessage.getData1()),
                                          Integer.parseInt(argMessage.getData2()),
                                          temp.getPath(),
                                          Integer.parseInt(argMessage.getString("Data5")),
                                          Integer.parseInt(argMessage.getString("Data6")));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "SetLogo":
                // Data1 is the logo location as an int, and Data2 is the logo data string, passed
                // unchanged.
                _printer.setLogo(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "TransactionPrint":
                // Both values are ints: Data1 station, Data2 transaction control.
                _printer.transactionPrint(Integer.parseInt(argMessage.getData1()),
                                          Integer.parseInt(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ValidateData":
                // Data1 is the station, and Data2 is the data to check, passed unchanged. A
                // JposException signals that the data is invalid.
                _printer.validateData(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            // Cartridge, colour, mark-feed and both-sides capabilities follow the same read-only
            // pattern as the earlier GetCap cases.
            case "GetCapJrnCartridgeSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnCartridgeSensor());
            case "GetCapJrnColor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapJrnColor());
            case "GetCapRecCartridgeSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecCartridgeSensor());
            case "GetCapRecColor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecColor());
            case "GetCapRecMarkFeed":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecMarkFeed());
            case "GetCapSlpBothSidesPrint":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpBothSidesPrint());
            case "GetCapSlpCartridgeSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpCartridgeSensor());
            case "GetCapSlpColor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpColor());
            case "GetCartridgeNotify":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCartridgeNotify());
            case "SetCartridgeNotify":
                // Cartridge notify and the current-cartridge setters below parse Data as an int,
                // with the same NumberFormatException behaviour as the other int setters.
                _printer.setCartridgeNotify(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetJrnCartridgeState":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnCartridgeState());
            case "GetJrnCurrentCartridge":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getJrnCurrentCartridge());
            case "SetJrnCurrentCartridge":
                _printer.setJrnCurrentCartridge(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetRecCartridgeState":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecCartridgeState());
            case "GetRecCurrentCartridge":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecCurrentCartridge());
            case "SetRecCurrentCartridge":
                _printer.setRecCurrentCartridge(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetSlpCartridgeState":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpCartridgeState());
            case "GetSlpCurrentCartridge":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpCurrentCartridge());
            case "SetSlpCurrentCartridge":
                _printer.setSlpCurrentCartridge(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetSlpPrintSide":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpPrintSide());
            case "ChangePrintSide":
                // ChangePrintSide and MarkFeed each take one int from Data.
                _printer.changePrintSide(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "MarkFeed":
                _printer.markFeed(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCapMapCharacterSet":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapMapCharacterSet());
            case "GetMapCharacterSet":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getMapCharacterSet());
            case "SetMapCharacterSet":
                // Same parsing rule as SetAsyncMode: only a case-insensitive "true" enables
                // mapping.
                _printer.setMapCharacterSet(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetRecBitmapRotationList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getRecBitmapRotationList());
            case "GetSlpBitmapRotationList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getSlpBitmapRotationList());
            // Page mode support: the capability and area reads take no argument, and the position,
            // direction and station setters parse Data as an int.
            case "GetCapConcurrentPageMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapConcurrentPageMode());
            case "GetCapRecPageMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecPageMode());
            case "GetCapSlpPageMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpPageMode());
            case "GetPageModeArea":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModeArea());
            case "GetPageModeDescriptor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModeDescriptor());
            case "GetPageModeHorizontalPosition":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModeHorizontalPosition());
            case "SetPageModeHorizontalPosition":
                _printer.setPageModeHorizontalPosition(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPageModePrintArea":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModePrintArea());
            case "SetPageModePrintArea":
                // The print area is passed as the raw Data string with no parsing here, so any
                // format error surfaces as a JposException from the control.
                _printer.setPageModePrintArea(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPageModePrintDirection":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModePrintDirection());
            case "SetPageModePrintDirection":
                _printer.setPageModePrintDirection(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPageModeStation":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModeStation());
            case "SetPageModeStation":
                _printer.setPageModeStation(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPageModeVerticalPosition":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getPageModeVerticalPosition());
            case "SetPageModeVerticalPosition":
                _printer.setPageModeVerticalPosition(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ClearPrintArea":
                // Clears the page mode print area on the control. No message data is read.
                _printer.clearPrintArea();
                return MessageBuilder.createSuccessResponse(argMessage);
            // Unlike the other cases, this one returns output. The int array deserialized from
            // Data2 is the out-parameter the control fills.
            case "CompareFirmwareVersion": {
                int[] result = deserialize(argMessage.getData2());
                _printer.compareFirmwareVersion(argMessage.getData1(), result);
                // The response is built explicitly with Result "Success", and the filled array
                // goes back serialized under the same Data2 key it arrived in.
                return MessageBuilder.createResponse(argMessage, "Result", "Success", "Data2", serialize(result));
            }
            case "PageModePrint":
                // Data is parsed as the int page mode control value.
                _printer.pageModePrint(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintMemoryBitmap":
                // The bitmap bytes come from Data2 and go straight to the printer in memory, with
                // no temp file as in PrintBitmap. The following fields are Data3 type, Data4 width
                // and Data5 alignment.
                _printer.printMemoryBitmap(Integer.parseInt(argMessage.getData1()),
                                           deserialize(argMessage.getData2()),
                                           Integer.parseInt(argMessage.getData3()),
                                           Integer.parseInt(argMessage.getData4()),
                                           Integer.parseInt(argMessage.getString("Data5")));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCapRecRuledLine":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapRecRuledLine());
            case "GetCapSlpRuledLine":
                return MessageBuilder.createSuccessDataResponse(argMessage, _printer.getCapSlpRuledLine());
            case "DrawRuledLine":
                // Field order: Data1 station, Data2 position list passed as text, then Data3 to
                // Data6 as direction, width, style and colour, all parsed as ints.
                _printer.drawRuledLine(Integer.parseInt(argMessage.getData1()),
                                       argMessage.getData2(),
                                       Integer.parseInt(argMessage.getData3()),
                                       Integer.parseInt(argMessage.getData4()),
                                       Integer.parseInt(argMessage.getString("Data5")),
                                       Integer.parseInt(argMessage.getString("Data6")));
                return MessageBuilder.createSuccessResponse(argMessage);
            default:
                // Any command not named above goes unchanged to the base class handler. A
                // misspelled or differently cased name also ends up there rather than failing
                // here.
                return super.handleMessageImpl(argCommand, argMessage);
        }
    }

    /**
     * The statistics buffer string goes unchanged to the control, which interprets which counters
     * to reset.
     */
    @Override
    protected void resetStatistics(String argStatisticsBuffer)
        throws JposException
    {
        _printer.resetStatistics(argStatisticsBuffer);
    }

    /**
     * argStatisticsBuffer is an in/out array. Per JavaPOS, the control reads the request from
     * element 0 and writes the result back into it.
     */
    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer)
        throws JposException
    {
        _printer.retrieveStatistics(argStatisticsBuffer);
    }

    /**
     * The level is passed through unvalidated. getPowerNotify above reads it back from the same
     * control.
     */
    @Override
    protected void setPowerNotify(int argLevel)
        throws JposException
    {
        _printer.setPowerNotify(argLevel);
    }

    /**
     * Only the file name reaches the control, which reads the firmware from that path itself.
     */
    @Override
    protected void updateFirmware(String argFirmwareFileName)
        throws JposException
    {
        _printer.updateFirmware(argFirmwareFileName);
    }

    /**
     * The buffer string goes unchanged to the control. getCapUpdateStatistics above reports
     * whether the control supports this call.
     */
    @Override
    protected void updateStatistics(String argStatisticsBuffer)
        throws JposException
    {
        _printer.updateStatistics(argStatisticsBuffer);
    }
}
