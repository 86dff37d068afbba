package oracle.retail.xstore.hardware.service.deviceconfig;

import dtv.util.StringUtils;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.registry.IDeviceRegistry;

/**
 * Provides device property access in a generic manner.
 *
 * @see JposDeviceConfig
 */
public class DeviceConfig implements IDeviceConfig {

	/**
	 * Global config
	 */
	private IConfig _config;

	/**
	 * Device registry
	 */
	private IDeviceRegistry _registry;

	/**
	 * Device name
	 */
	private String _name;

	/**
	 * Type of device
	 */
	private DeviceFamilyType _type;

	/**
	 * Constructor
	 *
	 * @param argName Device name
	 * @param argType Device type
	 * @param argConfig Global config
	 * @param argRegistry Device registry
	 */
	public DeviceConfig(String argName, DeviceFamilyType argType, IConfig argConfig, IDeviceRegistry argRegistry) {
		super();
		_name = argName;
		_type = argType;
		_config = argConfig;
		_registry = argRegistry;
	}

	@Override
	public boolean getBooleanProperty(String argName) {
		return getBooleanProperty(argName, false);
	}

	@Override
	public boolean getBooleanProperty(String argName, boolean argDefault) {

		String val = getProperty(argName);

		// Case 1: a number, non-zero means true
		if (StringUtils.isDigit(val)) {
			return Integer.parseInt(val) != 0;
		}

		// Case 2: no value, return default
		if (val == null) {
			return argDefault;
		}

		// Case 3: value is not a number and it is not null ... go boolean parsing ("true" or "false")
		return Boolean.parseBoolean(val);
	}

	/**
	 * Returns the Jpos device category name for this device.
	 */
	@Override
	public String getCategoryName() {
		return _type.getCategory();
	}

	/**
	 * Returns the device name (which may be logical name)
	 */
	@Override
	public String getDeviceName() {
		return _name;
	}

	/**
	 * Gets Devices Config.
	 *
	 * @return the global config.
	 */
	@Override
	public IConfig getGlobalConfig() {
		return _config;
	}

	@Override
	public int getIntProperty(String argName) {
		return getIntProperty(argName, -1);
	}

	@Override
	public int getIntProperty(String argName, int argDefault) {
		String val = getProperty(argName);

		// Case 1: is an integer
		if (StringUtils.isDigit(val)) {
			return Integer.parseInt(val);
		}

		// Case 2: not a number, return default
		return argDefault;
	}

	@Override
	public long getLongProperty(String argName) {
		return getLongProperty(argName, -1);
	}

	@Override
	public long getLongProperty(String argName, long argDefault) {
		String val = getProperty(argName);

		// Case 1: is an number
		if (StringUtils.isDigit(val)) {
			return Long.parseLong(val);
		}

		// Case 2: not a number, return default
		return argDefault;
	}

	@Override
	public String getProperty(String argName) {
		// If we haven't a config yet, return a null reference
		return _config == null ? null : _config.getValue(argName, null);
	}

	@Override
	public String getProperty(String argName, String argDefault) {
		String result = getProperty(argName);
		if (result == null) {
			result = argDefault;
		}

		return result;
	}

	/**
	 * Gets the device registry
	 *
	 * @return registry
	 */
	@Override
	public IDeviceRegistry getRegistry() {
		return _registry;
	}

	/**
	 * Returns device type info
	 *
	 * @return device type info
	 */
	@Override
	public DeviceFamilyType getType() {
		return _type;
	}
}
