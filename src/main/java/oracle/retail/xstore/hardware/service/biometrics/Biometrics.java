/*
 * Adapts a JavaPOS Biometrics control to a message-driven device service. handleMessageImpl
 * matches command names to the control's properties and methods and turns each result into a
 * response message. open registers this object as the control's listener and starts one processing
 * thread; close removes the listeners, stops that thread and turns off data events before the base
 * close runs. Identify and Verify run on the processing thread and send their responses through
 * the connection, while the other commands handled here return their reply directly. Array
 * arguments travel as strings in numbered Data fields and are written back into the response after
 * the call, because the JavaPOS methods fill them in place.
 */
package oracle.retail.xstore.hardware.service.biometrics;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;
import oracle.retail.xstore.hardware.service.util.ProcessingThread;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns exactly one jpos.Biometrics control for its whole life and forwards the base class's
 * capability, power, firmware and statistics hooks to it.
 */
public class Biometrics extends AbstractDevice {

    private static final Logger LOG = LogManager.getLogger(Biometrics.class);

    /**
     * Returned from getJPosControl, so base-class code that works on the JavaPOS control acts on
     * this same instance that the listeners are attached to.
     */
    private final jpos.Biometrics _biometrics = new jpos.Biometrics();

    /**
     * Null until open succeeds and set back to null by close; flushWork and submitWork dereference
     * it directly, so calling them while the device is not open throws NullPointerException.
     */
    private ProcessingThread _processingThread;

    /**
     * The connection passed here is what getConnection returns, and the asynchronous Identify and
     * Verify replies are sent through it.
     */
    public Biometrics(IDeviceConfig argConfig, IConnection argConnection) {
        super(argConfig, argConnection);
    }

    @Override
    public boolean close() throws JposException {
        // When the device is not open nothing is torn down, super.close is not called and false is
        // returned.
        if (isOpen()) {
            // Listeners are removed first so no further events reach this object while the thread
            // and event state are being shut down.
            _biometrics.removeDataListener(this);
            _biometrics.removeDirectIOListener(this);
            _biometrics.removeErrorListener(this);
            _biometrics.removeStatusUpdateListener(this);

            if (_processingThread != null) {
                // The field is cleared before stopWork so that a later open sees null and starts a
                // fresh thread instead of reusing the stopped one; the boolean's meaning belongs
                // to ProcessingThread.
                ProcessingThread thread = _processingThread;
                _processingThread = null;
                thread.stopWork(false);
            }

            //
            // Extra 'safety' to make sure that we don't leave the device in a state that will cause it
            // to continue raising events.
            //
            try {
                // Any failure here is only logged, so super.close still runs even if the control
                // refuses the property change.
                if (_biometrics.getDataEventEnabled()) {
                    _biometrics.setDataEventEnabled(false);
                }
            } catch (Exception ex) {
                LOG.error("CAUGHT EXCEPTION while disabling events for device '{}' during close.", getName(), ex);
            }
            return super.close();
        }
        return false;
    }

