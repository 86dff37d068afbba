/*
 * Exposes a JavaPOS MICR check reader to remote clients. Incoming command messages are answered
 * from the wrapped control, and check insertion and removal run in the background with their
 * results sent over the connection. open registers this object as a listener for data, direct IO,
 * error and status events and starts a worker thread. close undoes those steps in reverse before
 * handing off to the base class. Any command this class does not recognise is passed to the base
 * class's message handler.
 */
package oracle.retail.xstore.hardware.service.micr;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;
import jpos.MICR;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;
import oracle.retail.xstore.hardware.service.util.ProcessingThread;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a micr.
 */
public class Micr extends AbstractDevice
{
  private static final Logger LOG = LogManager.getLogger(Micr.class);

  /**
   * The one JavaPOS control behind this device. Every capability, property, statistics and
   * firmware method here delegates to it, and getJPosControl hands it to the base class.
   */
  private final MICR _micr = new MICR();
  /**
   * Null until open succeeds and reset to null by close. flushWork and submitWork use it without a
   * null check, so they need the device to be open.
   */
  private ProcessingThread _processingThread;

  /**
   * Constructor accepting a device configuration and connection.
   *
   * @param argConfig     the device configuration
   * @param argConnection a connection for notifications
   */
  public Micr(IDeviceConfig argConfig, IConnection argConnection)
  {
    super(argConfig, argConnection);
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#close()
   */
  @Override
  public boolean close() throws JposException
  {
    // Closing a device that is not open returns false and leaves the control untouched.
    if (isOpen())
    {
      // Listeners are removed first so that no further events reach this object while the rest of
      // the shutdown runs.
      _micr.removeDataListener(this);
      _micr.removeDirectIOListener(this);
      _micr.removeErrorListener(this);
      _micr.removeStatusUpdateListener(this);
      if(_processingThread != null)
      {
        // The field is cleared before stopping the thread, so a later open sees null and starts a
        // fresh thread instead of reusing the stopped one.
        ProcessingThread thread = _processingThread;
        _processingThread = null;
        thread.stopWork();
      }

      try
      {
        // Disabling data events is best effort. A failure is only logged, so close still reaches
        // super.close and returns its result.
        if (_micr.getDataEventEnabled())
        {
          _micr.setDataEventEnabled(false);
        }
      }
      catch (Exception e)
      {
        LOG.error(() -> "CAUGHT EXCEPTION while disabling events for device " + getName() + " during close.", e);
        // Continue with close; do not re-throw
      }

      return super.close();
    }
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#open()
   */
  @Override
  public boolean open() throws JposException
  {
    // The thread and listeners are set up only after the base open succeeds. An existing thread is
    // kept, so repeated opens do not start a second one.
    if (super.open())
    {
      if(_processingThread == null)
      {
        _processingThread = new ProcessingThread("MicrProcessingThread");
        _processingThread.start();
      }

      // Listeners are added after the worker thread exists, so events can arrive only once there
      // is somewhere to queue work.
      _micr.addDataListener(this);
      _micr.addDirectIOListener(this);
      _micr.addErrorListener(this);
      _micr.addStatusUpdateListener(this);
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#compareFirmwareVersion(java.lang.String, int[])
   */
  @Override
  protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException
  {
    _micr.compareFirmwareVersion(argFirmwareFileName, argResult);
  }

  /**
   * Discards any work queued on the processing thread.
   */
  protected void flushWork()
  {
    // Drops pending work so that a new request or a cancel is not stuck behind earlier queued
    // jobs. Requires open, because the thread field is null otherwise.
    _processingThread.flushWork();
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getCapCompareFirmwareVersion()
   */
  @Override
  protected boolean getCapCompareFirmwareVersion() throws JposException
  {
    return _micr.getCapCompareFirmwareVersion();
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getCapPowerReporting()
   */
  @Override
  protected int getCapPowerReporting() throws JposException
  {
    return _micr.getCapPowerReporting();
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getCapStatisticsReporting()
   */
  @Override
  protected boolean getCapStatisticsReporting() throws JposException
  {
    return _micr.getCapStatisticsReporting();
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getCapUpdateFirmware()
   */
  @Override
  protected boolean getCapUpdateFirmware() throws JposException
  {
    return _micr.getCapUpdateFirmware();
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getCapUpdateStatistics()
   */
  @Override
  protected boolean getCapUpdateStatistics() throws JposException
  {
    return _micr.getCapUpdateStatistics();
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getJPosControl()
   */
  @Override
  protected BaseControl getJPosControl()
  {
    return _micr;
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getPowerNotify()
   */
  @Override
  protected int getPowerNotify() throws JposException
  {
    return _micr.getPowerNotify();
  }


  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#getPowerState()
   */
  @Override
  protected int getPowerState() throws JposException
  {
    return _micr.getPowerState();
  }

  /**
   * Starts a check insertion on the processing thread and reports the result over the connection.
   *
   * @param argMessage the request message; its data holds the timeout
   */
  protected void handleBeginInsertionAsync(Message argMessage)
  {
    //Preempt other work
    flushWork();
    // Submitted non-blocking, so handleMessageImpl returns null at once. The success or error
    // response is sent later from the worker thread.
    submitWork(() -> {
      try
      {
        // The message data is the timeout as decimal text. For example, "5000" calls
        // beginInsertion(5000). Data that is not a number throws NumberFormatException, which is
        // caught below and sent back as an error response.
        _micr.beginInsertion(Integer.parseInt(argMessage.getData()));
        getConnection().sendMessage(MessageBuilder.createSuccessResponse(argMessage));
      }
      catch (Throwable e)
      {
        getConnection().sendMessage(MessageBuilder.createErrorResponse(argMessage, e));
        // The error response is sent before the rethrow, so the client is always answered even
        // though the job then ends with an exception.
        throw new RuntimeException(e);
      }
    }, false);
  }

  /**
   * Starts a check removal on the processing thread and reports the result over the connection.
   *
   * @param argMessage the request message; its data holds the timeout
   */
  protected void handleBeginRemovalAsync(Message argMessage)
  {
    //Preempt other work
    flushWork();
    // Same flow as insertion: queued work is flushed first, and the response is sent
    // asynchronously from the worker thread.
    submitWork(() -> {
      try
      {
        // The message data is parsed as the removal timeout. Parse failures and control exceptions
        // both become an error response.
        _micr.beginRemoval(Integer.parseInt(argMessage.getData()));
        getConnection().sendMessage(MessageBuilder.createSuccessResponse(argMessage));
      }
      catch (Throwable e)
      {
        getConnection().sendMessage(MessageBuilder.createErrorResponse(argMessage, e));
        throw new RuntimeException(e);
      }
    }, false);
  }

  /**
   * {@inheritDoc}
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#handleMessageImpl(java.lang.String, dtv.hardware.jposservice.protocol.Message)
   */
  @Override
  protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception, JposException
  {
    // Dispatches on the exact command string. Get commands return the control's value as response
    // data. Set commands parse the data with Boolean.parseBoolean, which yields true only for
    // "true" in any letter case, so "1" or "yes" sets false.
    switch (argCommand)
    {
      case "GetCapValidationDevice":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getCapValidationDevice());
      case "GetAutoDisable":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getAutoDisable());
      case "SetAutoDisable":
        // Sets the control's AutoDisable property from the message data.
        _micr.setAutoDisable(Boolean.parseBoolean(argMessage.getData()));
        return MessageBuilder.createSuccessResponse(argMessage);
      case "GetAccountNumber":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getAccountNumber());
      case "GetAmount":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getAmount());
      case "GetBankNumber":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getBankNumber());
      case "GetCheckType":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getCheckType());
      case "GetCountryCode":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getCountryCode());
      case "GetDataCount":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getDataCount());
      case "GetDataEventEnabled":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getDataEventEnabled());
      case "SetDataEventEnabled":
        // Setting DataEventEnabled from the message data turns on or off the data events that
        // reach the listener registered in open.
        _micr.setDataEventEnabled(Boolean.parseBoolean(argMessage.getData()));
        return MessageBuilder.createSuccessResponse(argMessage);
      case "GetEPC":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getEPC());
      case "GetRawData":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getRawData());
      case "GetSerialNumber":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getSerialNumber());
      case "GetTransitNumber":
        return MessageBuilder.createSuccessDataResponse(argMessage, _micr.getTransitNumber());
      // Returns null because the response is sent later by the queued job, not by this handler.
      case "BeginInsertion":
        handleBeginInsertionAsync(argMessage);
        return null;
      case "BeginRemoval":
        handleBeginRemovalAsync(argMessage);
        return null;
      // These calls run synchronously on the caller's thread. Exceptions propagate out of this
      // method instead of being turned into a response here.
      case "ClearInput":
        _micr.clearInput();
        return MessageBuilder.createSuccessResponse(argMessage);
      case "EndInsertion":
        _micr.endInsertion();
        return MessageBuilder.createSuccessResponse(argMessage);
      case "EndRemoval":
        _micr.endRemoval();
        return MessageBuilder.createSuccessResponse(argMessage);
      case "ClearInputProperties":
        _micr.clearInputProperties();
        return MessageBuilder.createSuccessResponse(argMessage);
      // Cancelling only discards jobs still queued on the worker thread and makes no call on the
      // control. It reports success even when nothing was queued.
      case "CancelAction":
        flushWork();
        return MessageBuilder.createSuccessResponse(argMessage);
      default:
        // Commands not listed above, such as common device commands, are handled by the base
        // class.
        return super.handleMessageImpl(argCommand, argMessage);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#resetStatistics(java.lang.String)
   */
  @Override
  protected void resetStatistics(String argStatisticsBuffer) throws JposException
  {
    _micr.resetStatistics(argStatisticsBuffer);
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#retrieveStatistics(java.lang.String[])
   */
  @Override
  protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException
  {
    _micr.retrieveStatistics(argStatisticsBuffer);
  }


  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#setPowerNotify(int)
   */
  @Override
  protected void setPowerNotify(int argLevel) throws JposException
  {
    _micr.setPowerNotify(argLevel);
  }

  /**
   * Queues work on the processing thread.
   *
   * @param argRunnable the work to run
   * @param argBlocking whether to wait for the work to finish
   */
  protected void submitWork(Runnable argRunnable, boolean argBlocking)
  {
    // Both begin handlers pass false, so the caller never waits. Requires open, because the thread
    // field is null before open and after close.
    _processingThread.submitWork(argRunnable, argBlocking);
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#updateFirmware(java.lang.String)
   */
  @Override
  protected void updateFirmware(String argFirmwareFileName) throws JposException
  {
    _micr.updateFirmware(argFirmwareFileName);
  }

  /**
   * {@inheritDoc}
   *
   * @see oracle.retail.xstore.hardware.service.device.AbstractDevice#updateStatistics(java.lang.String)
   */
  @Override
  protected void updateStatistics(String argStatisticsBuffer) throws JposException
  {
    _micr.updateStatistics(argStatisticsBuffer);
  }
}
