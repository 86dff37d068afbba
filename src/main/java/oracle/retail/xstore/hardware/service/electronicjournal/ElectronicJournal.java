/*
 * Exposes a JavaPOS electronic journal control as a device driven by protocol messages. The class
 * fills in AbstractDevice hooks. It supplies the control through getJPosControl and forwards the
 * shared capability, power, statistics and firmware calls to it. handleMessageImpl maps each
 * journal command string to one call on the control and builds the reply message. open registers
 * this object for five event kinds only after the base open succeeds, and close removes those
 * registrations and turns off data events before it delegates to the base close.
 */
package oracle.retail.xstore.hardware.service.electronicjournal;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ElectronicJournal extends AbstractDevice {

	private static final Logger LOG = LogManager.getLogger(ElectronicJournal.class);
	/**
	 * One control is made per instance and shared by every method here; getJPosControl hands this
	 * same object to the base class.
	 */
	private final jpos.ElectronicJournal _eJournal;

	/**
	 * Constructor
	 *
	 * @param argConfig Device config
	 * @param argConnection The connection to the service
	 */
	public ElectronicJournal(final IDeviceConfig argConfig, IConnection argConnection) {
		super(argConfig, argConnection);
		// Built eagerly so the field is final and never null for the other methods; nothing here
		// opens or claims the device.
		_eJournal = new jpos.ElectronicJournal();
	}

	@Override
	public boolean close() throws JposException {
		// A device that is not open returns false without touching the control, so a second close
		// does nothing.
		if (isOpen()) {
			// Undoes the five listener registrations made in open, in the same order, before the
			// control is handed to the base close.
			_eJournal.removeDataListener(this);
			_eJournal.removeDirectIOListener(this);
			_eJournal.removeErrorListener(this);
			_eJournal.removeOutputCompleteListener(this);
			_eJournal.removeStatusUpdateListener(this);

			// A failure while turning off data events is only logged, so super.close still runs
			// and the device is not left half closed.
			try {
				if (_eJournal.getDataEventEnabled()) {
					_eJournal.setDataEventEnabled(false);
				}
			}
			catch (Exception ex) {
				LOG.error(() -> "CAUGHT EXCEPTION while disabling events for device " + getName() + " during close.",
						ex);
			}
			// The result of the whole close is whatever the base close reports.
			return super.close();
		}
		return false;
	}

	@Override
	public boolean open() throws JposException {
		// Listeners are attached only after the base open reports success; a failed open returns
		// false and registers nothing. Passing this object as each listener means AbstractDevice
		// must implement all five listener interfaces.
		if (super.open()) {
			_eJournal.addDataListener(this);
			_eJournal.addDirectIOListener(this);
			_eJournal.addErrorListener(this);
			_eJournal.addOutputCompleteListener(this);
			_eJournal.addStatusUpdateListener(this);
			return true;
		}

		return false;
	}

	/**
	 * This hook and the other capability, power, statistics and firmware hooks forward straight to
	 * the control, and any JposException passes up to the caller in the base class.
	 */
	@Override
	protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException {
		_eJournal.compareFirmwareVersion(argFirmwareFileName, argResult);
	}

	@Override
	protected boolean getCapCompareFirmwareVersion() throws JposException {
		return _eJournal.getCapCompareFirmwareVersion();
	}

	@Override
	protected int getCapPowerReporting() throws JposException {
		return _eJournal.getCapPowerReporting();
	}

	@Override
	protected boolean getCapStatisticsReporting() throws JposException {
		return _eJournal.getCapStatisticsReporting();
	}

	@Override
	protected boolean getCapUpdateFirmware() throws JposException {
		return _eJournal.getCapUpdateFirmware();
	}

	@Override
	protected boolean getCapUpdateStatistics() throws JposException {
		return _eJournal.getCapUpdateStatistics();
	}

	/**
	 * The base class reaches the journal through this hook for behaviour it shares with other
	 * device types.
	 */
	@Override
	protected BaseControl getJPosControl() {
		return _eJournal;
	}

	@Override
	protected int getPowerNotify() throws JposException {
		return _eJournal.getPowerNotify();
	}

	@Override
	protected int getPowerState() throws JposException {
		return _eJournal.getPowerState();
	}

	@Override
	protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception, JposException {

		// Commands match exactly and are case sensitive. Getters wrap the control's value with
		// createSuccessDataResponse. Setters and void methods read their arguments from the
		// message data fields and answer with createSuccessResponse. A JposException from the
		// control, or a parse error, leaves this method instead of producing a reply.
		switch (argCommand) {

			// Method Group: CapabilityProperties
			case "GetCapAddMarker":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapAddMarker());
			case "GetCapErasableMedium":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapErasableMedium());
			case "GetCapInitializeMedium":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapInitializeMedium());
			case "GetCapMediumIsAvailable":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapMediumIsAvailable());
			case "GetCapPrintContent":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapPrintContent());
			case "GetCapPrintContentFile":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapPrintContentFile());
			case "GetCapRetrieveCurrentMarker":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapRetrieveCurrentMarker());
			case "GetCapRetrieveMarker":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapRetrieveMarker());
			case "GetCapRetrieveMarkerByDateTime":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapRetrieveMarkerByDateTime());
			case "GetCapRetrieveMarkersDateTime":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapRetrieveMarkersDateTime());
			case "GetCapStation":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapStation());
			case "GetCapStorageEnabled":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapStorageEnabled());
			case "GetCapSuspendPrintContent":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapSuspendPrintContent());
			case "GetCapSuspendQueryContent":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapSuspendQueryContent());
			case "GetCapWaterMark":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getCapWaterMark());

			// Method Group: Status Properties
			case "GetAsyncMode":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getAsyncMode());
			case "SetAsyncMode":
				// Boolean.parseBoolean gives true only for "true" in any case; null or any other
				// text gives false, so a request with no data turns async mode off.
				_eJournal.setAsyncMode(Boolean.parseBoolean(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);
			case "GetAutoDisable":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getAutoDisable());
			case "SetAutoDisable":
				_eJournal.setAutoDisable(Boolean.parseBoolean(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);
			case "GetDataCount":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getDataCount());
			case "GetDataEventEnabled":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getDataEventEnabled());
			case "SetDataEventEnabled":
				_eJournal.setDataEventEnabled(Boolean.parseBoolean(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);
			case "GetFlagWhenIdle":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getFlagWhenIdle());
			case "SetFlagWhenIdle":
				_eJournal.setFlagWhenIdle(Boolean.parseBoolean(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);
			case "GetMediumFreeSpace":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getMediumFreeSpace());
			case "GetMediumID":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getMediumID());
			case "GetMediumIsAvailable":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getMediumIsAvailable());
			case "GetMediumSize":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getMediumSize());
			case "GetOutputID":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getOutputID());
			case "GetStation":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getStation());
			case "SetStation":
				// Integer.parseInt throws NumberFormatException for null or non-numeric data, for
				// example "two", and that exception propagates out of this method.
				_eJournal.setStation(Integer.parseInt(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);
			case "GetStorageEnabled":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getStorageEnabled());
			case "SetStorageEnabled":
				_eJournal.setStorageEnabled(Boolean.parseBoolean(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);
			case "GetSuspended":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getSuspended());
			case "GetWaterMark":
				return MessageBuilder.createSuccessDataResponse(argMessage, _eJournal.getWaterMark());
			case "SetWaterMark":
				_eJournal.setWaterMark(Boolean.parseBoolean(argMessage.getData()));
				return MessageBuilder.createSuccessResponse(argMessage);

			// Method Group: Methods
			case "AddMarker":
				// The whole data field is passed as the marker name.
				_eJournal.addMarker(argMessage.getData());
				return MessageBuilder.createSuccessResponse(argMessage);

			case "CancelPrintContent":
				_eJournal.cancelPrintContent();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "CancelQueryContent":
				_eJournal.cancelQueryContent();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "ClearInput":
				_eJournal.clearInput();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "ClearOutput":
				_eJournal.clearOutput();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "EraseMedium":
				_eJournal.eraseMedium();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "InitializeMedium":
				_eJournal.initializeMedium(argMessage.getData());
				return MessageBuilder.createSuccessResponse(argMessage);

			case "PrintContent":
				// The two string arguments travel in data1 and data2.
				_eJournal.printContent(argMessage.getData1(), argMessage.getData2());
				return MessageBuilder.createSuccessResponse(argMessage);

			case "PrintContentFile":
				_eJournal.printContentFile(argMessage.getData());
				return MessageBuilder.createSuccessResponse(argMessage);

			case "QueryContent":
				// The three string arguments travel in data1, data2 and data3.
				_eJournal.queryContent(argMessage.getData1(), argMessage.getData2(), argMessage.getData3());
				return MessageBuilder.createSuccessResponse(argMessage);

			case "ResumePrintContent":
				_eJournal.resumePrintContent();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "ResumeQueryContent":
				_eJournal.resumeQueryContent();
				return MessageBuilder.createSuccessResponse(argMessage);

			// JavaPOS returns the marker through a String array out-parameter. The request's data2
			// is turned into that array, and the array is serialized back into data2 of the reply
			// after the call.
			case "RetrieveCurrentMarker": {
				String[] marker = null;
				// With no data2 the control receives a null array, and the reply carries no data2.
				if (argMessage.getData2() != null) {
					marker = deserialize(argMessage.getData2());
				}

				// data1 is the integer marker type, so text that is not a number fails here before
				// the control is called.
				_eJournal.retrieveCurrentMarker(Integer.parseInt(argMessage.getData1()), marker);

				Message response = MessageBuilder.createSuccessResponse(argMessage);
				if (marker != null) {
					// The array is serialized after the call, so the reply carries whatever the
					// control wrote into it.
					response.setData2(serialize(marker));
				}
				return response;
			}
			// The same out-parameter pattern as RetrieveCurrentMarker, with data4 as the array and
			// data1 to data3 as three integer arguments.
			case "RetrieveMarker": {
				String[] marker = null;
				if (argMessage.getData4() != null) {
					marker = deserialize(argMessage.getData4());
				}

				// All three integers are parsed before the call, so one bad field stops the whole
				// command.
				_eJournal.retrieveMarker(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()),
						Integer.parseInt(argMessage.getData3()), marker);

				Message response = MessageBuilder.createSuccessResponse(argMessage);
				if (marker != null) {
					response.setData4(serialize(marker));
				}
				return response;
			}
			// Here data1 is parsed as an integer, data2 and data3 go to the control as text, and
			// data4 carries the marker out-parameter in both directions.
			case "RetrieveMarkerByDateTime": {
				String[] marker = null;
				if (argMessage.getData4() != null) {
					marker = deserialize(argMessage.getData4());
				}
				_eJournal.retrieveMarkerByDateTime(Integer.parseInt(argMessage.getData1()), argMessage.getData2(),
						argMessage.getData3(), marker);

				Message response = MessageBuilder.createSuccessResponse(argMessage);
				if (marker != null) {
					response.setData4(serialize(marker));
				}
				return response;
			}
			// The marker in data1 goes in as text. The control writes the date and time into the
			// array from data2, and that array is returned in data2 of the reply.
			case "RetrieveMarkersDateTime": {
				String[] dateTime = null;
				if (argMessage.getData2() != null) {
					dateTime = deserialize(argMessage.getData2());
				}

				_eJournal.retrieveMarkersDateTime(argMessage.getData1(), dateTime);

				Message response = MessageBuilder.createSuccessResponse(argMessage);
				if (dateTime != null) {
					response.setData2(serialize(dateTime));
				}
				return response;
			}
			case "SuspendPrintContent":
				_eJournal.suspendPrintContent();
				return MessageBuilder.createSuccessResponse(argMessage);

			case "SuspendQueryContent":
				_eJournal.suspendQueryContent();
				return MessageBuilder.createSuccessResponse(argMessage);

			// Commands not named above go to the base handler, so a misspelled journal command
			// ends up there and not in this switch.
			default:
				return super.handleMessageImpl(argCommand, argMessage);
		}
	}

	@Override
	protected void resetStatistics(String argStatisticsBuffer) throws JposException {
		_eJournal.resetStatistics(argStatisticsBuffer);
	}

	@Override
	protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException {
		_eJournal.retrieveStatistics(argStatisticsBuffer);
	}

	@Override
	protected void setPowerNotify(int argLevel) throws JposException {
		_eJournal.setPowerNotify(argLevel);
	}

	@Override
	protected void updateFirmware(String argFirmwareFileName) throws JposException {
		_eJournal.updateFirmware(argFirmwareFileName);
	}

	@Override
	protected void updateStatistics(String argStatisticsBuffer) throws JposException {
		_eJournal.updateStatistics(argStatisticsBuffer);
	}

}
