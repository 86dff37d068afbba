/*
 * Exposes a JavaPOS line display control as a device that answers protocol messages.
 * handleMessageImpl maps each command name to one call on the wrapped jpos.LineDisplay, parsing
 * numeric and boolean arguments from the message's data fields, and replies with a success
 * response that may carry a property value. open and close, on top of the base class, register and
 * unregister this object as the control's direct-IO and status-update listener. The remaining
 * overrides give the base class the control's capability, power, statistics and firmware calls,
 * and getJPosControl hands it the control itself.
 */
package oracle.retail.xstore.hardware.service.linedisplay;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

/**
 * Handles LineDisplay messages by calling the jpos.LineDisplay.
 *
 */
public class LineDisplay extends AbstractDevice
{

    /**
     * One control per device, created with the device and never replaced; every handler here and
     * the base class (through getJPosControl) work on this same instance, so its property state
     * carries over from one message to the next.
     */
    private final jpos.LineDisplay _lineDisplay;

    /**
     * Construct the LineDisplay using the IDeviceConfig and IConnection.
     */
    public LineDisplay(IDeviceConfig argConfig, IConnection argConnection)
    {
        super(argConfig, argConnection);
        // The control is only constructed here; nothing in this class opens or claims it, and
        // getJPosControl is the only place this class hands it out.
        _lineDisplay = new jpos.LineDisplay();
    }

