/*
 * Exposes a JavaPOS scale control as a device in the hardware service, so that text commands
 * carried in protocol messages can drive a real scale. open and close attach and detach this
 * object as the direct-IO, data, error and status-update listener on the control, around the base
 * class's own open and close. handleMessageImpl turns each command name into one property or
 * method call on the control, parsing string arguments and wrapping results in success responses;
 * names it does not know go to the base class. Array arguments are read from message data fields,
 * passed to the control to be filled in, and written back into the same fields of the response.
 * The remaining overrides forward capability, power, statistics and firmware calls to the control,
 * so the base class can handle them for any device type.
 */
package oracle.retail.xstore.hardware.service.scale;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An implementation of the <code>oracle.retail.xstore.hardware.service.device.AbstractDevice</code> wrapping jpos.Scale
 * 
 * 
 */
public class Scale extends AbstractDevice
{
    /**
     * Used only to log a failure to disable data events while closing.
     */
    private static final Logger LOG = LogManager.getLogger(Scale.class);

    /**
     * The JavaPOS control that every call in this class goes through; created once per instance
     * and returned to the base class by getJPosControl.
     */
    private final jpos.Scale _scale;

    /**
     * Constructor.
     * 
     * @param argConfig
     */
    public Scale(IDeviceConfig argConfig, IConnection argConnection)
    {
        // The base class gets the configuration and connection before the control exists, so
        // anything it runs in its constructor cannot reach this class's control.
        super(argConfig, argConnection);
        // Each Scale owns its own control, which starts closed; nothing is registered on it until
        // open succeeds.
        _scale = new jpos.Scale();
    }

    /**
     * Returns false without touching the control when the device is not open; otherwise it removes
     * the same four listeners that open added, so events stop reaching this object, then disables
     * data events, then returns the base class's close result.
     */
    @Override
    public boolean close() throws JposException
    {
        if (this.isOpen())
        {
            _scale.removeDirectIOListener(this);
            _scale.removeDataListener(this);
            _scale.removeErrorListener(this);
            _scale.removeStatusUpdateListener(this);

            // A failure here is logged and swallowed so that super.close still runs and the device
            // is not left half-closed.
            try
            {
                if (_scale.getDataEventEnabled())
                {
                    _scale.setDataEventEnabled(false);
                }
            }
            catch (Exception ex)
            {
            	LOG.error(() -> "CAUGHT EXCEPTION while disabling events for device " + getName() + " during close.", ex);
            }

            return super.close();
        }
        else
        {
            return false;
        }
    }

    /**
     * Listeners are added only after super.open returns true; when it returns false nothing is
     * registered and false is returned, so close never has to remove listeners that were not
     * added.
     */
    @Override
    public boolean open() throws JposException
    {
        if (super.open())
        {
            _scale.addDirectIOListener(this);
            _scale.addDataListener(this);
            _scale.addErrorListener(this);
            _scale.addStatusUpdateListener(this);

            return true;
        }

        return false;
    }

