package oracle.retail.xstore.hardware.service.registry;

import dtv.util.ArrayUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.device.IDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.DeviceConfig;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;
import oracle.retail.xstore.hardware.service.deviceconfig.JposDeviceConfig;
import oracle.retail.xstore.hardware.service.deviceconfig.JposDeviceInfo;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The device registry provides an interface for the creation of devices as well as
 * maintains references to all devices.
 */
public class DeviceRegistry implements IDeviceRegistry {

    /**
     * Logger.
     */
    private static final Logger LOG = LogManager.getLogger(DeviceRegistry.class);

    /**
     * The jpos registry.
     */
    private JposDeviceRegistry _jposRegistry = new JposDeviceRegistry();

    /**
     * Map of devices (by device name)
     */
    private Map<String, IDevice> _devicesByName = new HashMap<String, IDevice>();

    /**
     * Map of devices (by device category)
     */
    private Map<String, List<IDevice>> _devicesByCategory = new HashMap<String, List<IDevice>>();

    /**
     * The configuration.
     */
    private IConfig _config;

    /**
     * Ctor.
     * @param argConfig the configuration
     */
    public DeviceRegistry(IConfig argConfig) {
        // The JPOS registry field is initialised before this body runs, so building a
        // DeviceRegistry also reads every JPOS entry up front.
        _config = argConfig;
    }

    /**
     * Creates a device using the specified parameters.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argConnection The connection
     * @return A new device instance.
     */
    public IDevice createDevice(String argDeviceName,
                                             DeviceFamilyType argDeviceType,
                                             IConnection argConnection) {

        // The device type's default class is used. The connection becomes the only caller
        // argument, placed after the device config that is always prepended.
        return createDevice(
                argDeviceName,
                argDeviceType,
                argDeviceType.getDefaultClass(),
                new Class[] {IConnection.class},
                new Object[] {argConnection}
        );

    }

    /**
     * Creates a device using the specified parameters.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argParameterClasses The parameter classes
     * @param argParameters The parameters
     */
    public IDevice createDevice(
        String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass, Class<?>[] argParameterClasses,
        Object[] argParameters) {

        // This is null on any failure, and a null device is never registered.
        IDevice device = createDeviceImpl(argDeviceName, argDeviceType,
            argDeviceClass, argParameterClasses, argParameters);

        if (device != null) {
            addDevice(device);
        }

        return device;
    }

    /**
     * Creates a device using the specified parameters.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argConnection The connection
     * @return new device instance
     */
    public IDevice createDevice(String argDeviceName,
                                             DeviceFamilyType argDeviceType,
                                             String argDeviceClass,
                                             IConnection argConnection) {

        return createDevice(
            argDeviceName,
            argDeviceType,
            argDeviceClass,
            new Class[] {IConnection.class},
            new Object[] {argConnection}
        );
    }

    /**
     * Gets the device instance for the specified name.
     *
     * @param argDeviceName The device name
     * @return device or <code>null</code> if no device found with name
     */
    public IDevice getDeviceForName(String argDeviceName) {
        // Every read and write locks on _devicesByName. That one lock also guards
        // _devicesByCategory, so the two maps change together.
        synchronized (_devicesByName) {
            return _devicesByName.get(argDeviceName);
        }
    }

    /**
     * Gets all registered devices.
     *
     * @return Returns an unmodifiable list of the registered devices.
     */
    public List<IDevice> getDevices() {
        synchronized (_devicesByName) {
            // This returns a snapshot copy, so callers can iterate it while devices are added or
            // removed.
            return Collections.unmodifiableList(new ArrayList<>(_devicesByName.values()));
        }
    }

    /**
     * Returns all devices for the specified category.
     *
     * @param argCategory The device category
     * @return List of all devices for the specified category.
     */
    public List<IDevice> getDevicesForCategory(String argCategory) {
        synchronized (_devicesByName) {
            List<IDevice> devices = _devicesByCategory.get(argCategory);
            // An unknown category gives an empty list. A known one gives a read-only snapshot copy,
            // so callers can iterate it while devices are added or removed.
            return devices == null ? Collections.unmodifiableList(new ArrayList<IDevice>())
                : Collections.unmodifiableList(new ArrayList<>(devices));
        }
    }

