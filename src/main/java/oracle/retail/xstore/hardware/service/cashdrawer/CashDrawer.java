/*
 * Wraps a jpos.CashDrawer control so drawer commands received as messages are run against the
 * hardware. open() registers this object as the control's listener and reads the poll interval,
 * beep and wait-mode settings from the device config, and close() removes the listeners again. The
 * capability, statistics, firmware and power hooks inherited from AbstractDevice pass straight
 * through to the wrapped control. handleMessageImpl answers most commands at once.
 * WaitForDrawerClose is the exception: it runs on its own thread and sends its reply through the
 * connection later, using the settings that open() last read.
 */
package oracle.retail.xstore.hardware.service.cashdrawer;

import dtv.hardware.audio.AudioMgr;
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
 * This is the implementation of JPOS hardware type CashDrawer.
 */
public class CashDrawer
    extends AbstractDevice
{
    private static final Logger LOG = LogManager.getLogger(CashDrawer.class); 
    private final jpos.CashDrawer _drawer;
    /**
     * Milliseconds slept between drawer-state checks in sleepIfOpened; it stays 100 until open()
     * reads dtvCashdrawerStatusPollInterval.
     */
    private int _cashdrawerStatusPollInterval = 100;
    /**
     * Cleared by open() when dtvBeepDisabled is true; it only affects the local wait loop, not the
     * control's own waitForDrawerClose.
     */
    private boolean _isAlarmSoundEnabled = true;
    /**
     * False selects the local poll-and-beep loop in waitForDrawerClose; true hands the whole wait
     * to the control.
     */
    private boolean _useWaitForDrawerClose;
    
    /**
     * Creates a new instance
     * @param argDeviceConfig The device configuration
     * @param argConnection The connection
     */
    public CashDrawer(IDeviceConfig argDeviceConfig, IConnection argConnection)
    {
        super(argDeviceConfig, argConnection);
        // Created once and never replaced; getJPosControl exposes this same instance to the base
        // class.
        _drawer = new jpos.CashDrawer();
    }

    @Override
    public boolean close()
        throws JposException
    {
        // Listeners are removed only while the device is open, mirroring open(); a closed device
        // returns false and the control is left untouched.
        if (isOpen())
        {
            _drawer.removeDirectIOListener(this);
            _drawer.removeStatusUpdateListener(this);
            return super.close();
        }
        return false;
    }

    @Override
    public boolean open()
        throws JposException
    {
        // Listeners and settings are applied only after the base open succeeds, so a config change
        // takes effect on the next open.
        if (super.open())
        {
            _drawer.addDirectIOListener(this);
            _drawer.addStatusUpdateListener(this);
            _cashdrawerStatusPollInterval = getConfig()
                    .getIntProperty("dtvCashdrawerStatusPollInterval", 100);
            _isAlarmSoundEnabled = !getConfig().getBooleanProperty("dtvBeepDisabled", false);
            _useWaitForDrawerClose = getConfig().getBooleanProperty("dtvUseWaitForDrawerClose", false); 
            return true;
        }
        return false;
    }

    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult)
        throws JposException
    {
        _drawer.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        try
        {
            // close() does nothing and returns false when the device is not open, so finalizing an
            // already closed device does not touch the control.
            close();
        }
        catch (Exception ex)
        {
            LOG.error(() -> getName() + ".finalize: CAUGHT EXCEPTION", ex);
        }
        super.finalize();
    }

    @Override
    protected boolean getCapCompareFirmwareVersion()
        throws JposException
    {
        return _drawer.getCapCompareFirmwareVersion();
    }

    @Override
    protected int getCapPowerReporting()
        throws JposException
    {
        return _drawer.getCapPowerReporting();
    }

    @Override
    protected boolean getCapStatisticsReporting()
        throws JposException
    {
        return _drawer.getCapStatisticsReporting();
    }

    @Override
    protected boolean getCapUpdateFirmware()
        throws JposException
    {
        return _drawer.getCapUpdateFirmware();
    }

    @Override
    protected boolean getCapUpdateStatistics()
        throws JposException
    {
        return _drawer.getCapUpdateStatistics();
    }

    @Override
    protected BaseControl getJPosControl()
    {
        return _drawer;
    }

    @Override
    protected int getPowerNotify()
        throws JposException
    {
        return _drawer.getPowerNotify();
    }

    @Override
    protected int getPowerState()
        throws JposException
    {
        return _drawer.getPowerState();
    }

    @Override
    protected Message handleMessageImpl(String argCommand, Message argMessage)
        throws Exception
    {
        // Any command not matched here is passed to the base class.
        switch (argCommand)
        {
        case "GetCapStatus":
            return MessageBuilder.createSuccessDataResponse(argMessage, _drawer.getCapStatus());
        case "GetDrawerOpened":
            return MessageBuilder.createSuccessDataResponse(argMessage, _drawer.getDrawerOpened());
        case "OpenDrawer":
            _drawer.openDrawer();
            return MessageBuilder.createSuccessResponse(argMessage);
        case "GetCapStatusMultiDrawerDetect":
            return MessageBuilder.createSuccessDataResponse(argMessage, _drawer.getCapStatusMultiDrawerDetect());
        case "WaitForDrawerClose":
            // Data1 = beepTimeout
            // Data2 = beepFrequency
            // Data3 = beepDuration
            // Data4 = beepDelay
            new Thread(() -> {
                try
                {
                    // A non-numeric DataN value throws NumberFormatException, which the catch
                    // below turns into an exception response instead of a success.
                    waitForDrawerClose(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()),
                            Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()));
                    getConnection().sendMessage(MessageBuilder.createSuccessResponse(argMessage));
                }
                catch (Exception ex)
                {
                    getConnection().sendMessage(createExceptionResponse(ex, argMessage));
                }
            }, getName() + "_WaitForCloseThread").start();
            // Nothing is returned for this request now; the worker thread sends a success or an
            // exception response through the connection once the wait ends.
            return null;
        default:
            return super.handleMessageImpl(argCommand, argMessage);
        }
    }

    @Override
    protected void resetStatistics(String argStatisticsBuffer)
        throws JposException
    {
        _drawer.resetStatistics(argStatisticsBuffer);
    }

    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer)
        throws JposException
    {
        _drawer.retrieveStatistics(argStatisticsBuffer);
    }

    @Override
    protected void setPowerNotify(int argLevel)
        throws JposException
    {
        _drawer.setPowerNotify(argLevel);
    }

    @Override
    protected void updateFirmware(String argFirmwareFileName)
        throws JposException
    {
        _drawer.updateFirmware(argFirmwareFileName);
    }

    @Override
    protected void updateStatistics(String argStatisticsBuffer)
        throws JposException
    {
        _drawer.updateStatistics(argStatisticsBuffer);
    }

    private boolean sleepIfOpened(long argTime)
        throws JposException
    {
        try
        {
            // Example: with argTime 3000 and a 100 ms interval, the drawer is checked about 30
            // times; the loop stops early once it reports closed. It can overshoot by up to one
            // interval, and it returns false only when interrupted.
            long stopTime = System.currentTimeMillis() + argTime;
            while (_drawer.getDrawerOpened() && stopTime > System.currentTimeMillis())
                Thread.sleep(_cashdrawerStatusPollInterval);
            return true;
        }
        catch (InterruptedException ex)
        {
            return false;
        }
    }

    /**
     * Implementation of WaitForDrawerClose for Java Hardware Services.
     * @param argBeepTimeout Time to wait before the first beep
     * @param argBeepFrequency The beep frequency
     * @param argBeepDuration The beep duration
     * @param argBeepDelay Time to wait between beeps
     * @throws JposException
     */
    private void waitForDrawerClose(int argBeepTimeout, int argBeepFrequency, int argBeepDuration, int argBeepDelay)
        throws JposException
    {
        // Local mode, for example with timeout 5000 and delay 2000: if the drawer is still open
        // after about 5 s it beeps, then beeps again about every 2 s until the drawer closes.
        if (!_useWaitForDrawerClose)
        {
            // The result is ignored here, so an interrupt during the first wait does not stop the
            // loop; only an interrupt during argBeepDelay ends it early.
            sleepIfOpened(argBeepTimeout);
            while (true)
            {
                // When beeps are disabled, the loop still polls until the drawer closes.
                if (!_drawer.getDrawerOpened())
                    return;
                if (_isAlarmSoundEnabled)
                {
                    AudioMgr.beep(argBeepFrequency, argBeepDuration);
                }
                if (!sleepIfOpened(argBeepDelay))
                    return;
            }
        }
		else
		{
			// The control's call is repeated for as long as the drawer still reports open after
			// the call returns.
			while (_drawer.getDrawerOpened())
			{
				_drawer.waitForDrawerClose(argBeepTimeout, argBeepFrequency, argBeepDuration, argBeepDelay);
			}
		} 
			
        
    }
}