    /**
     * This and the following capability and power overrides pass straight through to the control,
     * and any JposException it throws propagates unchanged.
     */
    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException
    {
        _scale.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    @Override
    protected boolean getCapCompareFirmwareVersion() throws JposException
    {
        return _scale.getCapCompareFirmwareVersion();
    }

    @Override
    protected int getCapPowerReporting() throws JposException
    {
        return _scale.getCapPowerReporting();
    }

    @Override
    protected boolean getCapStatisticsReporting() throws JposException
    {
        return _scale.getCapStatisticsReporting();
    }

    @Override
    protected boolean getCapUpdateFirmware() throws JposException
    {
        return _scale.getCapUpdateFirmware();
    }

    @Override
    protected boolean getCapUpdateStatistics() throws JposException
    {
        return _scale.getCapUpdateStatistics();
    }

    /**
     * Returns the same instance held in _scale, so the base class and this class act on one
     * control.
     */
    @Override
    protected BaseControl getJPosControl()
    {
        return _scale;
    }

    @Override
    protected int getPowerNotify() throws JposException
    {
        return _scale.getPowerNotify();
    }

    @Override
    protected int getPowerState() throws JposException
    {
        return _scale.getPowerState();
    }

    /**
     * Getter commands wrap the control's value with createSuccessDataResponse; setter commands
     * parse the single data field and return a plain success response. Boolean.parseBoolean yields
     * false for null or any text other than "true" in any case, while Integer.parseInt and
     * Long.parseLong throw NumberFormatException on null or non-numeric text, and that exception
     * propagates to the caller like any JposException from the control.
     */
    @Override
    protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception, JposException
    {

        // Locals declared in one case (weightData, response, tare) share the whole switch block,
        // so later cases reassign them instead of redeclaring; wrapping a case in braces would
        // change which cases can see them.
        switch (argCommand)
        {
            /**
             * The following are direct mappings of the properties or methods of this service's jpos implementation.
             */
            case "GetCapDisplay":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapDisplay());
            case "GetMaximumWeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getMaximumWeight());
            case "GetWeightUnit":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getWeightUnit());
            case "ReadWeight":
                // Data1 holds an optional serialized weight array and Data2 the timeout; when
                // Data1 is absent, null is passed to the control and the response carries no
                // Data1.
                int[] weightData = null;
                if (argMessage.getData1() != null)
                {
                    weightData = deserialize(argMessage.getData1());
                }

                // jpos.Scale.readWeight modifies the weightData element for the response.
                _scale.readWeight(weightData, Integer.parseInt(argMessage.getData2()));
                // Declared here and reused by the DoPriceCalculating and ReadLiveWeightWithTare
                // cases.
                Message response = MessageBuilder.createSuccessResponse(argMessage);
                if (weightData != null)
                {
                    // Sends back the weight the control wrote into the array, since the caller
                    // cannot see the local array.
                    response.setData1(serialize(weightData));
                }
                return response;
            case "GetCapDisplayText":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapDisplayText());
            case "GetCapPriceCalculating":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapPriceCalculating());
            case "GetCapTareWeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapTareWeight());
            case "GetCapZeroScale":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapZeroScale());
            case "GetAsyncMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getAsyncMode());
            case "SetAsyncMode":
                // For example, data "TRUE" enables asynchronous mode, while "yes" or a missing
                // value disables it.
                _scale.setAsyncMode(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetAutoDisable":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getAutoDisable());
            case "SetAutoDisable":
                _scale.setAutoDisable(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetDataCount":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getDataCount());
            case "GetDataEventEnabled":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getDataEventEnabled());
            case "SetDataEventEnabled":
                _scale.setDataEventEnabled(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetMaxDisplayTextChars":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getMaxDisplayTextChars());
            case "GetSalesPrice":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getSalesPrice());
            case "GetTareWeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getTareWeight());
            case "SetTareWeight":
                // The tare weight must be an integer string; "150" sets 150, and "1.5" throws
                // NumberFormatException before the control is called.
                _scale.setTareWeight(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetUnitPrice":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getUnitPrice());
            case "SetUnitPrice":
                // Unit price is parsed as a long because the control's setter takes a long.
                _scale.setUnitPrice(Long.parseLong(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ClearInput":
                _scale.clearInput();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "DisplayText":
                // The data field is passed as is, including null.
                _scale.displayText(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ZeroScale":
                _scale.zeroScale();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCapStatusUpdate":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapStatusUpdate());
            case "GetScaleLiveWeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getScaleLiveWeight());
            case "GetStatusNotify":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getStatusNotify());
            case "SetStatusNotify":
                _scale.setStatusNotify(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetZeroValid":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getZeroValid());
            case "SetZeroValid":
                _scale.setZeroValid(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCapFreezeValue":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapFreezeValue());
            case "GetCapReadLiveWeightWithTare":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapReadLiveWeightWithTare());
            case "GetCapSetPriceCalculationMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapSetPriceCalculationMode());
            case "GetCapSetUnitPriceWithWeightUnit":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapSetUnitPriceWithWeightUnit());
            case "GetCapSpecialTare":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapSpecialTare());
            case "GetCapTarePriority":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getCapTarePriority());
            case "GetMinimumWeight":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scale.getMinimumWeight());
            // The eight array parameters come from Data1 through Data8: the first four through
            // typed getters and the rest through getString by key. Data9 is the timeout and must
            // be present and numeric. Each absent field becomes a null argument and is left out of
            // the response, so a request with only Data1, Data8 and Data9 gets back only Data1 and
            // Data8, filled in by the control.
            case "DoPriceCalculating":
                int[] weightValue = null;
                int[] tare = null;
                long[] unitPrice = null;
                long[] unitPriceX = null;
                int[] weightUnitX = null;
                int[] weightNumeratorX = null;
                int[] weightDenominatorX = null;
                long[] price = null;

                if (argMessage.getData1() != null)
                {
                    weightValue = deserialize(argMessage.getData1());
                }
                if (argMessage.getData2() != null)
                {
                    tare = deserialize(argMessage.getData2());
                }
                if (argMessage.getData3() != null)
                {
                    unitPrice = deserialize(argMessage.getData3());
                }
                if (argMessage.getData4() != null)
                {
                    unitPriceX = deserialize(argMessage.getData4());
                }
                if (argMessage.getString("Data5") != null)
                {
                    weightUnitX = deserialize(argMessage.getString("Data5"));
                }
                if (argMessage.getString("Data6") != null)
                {
                    weightNumeratorX = deserialize(argMessage.getString("Data6"));
                }
                if (argMessage.getString("Data7") != null)
                {
                    weightDenominatorX = deserialize(argMessage.getString("Data7"));
                }
                if (argMessage.getString("Data8") != null)
                {
                    price = deserialize(argMessage.getString("Data8"));
                }

                // The control writes its results into the arrays it was given, which are then
                // serialized below.
                _scale.doPriceCalculating(weightValue, tare, unitPrice, unitPriceX, weightUnitX, weightNumeratorX,
                        weightDenominatorX, price, Integer.parseInt(argMessage.getString("Data9")));

                // Return all the modified inout/output parameter data
                response = MessageBuilder.createSuccessResponse(argMessage);
                if (weightValue != null)
                {
                    response.setData1(serialize(weightValue));
                }
                if (tare != null)
                {
                    response.setData2(serialize(tare));
                }
                if (unitPrice != null)
                {
                    response.setData3(serialize(unitPrice));
                }
                if (unitPriceX != null)
                {
                    response.setData4(serialize(unitPriceX));
                }
                if (weightUnitX != null)
                {
                    response.set("Data5", serialize(weightUnitX));
                }
                if (weightNumeratorX != null)
                {
                    response.set("Data6", serialize(weightNumeratorX));
                }
                if (weightDenominatorX != null)
                {
                    response.set("Data7", serialize(weightDenominatorX));
                }
                if (price != null)
                {
                    response.set("Data8", serialize(price));
                }
                return response;
            // Data1 is parsed as an int and Data2 as a boolean, so a missing Data2 becomes false
            // rather than an error.
            case "FreezeValue":
                _scale.freezeValue(Integer.parseInt(argMessage.getData1()), Boolean.parseBoolean(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ReadLiveWeightWithTare":
                // Reassigned to null because the declarations in earlier cases are skipped when
                // the switch jumps here, and Java requires a value before the null checks below.
                weightData = null;
                tare = null;
                if (argMessage.getData1() != null)
                {
                    weightData = deserialize(argMessage.getData1());
                }
                if (argMessage.getData2() != null)
                {
                    tare = deserialize(argMessage.getData2());
                }

                // jpos.Scale.readLiveWeightWithTare modifies the weightData element and the tare element for the
                // response.
                _scale.readLiveWeightWithTare(weightData, tare, Integer.parseInt(argMessage.getData3()));
                // Data3 carries the timeout and must parse as an int; the weight and tare arrays
                // are returned only if they were sent.
                response = MessageBuilder.createSuccessResponse(argMessage);
                if (weightData != null)
                {
                    response.setData1(serialize(weightData));
                }
                if (tare != null)
                {
                    response.setData2(serialize(tare));
                }
                return response;

            case "SetPriceCalculationMode":
                // The mode is parsed as an int from the single data field.
                _scale.setPriceCalculationMode(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetSpecialTare":
                // Data1 and Data2 are both parsed as ints and passed in that order as the
                // control's two arguments.
                _scale.setSpecialTare(Integer.parseInt(argMessage.getData1()),
                        Integer.parseInt(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // The command string matches the control's method name exactly as spelled, so clients
            // must send this spelling.
            case "SetTarePrioity":
                _scale.setTarePrioity(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetUnitPriceWithWeightUnit":
                // Data1 is parsed as a long unit price, then Data2 to Data4 as ints for weight
                // unit, numerator and denominator, in the order the control's method takes them.
                _scale.setUnitPriceWithWeightUnit(Long.parseLong(argMessage.getData1()),
                        Integer.parseInt(argMessage.getData2()), Integer.parseInt(argMessage.getData3()),
                        Integer.parseInt(argMessage.getData4()));
                return MessageBuilder.createSuccessResponse(argMessage);

            // All other commands will be forwarded to the super class
            default:
                // Commands not matched above, including ones common to all devices, are handled by
                // the base class, which decides what an unknown name yields.
                return super.handleMessageImpl(argCommand, argMessage);
        }
    }

    /**
     * The statistics and firmware overrides below also forward directly to the control, so their
     * behaviour and exceptions are the control's.
     */
    @Override
    protected void resetStatistics(String argStatisticsBuffer) throws JposException
    {
        _scale.resetStatistics(argStatisticsBuffer);
    }

    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException
    {
        // The control fills the passed array, which is how the statistics get back to the base
        // class caller.
        _scale.retrieveStatistics(argStatisticsBuffer);
    }

    @Override
    protected void setPowerNotify(int argLevel) throws JposException
    {
        // The level is passed through unchecked; the control decides whether it is valid.
        _scale.setPowerNotify(argLevel);
    }

    @Override
    protected void updateFirmware(String argFirmwareFileName) throws JposException
    {
        _scale.updateFirmware(argFirmwareFileName);
    }

    @Override
    protected void updateStatistics(String argStatisticsBuffer) throws JposException
    {
        _scale.updateStatistics(argStatisticsBuffer);
    }
}
