package oracle.retail.xstore.hardware.service.registry;

import java.util.List;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.device.IDevice;

/**
 * Registry for the creation and lookup of devices.
 *
 */
public interface IDeviceRegistry {

    /**
     * Creates a device using the specified parameters.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argConnection The connection
     * @return A new device instance.
     */
    IDevice createDevice(String argDeviceName, DeviceFamilyType argDeviceType, IConnection argConnection);

    /**
     * Creates a device using the specified parameters.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argParameterClasses The parameter classes
     * @param argParameters The parameters
     */
    IDevice createDevice(String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass,
            Class<?>[] argParameterClasses, Object[] argParameters);

    /**
     * Creates a device using the specified parameters.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argConnection The connection
     * @return new device instance
     */
    IDevice createDevice(String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass,
            IConnection argConnection);

    /**
     * Gets the device instance for the specified name.
     *
     * @param argDeviceName The device name
     * @return device or <code>null</code> if no device found with name
     */
    IDevice getDeviceForName(String argDeviceName);

    /**
     * Gets all registered devices.
     *
     * @return Returns a list of the registered devices.
     */
    List<IDevice> getDevices();

    /**
     * Returns all devices for the specified category.
     *
     * @param argCategory The device category
     * @return List of all devices for the specified category.
     */
    List<IDevice> getDevicesForCategory(String argCategory);

    /**
     * Gets the jpos device registry.
     *
     * @return jpos device registry
     */
    JposDeviceRegistry getJposDeviceRegistry();

    /**
     * Creates a device using the specified parameters.  The new device should be
     * activated.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argConnection The connection
     * @return A new device instance.
     */
    IDevice openDevice(String argDeviceName, DeviceFamilyType argDeviceType, IConnection argConnection);

    /**
     * Creates a device using the specified parameters.  The new device should be
     * activated.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argParameterClasses The parameter classes
     * @param argParameters The parameters
     * @return new device
     */
    IDevice openDevice(String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass,
            Class<?>[] argParameterClasses, Object[] argParameters);

    /**
     * Creates a device using the specified parameters.  The new device should be
     * activated.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argConnection The connection
     * @return A new device instance.
     */
    IDevice openDevice(String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass,
            IConnection argConnection);

    /**
     * Removes the specified device from the registry.
     *
     * @param argDevice The device to remove
     */
    void removeDevice(IDevice argDevice);

}