    /**
     * Gets the jpos device registry.
     *
     * @return jpos device registry
     */
    public JposDeviceRegistry getJposDeviceRegistry() {
        return _jposRegistry;
    }

    /**
     * Creates a device using the specified parameters.  The new device should be
     * activated.
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argConnection The connection
     * @return A new device instance.
     */
    public IDevice openDevice(String argDeviceName,
                                             DeviceFamilyType argDeviceType,
                                             IConnection argConnection) {

        return openDevice(
            argDeviceName,
            argDeviceType,
            argDeviceType.getDefaultClass(),
            new Class[] {IConnection.class},
            new Object[] {argConnection}
        );
    }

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
    public IDevice openDevice(
        String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass, Class<?>[] argParameterClasses,
        Object[] argParameters) {

        IDevice device = createDeviceImpl(argDeviceName, argDeviceType,
            argDeviceClass, argParameterClasses, argParameters);

        // A device is registered only if it opened. On failure it has already been closed, and the
        // caller gets null either way, whether creation or opening failed.
        if (device != null && openDevice(device)) {
            addDevice(device);
            return device;
        }

        return null;
    }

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
    public IDevice openDevice(String argDeviceName,
                                             DeviceFamilyType argDeviceType,
                                             String argDeviceClass,
                                             IConnection argConnection) {

        return openDevice(
            argDeviceName,
            argDeviceType,
            argDeviceClass,
            new Class[] {IConnection.class},
            new Object[] {argConnection}
        );
    }

    /**
     * Removes the specified device from the registry.
     *
     * @param argDevice The device to remove
     */
    public void removeDevice(IDevice argDevice) {
        synchronized (_devicesByName) {
            // Removal is by name, so whatever device is currently mapped under that name goes. The
            // category list, in contrast, removes this exact device by equality. An emptied
            // category list stays in the map.
            _devicesByName.remove(argDevice.getName());

            // Handle category cleanup...
            List<IDevice> devices = _devicesByCategory.get(argDevice.getCategory());

            if (devices != null) {
                devices.remove(argDevice);
            }
        }
    }

    /**
     * Adds the specified device to the registry, replacing any device with the same name.
     *
     * @param argDevice The device to add
     */
    private void addDevice(IDevice argDevice) {

        synchronized (_devicesByName) {
            // A device with the same name is replaced, in its category list as well.
            IDevice replaced = _devicesByName.get(argDevice.getName());
            if (replaced != null) {
                removeDevice(replaced);
            }
            _devicesByName.put(argDevice.getName(), argDevice);

            // Handle category collection...
            List<IDevice> devices = _devicesByCategory.computeIfAbsent(argDevice.getCategory(), x -> new LinkedList<>());

            devices.add(argDevice);
        }
    }

    /**
     * Device classes must be visible to the class loader that loaded DeviceRegistry.
     */
    private Class<?> createClass(String argClassName) throws Exception {
        // Load through the class loader of this class
        return getClass().getClassLoader().loadClass(argClassName);
    }

