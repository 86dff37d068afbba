package oracle.retail.xstore.hardware.service.device;

import jpos.JposException;

import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

/**
 * Defines the interface for a device.
 */
public interface IDevice
{
    /**
     * Closes this JavaPOS device.
     *
     * @return true if closed, false otherwise
     * @throws JposException
     */
    boolean close() throws JposException;

    /**
     * Category of this device
     */
    String getCategory();

    /**
     * Configuration of this device
     */
    IDeviceConfig getConfig();

    /**
     * Name of this device
     */
    String getName();

    /**
     * Check if this JavaPOS device is open.
     *
     * @return true if device is open, false otherwise.
     */
    boolean isOpen();

    /**
     * Opens this JavaPOS device.
     *
     * @return true on success
     * @throws JposException
     */
    boolean open() throws JposException;
}