    @Override
    public boolean open() throws JposException {
        // Nothing is started or registered unless the base open reports success, in which case
        // false is returned untouched.
        if (super.open()) {
            // The null check keeps a second open without an intervening close from starting a
            // second thread.
            if (_processingThread == null) {
                _processingThread = new ProcessingThread("BiometricsProcessingThread");
                _processingThread.start();
            }
            // Listeners are attached only after the processing thread exists, so work submitted
            // from event handling has a thread to run on.
            _biometrics.addDataListener(this);
            _biometrics.addDirectIOListener(this);
            _biometrics.addErrorListener(this);
            _biometrics.addStatusUpdateListener(this);
            return true;
        }
        return false;
    }

    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException {
        // Pass-through; the control writes its comparison result into argResult in place.
        _biometrics.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    /**
     * Used before each asynchronous Identify or Verify so earlier queued work is dealt with before
     * the new request is queued.
     */
    protected void flushWork() {
        _processingThread.flushWork(false);
    }

    @Override
    protected boolean getCapCompareFirmwareVersion() throws JposException {
        return _biometrics.getCapCompareFirmwareVersion();
    }

    @Override
    protected int getCapPowerReporting() throws JposException {
        return _biometrics.getCapPowerReporting();
    }

    @Override
    protected boolean getCapStatisticsReporting() throws JposException {
        return _biometrics.getCapStatisticsReporting();
    }

    @Override
    protected boolean getCapUpdateFirmware() throws JposException {
        return _biometrics.getCapUpdateFirmware();
    }

    @Override
    protected boolean getCapUpdateStatistics() throws JposException {
        return _biometrics.getCapUpdateStatistics();
    }

    @Override
    protected BaseControl getJPosControl() {
        // Exposes the same control instance the listeners are registered on.
        return _biometrics;
    }

    @Override
    protected int getPowerNotify() throws JposException {
        return _biometrics.getPowerNotify();
    }

    @Override
    protected int getPowerState() throws JposException {
        return _biometrics.getPowerState();
    }

    /**
     * Identify can block for its timeout, so it runs on the processing thread and replies later
     * through the connection. Data1 and Data2 are the FAR and FRR limits, Data3 the precedence
     * flag, Data4 the reference population, Data5 the candidate ranking and Data6 the timeout.
     * Example: Data1 "100", Data2 "200", Data3 "true", Data6 "5000" with Data4 and Data5 absent
     * calls identify(100, 200, true, null, null, 5000) and sends a bare success response.
     */
    protected void handleIdentifyAsync(final Message argMessage) {
        //
        // Flush any pending work, then run the identify on the processing thread and send the
        // response asynchronously.
        //
        flushWork();
        submitWork(() -> {
            try {
                // A missing or non-numeric Data1, Data2 or Data6 throws NumberFormatException,
                // which the catch below turns into an error response.
                int maxFARRequested = Integer.parseInt(argMessage.getData1());
                int maxFRRRequested = Integer.parseInt(argMessage.getData2());
                // Boolean.parseBoolean yields true only for "true" in any case; null or any other
                // text gives false.
                boolean FARPrecedence = Boolean.parseBoolean(argMessage.getData3());
                String data4 = argMessage.getData4();
                // The generic deserialize takes its result type from the variable it is assigned
                // to, so each field must carry data of the matching array shape.
                byte[][] referenceBIRPopulation = data4 != null ? deserialize(data4) : null;
                String data5 = argMessage.getString("Data5");
                int[][] candidateRanking = data5 != null ? deserialize(data5) : null;
                int timeout = Integer.parseInt(argMessage.getString("Data6"));

                // candidateRanking is an output array that the control fills, which is why it is
                // serialized back into the response afterwards.
                _biometrics.identify(maxFARRequested, maxFRRRequested, FARPrecedence, referenceBIRPopulation, candidateRanking, timeout);

                Message response = MessageBuilder.createSuccessResponse(argMessage);
                // Only fields the caller supplied are echoed, so a caller who omits Data5 gets no
                // ranking back.
                if (referenceBIRPopulation != null) {
                    response.setData4(serialize(referenceBIRPopulation));
                }
                if (candidateRanking != null) {
                    response.set("Data5", serialize(candidateRanking));
                }
                getConnection().sendMessage(response);
            } catch (Throwable ex) {
                getConnection().sendMessage(MessageBuilder.createErrorResponse(argMessage, ex));
                throw new RuntimeException(ex);
            }
        }, false);
    }

    @Override
    protected Message handleMessageImpl(final String argCommand, final Message argMessage) throws Exception, JposException {
        // Command names are matched exactly and case-sensitively; anything not listed falls
        // through to the base class handler.
        switch (argCommand) {
            case "GetCapPrematchData":
            {
                // The Get cases return the property value as the data of a success response; a
                // JposException from the control propagates out of this method.
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapPrematchData());
            }
            case "GetCapRawSensorData":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapRawSensorData());
            }
            case "GetCapRealTimeData":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapRealTimeData());
            }
            case "GetCapSensorColor":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapSensorColor());
            }
            case "GetCapSensorOrientation":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapSensorOrientation());
            }
            case "GetCapSensorType":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapSensorType());
            }
            case "GetCapTemplateAdaptation":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getCapTemplateAdaptation());
            }
            case "GetAlgorithm":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getAlgorithm());
            }
            case "SetAlgorithm":
            {
                // Integer.parseInt throws NumberFormatException when Data is missing or not
                // numeric, and that exception leaves this method before the setter is called.
                _biometrics.setAlgorithm(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetAlgorithmList":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getAlgorithmList());
            }
            case "GetAutoDisable":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getAutoDisable());
            }
            case "SetAutoDisable":
            {
                // A missing or unrecognised Data parses as false, so SetAutoDisable with no data
                // turns auto-disable off; the same holds for the other boolean setters.
                _biometrics.setAutoDisable(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetBIR":
            {
                // The BIR is a byte array, so it is serialized into the response data instead of
                // being sent as a scalar value.
                return MessageBuilder.createSuccessDataResponse(argMessage, serialize(_biometrics.getBIR()));
            }
            case "GetDataCount":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getDataCount());
            }
            case "GetDataEventEnabled":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getDataEventEnabled());
            }
            case "SetDataEventEnabled":
            {
                _biometrics.setDataEventEnabled(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetRawSensorData":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, serialize(_biometrics.getRawSensorData()));
            }
            case "GetRealTimeDataEnabled":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getRealTimeDataEnabled());
            }
            case "SetRealTimeDataEnabled":
            {
                _biometrics.setRealTimeDataEnabled(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetSensorBPP":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getSensorBPP());
            }
            case "GetSensorColor":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getSensorColor());
            }
            case "SetSensorColor":
            {
                _biometrics.setSensorColor(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetSensorHeight":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getSensorHeight());
            }
            case "GetSensorOrientation":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getSensorOrientation());
            }
            case "SetSensorOrientation":
            {
                _biometrics.setSensorOrientation(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetSensorType":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getSensorType());
            }
            case "SetSensorType":
            {
                _biometrics.setSensorType(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "GetSensorWidth":
            {
                return MessageBuilder.createSuccessDataResponse(argMessage, _biometrics.getSensorWidth());
            }
            case "BeginEnrollCapture":
            {
                String data1 = argMessage.getData1();
                // Both arguments are optional: an absent Data1 or Data2 becomes a null argument to
                // beginEnrollCapture.
                byte[] referenceBIR = data1 != null ? deserialize(data1) : null;
                String data2 = argMessage.getData2();
                byte[] payload = data2 != null ? deserialize(data2) : null;

                _biometrics.beginEnrollCapture(referenceBIR, payload);

                // The supplied arrays are echoed back after the call so that any content the
                // control wrote into them returns to the caller.
                Message response = MessageBuilder.createSuccessResponse(argMessage);
                if (referenceBIR != null) {
                    response.setData1(serialize(referenceBIR));
                }
                if (payload != null) {
                    response.setData2((serialize(payload)));
                }
                return response;
            }
            case "BeginVerifyCapture":
            {
                _biometrics.beginVerifyCapture();
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "ClearInput":
            {
                _biometrics.clearInput();
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "ClearInputProperties":
            {
                _biometrics.clearInputProperties();
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "EndCapture":
            {
                _biometrics.endCapture();
                return MessageBuilder.createSuccessResponse(argMessage);
            }
            case "Identify":
            {
                // No reply is returned here; the success or error response is sent later from the
                // processing thread.
                handleIdentifyAsync(argMessage);
                return null;
            }
            case "IdentifyMatch":
            {
                // Unlike Identify, IdentifyMatch runs on the calling thread and takes no timeout.
                // Data4 holds the sample BIR, which shifts the reference population to Data5 and
                // the ranking to Data6.
                int maxFARRequested = Integer.parseInt(argMessage.getData1());
                int maxFRRRequested = Integer.parseInt(argMessage.getData2());
                boolean FARPrecedence = Boolean.parseBoolean(argMessage.getData3());
                String data4 = argMessage.getData4();
                byte[] sampleBIR = data4 != null ? deserialize(data4) : null;
                String data5 = argMessage.getString("Data5");
                byte[][] referenceBIRPopulation = data5 != null ? deserialize(data5) : null;
                String data6 = argMessage.getString("Data6");
                int[][] candidateRanking = data6 != null ? deserialize(data6) : null;

                _biometrics.identifyMatch(maxFARRequested, maxFRRRequested, FARPrecedence, sampleBIR, referenceBIRPopulation, candidateRanking);

                Message response = MessageBuilder.createSuccessResponse(argMessage);
                if (sampleBIR != null) {
                    response.setData4(serialize(sampleBIR));
                }
                if (referenceBIRPopulation != null) {
                    // Fields beyond Data4 have no dedicated setter on Message, so they are written
                    // with the generic set by key name.
                    response.set("Data5", serialize(referenceBIRPopulation));
                }
                if (candidateRanking != null) {
                    response.set("Data6", serialize(candidateRanking));
                }
                return response;
            }
            case "ProcessPrematchData":
            {
                String data1 = argMessage.getData1();
                byte[] capturedBIR = data1 != null ? deserialize(data1) : null;
                String data2 = argMessage.getData2();
                byte[] prematchDataBIR = data2 != null ? deserialize(data2) : null;
                String data3 = argMessage.getData3();
                // processedBIR is an output array, so the caller must send a Data3 value for a
                // processed BIR to come back in the response.
                byte[][] processedBIR = data3 != null ? deserialize(data3) : null;

                _biometrics.processPrematchData(capturedBIR, prematchDataBIR, processedBIR);

                Message response = MessageBuilder.createSuccessResponse(argMessage);
                if (capturedBIR != null) {
                    response.setData1(serialize(capturedBIR));
                }
                if (prematchDataBIR != null) {
                    response.setData2(serialize(prematchDataBIR));
                }
                if (processedBIR != null) {
                    response.setData3(serialize(processedBIR));
                }
                return response;
            }
            case "Verify":
            {
                // Like Identify, the response arrives asynchronously through the connection
                // instead of being returned.
                handleVerifyAsync(argMessage);
                return null;
            }
            case "VerifyMatch":
            {
                // Synchronous counterpart of Verify, with the sample BIR in Data4 and the
                // reference BIR in Data5. adaptedBIR, result, farAchieved, frrAchieved and payload
                // in Data6 to Data10 are output arrays: when a field is absent the control
                // receives null there and nothing is echoed for it.
                int maxFARRequested = Integer.parseInt(argMessage.getData1());
                int maxFRRRequested = Integer.parseInt(argMessage.getData2());
                boolean FARPrecedence = Boolean.parseBoolean(argMessage.getData3());
                String data4 = argMessage.getData4();
                byte[] sampleBIR = data4 != null ? deserialize(data4) : null;
                String data5 = argMessage.getString("Data5");
                byte[] referenceBIR = data5 != null ? deserialize(data5) : null;
                String data6 = argMessage.getString("Data6");
                byte[][] adaptedBIR = data6 != null ? deserialize(data6) : null;
                String data7 = argMessage.getString("Data7");
                boolean[] result = data7 != null ? deserialize(data7) : null;
                String data8 = argMessage.getString("Data8");
                int[] farAchieved = data8 != null ? deserialize(data8) : null;
                String data9 = argMessage.getString("Data9");
                int[] frrAchieved = data9 != null ? deserialize(data9) : null;
                String data10 = argMessage.getString("Data10");
                byte[][] payload = data10 != null ? deserialize(data10) : null;

                // Arguments are passed in the JavaPOS verifyMatch order; changing the Data
                // numbering here also requires changing the echo keys below.
                _biometrics.verifyMatch(maxFARRequested, maxFRRRequested, FARPrecedence, sampleBIR, referenceBIR, adaptedBIR, result, farAchieved, frrAchieved, payload);

                Message response = MessageBuilder.createSuccessResponse(argMessage);
                if (sampleBIR != null) {
                    response.setData4(serialize(sampleBIR));
                }
                if (referenceBIR != null) {
                    response.set("Data5", serialize(referenceBIR));
                }
                if (adaptedBIR != null) {
                    response.set("Data6", serialize(adaptedBIR));
                }
                if (result != null) {
                    response.set("Data7", serialize(result));
                }
                if (farAchieved != null) {
                    response.set("Data8", serialize(farAchieved));
                }
                if (frrAchieved != null) {
                    response.set("Data9", serialize(frrAchieved));
                }
                if (payload != null) {
                    response.set("Data10", serialize(payload));
                }
                return response;
            }
            default:
                return super.handleMessageImpl(argCommand, argMessage);
        }
    }

    /**
     * Verify can wait for the user up to its timeout, so it runs on the processing thread. With no
     * sample BIR, the reference BIR is in Data4, the output arrays are in Data5 to Data9 and the
     * timeout is in Data10, one place earlier than in VerifyMatch.
     */
    protected void handleVerifyAsync(final Message argMessage) {
        //
        // Flush any pending work, then run the verify on the processing thread and send the
        // response asynchronously.
        //
        flushWork();
        // Submitted with false like Identify, so this handler returns right after queuing the
        // work.
        submitWork(() -> {
            try {
                int maxFARRequested = Integer.parseInt(argMessage.getData1());
                int maxFRRRequested = Integer.parseInt(argMessage.getData2());
                boolean FARPrecedence = Boolean.parseBoolean(argMessage.getData3());
                String data4 = argMessage.getData4();
                byte[] referenceBIR = data4 != null ? deserialize(data4) : null;
                String data5 = argMessage.getString("Data5");
                byte[][] adaptedBIR = data5 != null ? deserialize(data5) : null;
                String data6 = argMessage.getString("Data6");
                boolean[] result = data6 != null ? deserialize(data6) : null;
                String data7 = argMessage.getString("Data7");
                int[] farAchieved = data7 != null ? deserialize(data7) : null;
                String data8 = argMessage.getString("Data8");
                int[] frrAchieved = data8 != null ? deserialize(data8) : null;
                String data9 = argMessage.getString("Data9");
                byte[][] payload = data9 != null ? deserialize(data9) : null;
                // A missing Data10 throws NumberFormatException after the arrays are decoded, and
                // the catch below sends the error response.
                int timeout = Integer.parseInt(argMessage.getString("Data10"));

                _biometrics.verify(maxFARRequested, maxFRRRequested, FARPrecedence, referenceBIR, adaptedBIR, result, farAchieved, frrAchieved, payload, timeout);

                // The response uses the same Data numbering as the request, so a caller reads
                // result from Data6 and the achieved rates from Data7 and Data8.
                Message response = MessageBuilder.createSuccessResponse(argMessage);
                if (referenceBIR != null) {
                    response.setData4(serialize(referenceBIR));
                }
                if (adaptedBIR != null) {
                    response.set("Data5", serialize(adaptedBIR));
                }
                if (result != null) {
                    response.set("Data6", serialize(result));
                }
                if (farAchieved != null) {
                    response.set("Data7", serialize(farAchieved));
                }
                if (frrAchieved != null) {
                    response.set("Data8", serialize(frrAchieved));
                }
                if (payload != null) {
                    response.set("Data9", serialize(payload));
                }
                getConnection().sendMessage(response);
            } catch (Throwable ex) {
                // The error response is sent before the rethrow, so the caller still gets a reply
                // when the work fails.
                getConnection().sendMessage(MessageBuilder.createErrorResponse(argMessage, ex));
                throw new RuntimeException(ex);
            }
        }, false);
    }

    @Override
    protected void resetStatistics(String argStatisticsBuffer) throws JposException {
        _biometrics.resetStatistics(argStatisticsBuffer);
    }

    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException {
        // The control writes the retrieved statistics into argStatisticsBuffer in place, and the
        // caller reads them from there.
        _biometrics.retrieveStatistics(argStatisticsBuffer);
    }

    @Override
    protected void setPowerNotify(int argLevel) throws JposException {
        _biometrics.setPowerNotify(argLevel);
    }

    /**
     * Both callers in this class pass false; the meaning of argBlocking is defined by
     * ProcessingThread.
     */
    protected void submitWork(Runnable argRunnable, boolean argBlocking) {
        _processingThread.submitWork(argRunnable, argBlocking);
    }

    @Override
    protected void updateFirmware(String argFirmwareFileName) throws JposException {
        // Pass-through; a JposException from the control propagates to the base class.
        _biometrics.updateFirmware(argFirmwareFileName);
    }

    @Override
    protected void updateStatistics(String argStatisticsBuffer) throws JposException {
        _biometrics.updateStatistics(argStatisticsBuffer);
    }
}