    @Override
    public boolean close() throws JposException
    {
        // When the device is not open, false is returned without calling super.close, so a
        // repeated close changes nothing. When it is open, both listeners are removed before the
        // base class closes, mirroring the two registrations made in open.
        if (isOpen())
        {
            _lineDisplay.removeDirectIOListener(this);
            _lineDisplay.removeStatusUpdateListener(this);
            return super.close();
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean open() throws JposException
    {
        // Listeners are added only after super.open reports success, so a failed open leaves
        // nothing registered and returns false.
        if (super.open())
        {
            _lineDisplay.addDirectIOListener(this);
            _lineDisplay.addStatusUpdateListener(this);
            return true;
        }

        return false;
    }

    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException
    {
        // JavaPOS returns the comparison outcome through the caller's array, so argResult must
        // have at least one element for the control to write into.
        _lineDisplay.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    @Override
    protected boolean getCapCompareFirmwareVersion() throws JposException
    {
        return _lineDisplay.getCapCompareFirmwareVersion();
    }

    @Override
    protected int getCapPowerReporting() throws JposException
    {
        return _lineDisplay.getCapPowerReporting();
    }

    @Override
    protected boolean getCapStatisticsReporting() throws JposException
    {
        return _lineDisplay.getCapStatisticsReporting();
    }

    @Override
    protected boolean getCapUpdateFirmware() throws JposException
    {
        return _lineDisplay.getCapUpdateFirmware();
    }

    @Override
    protected boolean getCapUpdateStatistics() throws JposException
    {
        return _lineDisplay.getCapUpdateStatistics();
    }

    @Override
    protected BaseControl getJPosControl()
    {
        // Returns the field itself, letting the base class drive the shared JavaPOS control
        // methods on the same instance the handlers below use.
        return _lineDisplay;
    }

    @Override
    protected int getPowerNotify() throws JposException
    {
        return _lineDisplay.getPowerNotify();
    }

    @Override
    protected int getPowerState() throws JposException
    {
        return _lineDisplay.getPowerState();
    }

    @Override
    protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception, JposException
    {
        // Each case makes exactly one call on the control. Get commands pass the property value
        // straight to createSuccessDataResponse; Set commands parse the single Data field and
        // reply with a plain success response. A JposException or a parse failure is not caught
        // here and propagates to the caller of this method.
        switch (argCommand)
        {
        case "GetCapBlink":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapBlink());
        case "GetCapBrightness":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapBrightness());
        case "GetCapCharacterSet":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapCharacterSet());
        case "GetCapDescriptors":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapDescriptors());
        case "GetCapHMarquee":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapHMarquee());
        case "GetCapICharWait":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapICharWait());
        case "GetCapVMarquee":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapVMarquee());
        case "GetCharacterSet":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCharacterSet());
        case "SetCharacterSet":
            // Integer.parseInt rejects anything that is not a plain decimal integer: data "2" sets
            // character set 2, while "abc", "" or null throws NumberFormatException before the
            // control is touched.
            _lineDisplay.setCharacterSet(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCharacterSetList":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCharacterSetList());
        case "GetColumns":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getColumns());
        case "GetCurrentWindow":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCurrentWindow());
        case "SetCurrentWindow":
            _lineDisplay.setCurrentWindow(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCursorColumn":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCursorColumn());
        case "SetCursorColumn":
            _lineDisplay.setCursorColumn(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCursorRow":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCursorRow());
        case "SetCursorRow":
            _lineDisplay.setCursorRow(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCursorUpdate":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCursorUpdate());
        case "SetCursorUpdate":
            // Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or
            // null all give false, so a malformed value turns cursor updating off rather than
            // failing.
            _lineDisplay.setCursorUpdate(Boolean.parseBoolean(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetDeviceBrightness":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getDeviceBrightness());
        case "SetDeviceBrightness":
            _lineDisplay.setDeviceBrightness(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetDeviceColumns":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getDeviceColumns());
        case "GetDeviceDescriptors":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getDeviceDescriptors());
        case "GetDeviceRows":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getDeviceRows());
        case "GetDeviceWindows":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getDeviceWindows());
        case "GetInterCharacterWait":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getInterCharacterWait());
        case "SetInterCharacterWait":
            _lineDisplay.setInterCharacterWait(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetMarqueeFormat":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMarqueeFormat());
        case "SetMarqueeFormat":
            _lineDisplay.setMarqueeFormat(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetMarqueeRepeatWait":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMarqueeRepeatWait());
        case "SetMarqueeRepeatWait":
            _lineDisplay.setMarqueeRepeatWait(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetMarqueeType":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMarqueeType());
        case "SetMarqueeType":
            _lineDisplay.setMarqueeType(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetMarqueeUnitWait":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMarqueeUnitWait());
        case "SetMarqueeUnitWait":
            _lineDisplay.setMarqueeUnitWait(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetRows":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getRows());
        case "ClearDescriptors":
            _lineDisplay.clearDescriptors();
            return MessageBuilder.createSuccessResponse(argMessage);
        case "ClearText":
            _lineDisplay.clearText();
            return MessageBuilder.createSuccessResponse(argMessage);
        case "CreateWindow":
            // Six integers in JavaPOS createWindow order: viewport row, viewport column, viewport
            // height, viewport width, window height and window width. Data1 to Data4 come from the
            // typed getters, Data5 and Data6 are read by key with getString; all six must parse or
            // nothing is created.
            _lineDisplay.createWindow(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()),
                                      Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()),
                                      Integer.parseInt(argMessage.getString("Data5")),
                                      Integer.parseInt(argMessage.getString("Data6")));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "DestroyWindow":
            _lineDisplay.destroyWindow();
            return MessageBuilder.createSuccessResponse(argMessage);
        case "DisplayText":
            // Data1 is the text, sent unparsed; Data2 is the integer attribute.
            _lineDisplay.displayText(argMessage.getData1(), Integer.parseInt(argMessage.getData2()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "DisplayTextAt":
            // Arguments follow JavaPOS displayTextAt: row, column, text and attribute, so Data3 is
            // the only field not parsed as a number.
            _lineDisplay.displayTextAt(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()),
                                       argMessage.getData3(), Integer.parseInt(argMessage.getData4()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "RefreshWindow":
            _lineDisplay.refreshWindow(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "ScrollText":
            // Data1 is the scroll direction and Data2 the number of units, both parsed as
            // integers.
            _lineDisplay.scrollText(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "SetDescriptor":
            // Data1 selects the descriptor and Data2 gives its attribute.
            _lineDisplay.setDescriptor(Integer.parseInt(argMessage.getData1()),
                                       Integer.parseInt(argMessage.getData2()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCapBlinkRate":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapBlinkRate());
        case "GetCapCursorType":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapCursorType());
        case "GetCapCustomGlyph":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapCustomGlyph());
        case "GetCapReadBack":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapReadBack());
        case "GetCapReverse":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapReverse());
        case "GetBlinkRate":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getBlinkRate());
        case "SetBlinkRate":
            _lineDisplay.setBlinkRate(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCursorType":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCursorType());
        case "SetCursorType":
            _lineDisplay.setCursorType(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCustomGlyphList":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCustomGlyphList());
        case "GetGlyphHeight":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getGlyphHeight());
        case "GetGlyphWidth":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getGlyphWidth());
        case "DefineGlyph":
            // All cases share one switch scope, which is why this block's local and the
            // ReadCharacterAtCursor block's locals need distinct names. The glyph bytes in Data2
            // are optional; when absent, null is passed through to defineGlyph.
            byte[] glyph = null;
            if (argMessage.getData2() != null)
            {
                glyph = deserialize(argMessage.getData2());
            }
            // Data1 is the glyph code and must parse as an integer.
            _lineDisplay.defineGlyph(Integer.parseInt(argMessage.getData1()), glyph);
            Message response = MessageBuilder.createSuccessResponse(argMessage);
            // When glyph bytes were supplied, they are serialized back into Data2 of the reply
            // after the call; with no input, Data2 of the reply is left unset.
            if (glyph != null)
            {
                response.setData2(serialize(glyph));
            }
            return response;
        case "ReadCharacterAtCursor":

            // JavaPOS readCharacterAtCursor returns the character by writing element 0 of the
            // array it is given, so the caller supplies a serialized array in Data and the same
            // array is sent back after the call.
            int[] characters = null;
            if (argMessage.getData() != null)
            {
                characters = deserialize(argMessage.getData());
            }
            // With no Data the control receives null and has nowhere to store the character; the
            // reply then carries no Data.
            _lineDisplay.readCharacterAtCursor(characters);
            Message response2 = MessageBuilder.createSuccessResponse(argMessage);
            if (characters != null)
            {
                // The array is serialized after the call, so the reply contains whatever the
                // control wrote into it, e.g. a one-element array sent in comes back holding the
                // character read.
                response2.setData(serialize(characters));
            }
            return response2;
        case "GetCapBitmap":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapBitmap());
        case "GetCapMapCharacterSet":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapMapCharacterSet());
        case "GetCapScreenMode":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getCapScreenMode());
        case "GetMapCharacterSet":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMapCharacterSet());
        case "SetMapCharacterSet":
            // Same parsing rule as SetCursorUpdate: any value other than "true" in any case turns
            // character-set mapping off.
            _lineDisplay.setMapCharacterSet(Boolean.parseBoolean(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetMaximumX":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMaximumX());
        case "GetMaximumY":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getMaximumY());
        case "GetScreenMode":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getScreenMode());
        case "SetScreenMode":
            _lineDisplay.setScreenMode(Integer.parseInt(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetScreenModeList":
            return MessageBuilder.createSuccessDataResponse(argMessage, _lineDisplay.getScreenModeList());
        case "DisplayBitmap":
            // Arguments follow JavaPOS displayBitmap: file name (Data1, unparsed), width,
            // horizontal alignment and vertical alignment.
            _lineDisplay.displayBitmap(argMessage.getData1(), Integer.parseInt(argMessage.getData2()),
                                       Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "SetBitmap":
            // Arguments follow JavaPOS setBitmap: bitmap number, file name (Data2, unparsed),
            // width, and the two alignments, the last read by key as Data5.
            _lineDisplay.setBitmap(Integer.parseInt(argMessage.getData1()), argMessage.getData2(),
                                   Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()),
                                   Integer.parseInt(argMessage.getString("Data5")));
            return MessageBuilder.createSuccessResponse(argMessage);
        default:
            // Any command not named above, including the ones shared by all devices, goes to the
            // base class handler unchanged.
            return super.handleMessageImpl(argCommand, argMessage);
        }
    }

    @Override
    protected void resetStatistics(String argStatisticsBuffer) throws JposException
    {
        // The buffer names the statistics to reset and is passed through to the control as given.
        _lineDisplay.resetStatistics(argStatisticsBuffer);
    }

    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException
    {
        // In JavaPOS, element 0 of this array carries the request on entry and is replaced by the
        // results, so the caller reads the outcome from the same array it passed.
        _lineDisplay.retrieveStatistics(argStatisticsBuffer);
    }

    @Override
    protected void setPowerNotify(int argLevel) throws JposException
    {
        // The power notification level is handed to the control unchanged; any rejection surfaces
        // as a JposException to the caller.
        _lineDisplay.setPowerNotify(argLevel);
    }

    @Override
    protected void updateFirmware(String argFirmwareFileName) throws JposException
    {
        // The file name is passed through as given; errors from the control propagate as
        // JposException.
        _lineDisplay.updateFirmware(argFirmwareFileName);
    }

    @Override
    protected void updateStatistics(String argStatisticsBuffer) throws JposException
    {
        // The buffer lists the statistics and their new values, passed through to the control
        // without change.
        _lineDisplay.updateStatistics(argStatisticsBuffer);
    }

}
