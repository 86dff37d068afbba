/*
 * Adapts a JavaPOS scanner control to the device framework. It wraps one jpos.Scanner, passes the
 * common firmware, statistics and power operations straight to it, and turns named command
 * messages into scanner reads and writes. Opening attaches this object as the control's data,
 * direct-IO, error and status listener, but only after the base open succeeds. Closing detaches
 * those listeners and turns data events off before the base close runs.
 */
package oracle.retail.xstore.hardware.service.scanner;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scanner extends AbstractDevice {

    private static final Logger LOG = LogManager.getLogger(Scanner.class);

    /**
     * Created once in the constructor and kept for the object's lifetime, so reopening after a
     * close reuses the same control.
     */
    private final jpos.Scanner _scanner;

    public Scanner(IDeviceConfig argDeviceConfig, IConnection argConnection) {
        super(argDeviceConfig, argConnection);
        _scanner = new jpos.Scanner();
    }


    @Override
    public boolean close() throws JposException {
        // Closing a device that is not open does nothing and returns false, and the base close is
        // not reached.
        if (isOpen()) {
            // Listeners are removed first, so events raised during the rest of the shutdown are no
            // longer delivered to this object.
            _scanner.removeDataListener(this);
            _scanner.removeDirectIOListener(this);
            _scanner.removeErrorListener(this);
            _scanner.removeStatusUpdateListener(this);
            // A failure while reading or clearing the data-event flag is only logged, so it cannot
            // stop the base close from running.
            try {
                if (_scanner.getDataEventEnabled()) {
                    _scanner.setDataEventEnabled(false);
                }
            } catch (Exception ex) {
                LOG.error(() -> "CAUGHT EXCEPTION while disabling events for device " + getName() + " during close.", ex);
            }
            return super.close();
        }
        return false;
    }

    @Override
    public boolean open() throws JposException {
        // When the base open returns false, no listener is registered and false is passed on.
        if (super.open()) {
            _scanner.addDataListener(this);
            _scanner.addDirectIOListener(this);
            _scanner.addErrorListener(this);
            _scanner.addStatusUpdateListener(this);
            return true;
        }
        return false;
    }

    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException {
        _scanner.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    @Override
    protected boolean getCapCompareFirmwareVersion() throws JposException {
        return _scanner.getCapCompareFirmwareVersion();
    }

    @Override
    protected int getCapPowerReporting() throws JposException {
        return _scanner.getCapPowerReporting();
    }

    @Override
    protected boolean getCapStatisticsReporting() throws JposException {
        return _scanner.getCapStatisticsReporting();
    }

    @Override
    protected boolean getCapUpdateFirmware() throws JposException {
        return _scanner.getCapUpdateFirmware();
    }

    @Override
    protected boolean getCapUpdateStatistics() throws JposException {
        return _scanner.getCapUpdateStatistics();
    }

    @Override
    protected BaseControl getJPosControl() {
        return this._scanner;
    }

    @Override
    protected int getPowerNotify() throws JposException {
        return _scanner.getPowerNotify();
    }

    @Override
    protected int getPowerState() throws JposException {
        return _scanner.getPowerState();
    }

    @Override
    protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception {
        // Command names are matched exactly and case-sensitively, so a lower-case "getdatacount"
        // goes to the base handler. Get commands return the property value as response data, while
        // action and Set commands return a plain success response. Exceptions from the control are
        // not caught here and leave through the declared throws.
        switch (argCommand) {
        case "ClearInput":
            _scanner.clearInput();
            return MessageBuilder.createSuccessResponse(argMessage);
        case "ClearInputProperties":
            _scanner.clearInputProperties();
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetAutoDisable":
                return MessageBuilder.createSuccessDataResponse(argMessage, _scanner.getAutoDisable());
        case "GetDataCount":
            return MessageBuilder.createSuccessDataResponse(argMessage, _scanner.getDataCount());
        case "GetDataEventEnabled":
            return MessageBuilder.createSuccessDataResponse(argMessage, _scanner.getDataEventEnabled());
        case "GetDecodeData":
            return MessageBuilder.createSuccessDataResponse(argMessage, _scanner.getDecodeData());
        case "GetScanData":
            // Scan data and label go through serialize before entering the response, unlike the
            // other reads, which pass their values as they are.
            return MessageBuilder.createSuccessDataResponse(argMessage, serialize(_scanner.getScanData()));
        case "GetScanDataLabel":
            return MessageBuilder.createSuccessDataResponse(argMessage, serialize(_scanner.getScanDataLabel()));
        case "GetScanDataType": 
            return MessageBuilder.createSuccessDataResponse(argMessage, _scanner.getScanDataType());
        case "SetAutoDisable":
            // The payload is read with Boolean.parseBoolean, so only "true" in any letter case
            // enables the property. Data such as "yes", "1", an empty string or null sets it to
            // false.
            _scanner.setAutoDisable(Boolean.parseBoolean(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "SetDataEventEnabled":
            _scanner.setDataEventEnabled(Boolean.parseBoolean(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        case "SetDecodeData":
            _scanner.setDecodeData(Boolean.parseBoolean(argMessage.getData()));
            return MessageBuilder.createSuccessResponse(argMessage);
        default:
            return super.handleMessageImpl(argCommand, argMessage);
        }
    }

    @Override
    protected void resetStatistics(String argStatisticsBuffer) throws JposException {
        _scanner.resetStatistics(argStatisticsBuffer);
    }

    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException {
        _scanner.retrieveStatistics(argStatisticsBuffer);
    }

    @Override
    protected void setPowerNotify(int argLevel) throws JposException {
        _scanner.setPowerNotify(argLevel);
    }

    @Override
    protected void updateFirmware(String argFirmwareFileName) throws JposException {
        _scanner.updateFirmware(argFirmwareFileName);
    }

    @Override
    protected void updateStatistics(String argStatisticsBuffer) throws JposException {
        _scanner.updateStatistics(argStatisticsBuffer);
    }
}
