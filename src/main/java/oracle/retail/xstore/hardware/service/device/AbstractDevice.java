/*
 * Bridges a JavaPOS control and a message connection. open() opens the control and registers this
 * object under the device name. Each incoming Message then goes through handleMessage to
 * handleMessageImpl, which dispatches on the command string, calls the control and sends back a
 * success, data or error response. JavaPOS event callbacks go the other way: each is turned into a
 * Message named after the event and sent on the same connection. Arrays and other objects travel
 * as Base64 text of Java serialization, written by serialize and read by deserialize under a class
 * filter, while subclasses supply the control and the capability, power, statistics and firmware
 * calls.
 */
package oracle.retail.xstore.hardware.service.device;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;
import dtv.util.Base64;
import dtv.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all devices. Handles incoming messages which represent JavaPOS calls.
 */
public abstract class AbstractDevice implements IDevice, IMessageListener, DirectIOListener, StatusUpdateListener,
        DataListener, ErrorListener, OutputCompleteListener
{
    private static final Logger LOG = LogManager.getLogger(AbstractDevice.class);
    /** Command data holds java.lang values and arrays of them or of primitives; other classes are refused. */
    private static final ObjectInputFilter DATA_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;!*");
    /**
     * Source of the device name and category; when null, getName and getCategory return null and
     * open returns false without touching the control.
     */
    private final IDeviceConfig _config;
    /**
     * Used both to register this object as the listener for the device name and to send every
     * response and event message.
     */
    private final IConnection _connection;
    /**
     * Set only after the control opens and the listener is registered, and cleared first in close,
     * so a second close finds it false and returns false.
     */
    private boolean _flgOpen;

    public AbstractDevice(IDeviceConfig argConfig, IConnection argConnection)
    {
        _config = argConfig;
        _connection = argConnection;
    }

    /**
     * Tears down in roughly the reverse order of open. The flag is cleared and the listener
     * dropped first, so no further messages are dispatched. Then the control is disabled and
     * released, each in its own try block, so a failure in one step is logged and the later steps
     * still run.
     */
    @Override
    public boolean close() throws JposException
    {
        if (isOpen())
        {
            _flgOpen = false;
            getConnection().unregisterMessageListener(getName(), this);
            try
            {
                if (getDeviceEnabled())
                {
                    setEnabled(false);
                }
            }
            catch (Exception ex)
            {
                LOG.error("CAUGHT EXCEPTION while disabling device '{}' during close.", getName(), ex);
            }
            try
            {
                if (getJPosControl().getClaimed())
                {
                    getJPosControl().release();
                }
            }
            catch (Exception ex)
            {
                LOG.error("CAUGHT EXCEPTION while releasing device '{}' during close.", getName(), ex);
            }
            // Unlike the two guarded steps above, an exception here reaches the caller, by which
            // point the flag is already cleared.
            getJPosControl().close();
            return true;
        }
        return false;
    }

    @Override
    public void dataOccurred(DataEvent argDataEvent)
    {
        // Only the event status is forwarded, as decimal text in Data.
        getConnection().sendMessage(MessageBuilder.createMessage(getName(), "DataEvent",
                "Data", Integer.toString(argDataEvent.getStatus())));
    }

    @Override
    public void directIOOccurred(DirectIOEvent argDirectIOEvent)
    {
        // Event number and data integer are sent as decimal text in Data and Data2.
        Message message = MessageBuilder.createMessage(getName(), "DirectIOEvent",
                "Data", Integer.toString(argDirectIOEvent.getEventNumber()),
                "Data2", Integer.toString(argDirectIOEvent.getData()));
        if (argDirectIOEvent.getObject() != null)
        {
            // The event object is cast to Serializable before encoding, so it must implement it;
            // its Base64 form goes in Data3.
            message.setData3(serialize((Serializable) argDirectIOEvent.getObject()));
        }
        getConnection().sendMessage(message);
    }

    @Override
    public void errorOccurred(ErrorEvent argErrorEvent)
    {
        // Locus and response have no fields of their own in the message, so they ride in Data and
        // Data2 beside the two error codes.
        getConnection().sendMessage(MessageBuilder.createMessage(getName(), "ErrorEvent",
                "ErrorCode", Integer.toString(argErrorEvent.getErrorCode()),
                "ErrorCodeExtended", Integer.toString(argErrorEvent.getErrorCodeExtended()),
                "Data", Integer.toString(argErrorEvent.getErrorLocus()),
                "Data2", Integer.toString(argErrorEvent.getErrorResponse())));
    }

    @Override
    public String getCategory()
    {
        return _config != null ? _config.getCategoryName() : null;
    }

    @Override
    public IDeviceConfig getConfig()
    {
        return _config;
    }

    @Override
    public String getName()
    {
        return _config != null ? _config.getDeviceName() : null;
    }

    /**
     * Final entry point for the connection. Every Throwable from dispatch, including parse and
     * deserialization failures, is turned into an error response instead of propagating out of
     * this method.
     */
    @Override
    public final void handleMessage(Message argMessage)
    {
        Message response;
        try
        {
            // only messages whose subject is this device's name are handled
            if (getConfig().getDeviceName().equals(argMessage.getSubject()))
            {
                response = handleMessageImpl(argMessage.getCommand(), argMessage);
            }
            else
            {
                LOG.warn("{}: got message with wrong subject: ['{}']", getName(), argMessage);
                // A message addressed to another device is answered with an error rather than
                // ignored, so the sender still gets a reply.
                response = MessageBuilder.createErrorResponse(argMessage, "wrong subject");
            }
        }
        catch (Throwable ex)
        {
            response = createExceptionResponse(ex, argMessage);
        }
        // A null response, which an overriding handleMessageImpl may return, sends nothing back.
        if (response != null)
        {
            _connection.sendMessage(response);
        }
    }

    @Override
    public boolean isOpen()
    {
        return _flgOpen;
    }

    /**
     * Reopening an already open device closes it first, so the control is reopened from scratch. A
     * JposException from opening is rethrown to the caller.
     */
    @Override
    public boolean open() throws JposException
    {
        if (getConfig() == null)
        {
            LOG.error(getName() + ": no JposDevice");
            return false;
        }
        if (isOpen())
        {
            close();
        }
        try
        {
            // The control is opened under the configured device name before the listener is
            // registered, so messages reach this object only once the control is open.
            getJPosControl().open(getName());
            getConnection().registerMessageListener(getName(), this);
            // The flag is set last, after both steps have succeeded.
            _flgOpen = true;
            return true;
        }
        catch (JposException ex)
        {
            close();
            throw ex;
        }
    }

    @Override
    public void outputCompleteOccurred(OutputCompleteEvent argOutputCompleteEvent)
    {
        // The output ID is sent as decimal text in Data, so the client can match it to the output
        // request it made.
        getConnection().sendMessage(MessageBuilder.createMessage(getName(), "OutputCompleteEvent",
                "Data", Integer.toString(argOutputCompleteEvent.getOutputID())));
    }

    @Override
    public void statusUpdateOccurred(StatusUpdateEvent argStatusUpdateEvent)
    {
        getConnection().sendMessage(MessageBuilder.createMessage(getName(), "StatusUpdateEvent",
                "Data", Integer.toString(argStatusUpdateEvent.getStatus())));
    }

    /**
     * See JposControl.compareFirmwareVersion(String, int[])
     *
     * @param argFilePath
     * @param argVersion
     * @throws JposException
     */
    protected abstract void compareFirmwareVersion(String argFilePath, int[] argVersion) throws JposException;

    /**
     * For a JposException that wraps another exception, the wrapped one is logged and reported, so
     * the client sees the underlying error rather than the JavaPOS wrapper. Any other throwable is
     * reported as it is.
     */
    protected Message createExceptionResponse(Throwable argException, Message argMessage)
    {
        Throwable cause;
        if (argException instanceof JposException)
        {
            JposException ex = (JposException) argException;
            Exception origException = ex.getOrigException();
            cause = origException != null ? ex.getOrigException() : ex;
        }
        else
        {
            cause = argException;
        }
        LOG.error("{}.{}: CAUGHT EXCEPTION", getName(), argMessage.getCommand(), cause);
        return MessageBuilder.createErrorResponse(argMessage, cause);
    }

    /**
     * Decodes the text into bytes, reads one object through DATA_FILTER and casts it, unchecked,
     * to whatever type the caller assigns. A type mismatch therefore shows up as a
     * ClassCastException at the call site. Read errors, filter rejections and unknown classes are
     * rethrown as SerializationException.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T deserialize(String argData)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.base64ToByteArray(argData))))
        {
            // The filter is installed before readObject, which is required for it to apply to this
            // read.
            in.setObjectInputFilter(DATA_FILTER);
            return (T) in.readObject();
        }
        catch (IOException | ClassNotFoundException ex)
        {
            throw new SerializationException(ex);
        }
    }

    /**
     * See JposControl.getCapCompareFirmwareVersion()
     *
     * @return
     * @throws JposException
     */
    protected abstract boolean getCapCompareFirmwareVersion() throws JposException;

    /**
     * See JposControl.getCapPowerReporting()
     *
     * @return
     * @throws JposException
     */
    protected abstract int getCapPowerReporting() throws JposException;

    /**
     * See JposControl.getCapStatisticsReporting()
     *
     * @return
     * @throws JposException
     */
    protected abstract boolean getCapStatisticsReporting() throws JposException;

    /**
     * See JposControl.getCapUpdateFirmware()
     *
     * @return
     * @throws JposException
     */
    protected abstract boolean getCapUpdateFirmware() throws JposException;

    /**
     * See JposControl.getCapUpdateStatistics()
     *
     * @return
     * @throws JposException
     */
    protected abstract boolean getCapUpdateStatistics() throws JposException;

    /**
     * See JposControl.getCheckHealthText()
     *
     * @return
     * @throws JposException
     */
    protected String getCheckHealthText() throws JposException
    {
        return getJPosControl().getCheckHealthText();
    }

    protected IConnection getConnection()
    {
        return _connection;
    }

    /**
     * open, claim, enable, release and close all fetch the control anew through this method, so
     * they act on one device only if it returns the same instance each time.
     */
    protected abstract BaseControl getJPosControl();

    /**
     * See JposControl.getPowerNotify()
     *
     * @return
     * @throws JposException
     */
    protected abstract int getPowerNotify() throws JposException;

    /**
     * See JposControl.getPowerState()
     *
     * @return
     * @throws JposException
     */
    protected abstract int getPowerState() throws JposException;

    /**
     * Dispatches on the command string. Scalar arguments arrive as text in Data and are parsed;
     * structured ones arrive as serialized Base64 in Data1 to Data3, and results go back the same
     * way. Parse and JavaPOS failures propagate to handleMessage, which turns them into error
     * responses; subclasses can override this method to add commands.
     */
    protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception, JposException
    {
        switch (argCommand)
        {
            case "CheckHealth":
                // Data holds the level as decimal text; for example, Data "1" runs checkHealth(1)
                // and replies with the text the control reports after that check.
                String healthString = checkHealth(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessDataResponse(argMessage, healthString);
            case "GetCheckHealthText":
                return MessageBuilder.createSuccessDataResponse(argMessage, getCheckHealthText());
            case "Claim":
                claim(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "Release":
                release();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetServiceVersion":
                return MessageBuilder.createSuccessDataResponse(argMessage, getJPosControl().getDeviceServiceVersion());
            case "DirectIO":
                // Data1 is the command number; Data2 is an optional serialized int[] that is
                // passed to the control as the same array, so values written into it can be
                // returned.
                int command = Integer.parseInt(argMessage.getData1());
                String data2 = argMessage.getData2();
                int[] data = data2 != null ? deserialize(data2) : null;
                String data3 = argMessage.getData3();
                Object object = null;
                if (data3 != null)
                {
                    object = deserialize(data3);
                    LOG.warn("Attempting DirectIO with optional Object parameter [{}] - "
                            + "changes to this object by the jpos control will be lost", object);
                }
                directIO(command, data, object);
                Message response = MessageBuilder.createSuccessResponse(argMessage);
                // if it is available in the input, it might be "changed" finally
                if (data != null)
                {
                    response.setData2(serialize(data));
                }
                return response;
            case "SetEnabled":
                // Boolean.parseBoolean yields false for anything other than "true" in any letter
                // case, including null, so a malformed value disables the device.
                setEnabled(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetEnabled":
                return MessageBuilder.createSuccessDataResponse(argMessage, getDeviceEnabled());
            case "GetCapPowerReporting":
                return MessageBuilder.createSuccessDataResponse(argMessage, getCapPowerReporting());
            case "GetPowerNotify":
                return MessageBuilder.createSuccessDataResponse(argMessage, getPowerNotify());
            case "SetPowerNotify":
                setPowerNotify(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPowerState":
                return MessageBuilder.createSuccessDataResponse(argMessage, getPowerState());
            case "GetCapStatisticsReporting":
                return MessageBuilder.createSuccessDataResponse(argMessage, getCapStatisticsReporting());
            case "GetCapUpdateStatistics":
                return MessageBuilder.createSuccessDataResponse(argMessage, getCapUpdateStatistics());
            case "ResetStatistics":
                resetStatistics(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "RetrieveStatistics":
                // The String[] from Data is passed to retrieveStatistics and then serialized back
                // as the reply, so entries set by the call reach the client.
                String[] buffered = deserialize(argMessage.getData());
                retrieveStatistics(buffered);
                return MessageBuilder.createSuccessDataResponse(argMessage, serialize(buffered));
            case "UpdateStatistics":
                updateStatistics(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCapCompareFirmwareVersion":
                return MessageBuilder.createSuccessDataResponse(argMessage, getCapCompareFirmwareVersion());
            case "GetCapUpdateFirmware":
                return MessageBuilder.createSuccessDataResponse(argMessage, getCapUpdateFirmware());
            case "CompareFirmwareVersion":
                // Data2 holds the serialized firmware bytes. The control takes a file path, so the
                // bytes are written to a temp file whose suffix is a dot plus the extension taken
                // from Data1.
                byte[] content = deserialize(argMessage.getData2());
                // Save content to a file
                File temp = File.createTempFile("firmware", "." + FileUtils.getExtension(argMessage.getData1()));
                try
                {
                    try (FileOutputStream stream = new FileOutputStream(temp))
                    {
                        stream.write(content);
                        stream.flush();
                    }
                    // Data3 carries the int[] result holder; it is serialized back into Data3
                    // after compareFirmwareVersion has run on it.
                    int[] version = deserialize(argMessage.getData3());
                    compareFirmwareVersion(temp.getPath(), version);
                    return MessageBuilder.createResponse(argMessage, "Result", "Success",
                            "Data3", serialize(version));
                }
                finally
                {
                    // The temp file is removed whether the comparison succeeds or throws.
                    temp.delete();
                }
            case "UpdateFirmware":
                // Same temp-file handling as CompareFirmwareVersion, but there is no result array
                // to return.
                content = deserialize(argMessage.getData2());
                // Save content to a file
                temp = File.createTempFile("firmware", "." + FileUtils.getExtension(argMessage.getData1()));
                try
                {
                    try (FileOutputStream stream = new FileOutputStream(temp))
                    {
                        stream.write(content);
                        stream.flush();
                    }
                    updateFirmware(temp.getPath());
                    return MessageBuilder.createSuccessResponse(argMessage);
                }
                finally
                {
                    temp.delete();
                }
            default:
                // The supplier delays building the message string until the warning is actually
                // logged.
                LOG.warn(() -> getName() + ": got message with unknown command: ['" + argMessage + "']");
                return MessageBuilder.createErrorResponse(argMessage, "unknown command");
        }
    }

    /**
     * See JposControl.resetStatistics(String)
     *
     * @param argData
     * @throws JposException
     */
    protected abstract void resetStatistics(String argData) throws JposException;

    /**
     * See JposControl.retrieveStatistics(String[])
     *
     * @param argBuffered
     * @throws JposException
     */
    protected abstract void retrieveStatistics(String[] argBuffered) throws JposException;

    /**
     * Inverse of deserialize: Java serialization through commons-lang, then Base64 text. The whole
     * object graph must be serializable, otherwise SerializationUtils throws
     * SerializationException.
     */
    protected String serialize(Serializable argData)
    {
        return Base64.byteArrayToBase64(SerializationUtils.serialize(argData));
    }

    /**
     * See JposControl.setPowerNotify(int)
     *
     * @param argNotify
     * @throws JposException
     */
    protected abstract void setPowerNotify(int argNotify) throws JposException;

    /**
     * See JposControl.updateFirmware(String)
     *
     * @param argFilePath
     * @throws JposException
     */
    protected abstract void updateFirmware(String argFilePath) throws JposException;

    /**
     * See JposControl.updateStatistics(String)
     *
     * @param argData
     * @throws JposException
     */
    protected abstract void updateStatistics(String argData) throws JposException;

    /**
     * The text is read after the check runs, so the reply reflects this call's check.
     */
    private String checkHealth(int argLevel) throws JposException
    {
        getJPosControl().checkHealth(argLevel);
        return getJPosControl().getCheckHealthText();
    }

    private void claim(int argTimeout) throws JposException
    {
        getJPosControl().claim(argTimeout);
    }

    private void directIO(int argCommand, int[] argData, Object argObject) throws JposException
    {
        getJPosControl().directIO(argCommand, argData, argObject);
    }

    /**
     * Shared by close, which disables only an enabled control, and by the GetEnabled command.
     */
    private boolean getDeviceEnabled() throws JposException
    {
        return getJPosControl().getDeviceEnabled();
    }

    private void release() throws JposException
    {
        getJPosControl().release();
    }

    /**
     * Shared by close and the SetEnabled command.
     */
    private void setEnabled(boolean argEnabled) throws JposException
    {
        getJPosControl().setDeviceEnabled(argEnabled);
    }
}