    /**
     * Creates a device instance using the specified parameters.  The method returns
     * <code>null</code> if instance creation fails for whatever reason
     *
     * @param argDeviceName The device name (used in registry)
     * @param argDeviceType The device type
     * @param argDeviceClass The custom device class
     * @param argParameterClasses The parameter classes
     * @param argParameters The parameters
     */
    private IDevice createDeviceImpl(
        String argDeviceName, DeviceFamilyType argDeviceType, String argDeviceClass, Class<?>[] argParameterClasses,
        Object[] argParameters) {

        try {
            // A null class name falls back to the device type's default.
            String className = argDeviceClass == null ? argDeviceType.getDefaultClass() : argDeviceClass;

            IDeviceConfig config = null;

            // If no JPOS entry has this name, another device of the same category may be used. If
            // the category has none, info is null, and the resulting exception is caught below so
            // the method returns null.
            if (argDeviceType.isJposDevice()) {
                // set implementationClass from jpos.xml if any as override
                JposDeviceInfo info = _jposRegistry.getFirstDevice(argDeviceType.getCategory(), argDeviceName);

                // get custom class from jpos.xml, if specified
                String classOverride = info.getProperty("implementationClass");
                // The jpos.xml implementationClass wins over both the caller's class and the type
                // default.
                className = classOverride == null ? className : classOverride;

                // create device config from jpos
                config = new JposDeviceConfig(info, argDeviceType, _config, this);
            }
            else {
                // create non-jpos device config from local config
                config = new DeviceConfig(argDeviceName, argDeviceType, _config, this);
            }

            Class<?> clazz = createClass(className);

            // an extra parameter of the device type is appended as a String constructor argument
            String extraParameter = argDeviceType.getExtraParameter();

            // A null array is treated as empty before the String slot is appended. Example:
            // {IConnection.class} plus an extra parameter gives {IConnection.class, String.class}.
            // After the config is prepended, the constructor sought is (IDeviceConfig,
            // IConnection, String).
            Class<?>[] paramClasses = extraParameter == null ? argParameterClasses :
                (Class<?>[]) ArrayUtils.combine(
                    ObjectUtils.defaultIfNull(argParameterClasses, new Class[0]),
                    new Class[] {String.class});

            Object[] parameters = extraParameter == null ? argParameters :
                ArrayUtils.combine(
                    ObjectUtils.defaultIfNull(argParameters, new Object[0]),
                    new Object[] {argDeviceType.getExtraParameter()});

            return createDeviceInstance(clazz, config,
                paramClasses, parameters);
        }
        catch (Exception ex) {
            // A missing class, missing constructor, failing constructor or bad cast all end up as
            // a logged null here.
            LOG.fatal("CAUGHT EXCEPTION", ex);

            return null;
        }
    }

    /**
     * Creates a device instance from the specified parameters
     * @param argClass the device class
     * @param argDeviceConfig the device configuration
     * @param argParameterClasses the parameter classes
     * @param argParameters The parameters
     * @return new device instance
     * @throws Exception attempting constructor invocation
     */
    private IDevice createDeviceInstance(Class<?> argClass, IDeviceConfig argDeviceConfig,
            Class<?>[] argParameterClasses, Object[] argParameters) throws Exception {

        // The device config is always the first constructor argument.
        Class<?>[] paramClasses = (Class<?>[]) ArrayUtils.combine(new Class[] {IDeviceConfig.class}, argParameterClasses);
        Object[] parameters = ArrayUtils.combine(new Object[] {argDeviceConfig}, argParameters);

        // Only public constructors whose declared parameter types match these classes exactly are
        // found. A constructor declared with a subtype of IConnection does not match.
        Constructor<?> constructor = argClass.getConstructor(paramClasses);
        constructor.setAccessible(true);

        // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException. A
        // class that is not an IDevice fails the cast. Both are caught in createDeviceImpl.
        return (IDevice) constructor.newInstance(parameters);
    }

    /**
     * Opens the specified device for access.
     *
     * @param argDevice The device
     * @return Returns <code>true</code> if the device opened successfully
     */
    private boolean openDevice(IDevice argDevice) {

        try {
            // A false result and an exception both fall through to the close below.
            if (argDevice.open()) {
                LOG.info(() -> argDevice.getName() + " opened successfully.");
                return true;
            }

            LOG.error(() -> argDevice.getName() + " failed to open");
        }
        catch (Exception ex) {
            LOG.fatal(() -> "CAUGHT EXCEPTION opening device '" + argDevice.getName() + "'", ex);
        }

        // Close is attempted after any failed open so partly acquired resources are released.
        // Close failures are only logged, and false is still returned.
        try {
            argDevice.close();
        }
        catch (Exception ex) {
            LOG.fatal(() -> "CAUGHT EXCEPTION closing device '" + argDevice.getName() + "'", ex);
        }

        return false;
    }
}
