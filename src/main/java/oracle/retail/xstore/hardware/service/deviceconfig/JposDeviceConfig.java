package oracle.retail.xstore.hardware.service.deviceconfig;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.registry.IDeviceRegistry;

public class JposDeviceConfig extends DeviceConfig {

	/**
	 * Device information
	 */
	private JposDeviceInfo _deviceInfo;

	/**
	 * Constructor
	 *
	 * @param argDeviceInfo Device info
	 * @param argType Device type
	 * @param argConfig Global config
	 * @param argRegistry Device registry
	 */
	public JposDeviceConfig(JposDeviceInfo argDeviceInfo, DeviceFamilyType argType, IConfig argConfig,
			IDeviceRegistry argRegistry) {
		super(argDeviceInfo.deviceName(), argType, argConfig, argRegistry);
		_deviceInfo = argDeviceInfo;
	}

	/**
	 * Returns the Jpos device category name for this device.
	 */
	@Override
	public String getCategoryName() {
		return _deviceInfo.categoryName();
	}

	/**
	 * Gets the property value based on the property name, falling back to the global config.
	 *
	 * @param argName the property name to get the value for
	 * @return the property value, or null if property by given name does not exist
	 */
	@Override
	public String getProperty(String argName) {
		String val = _deviceInfo == null ? null : _deviceInfo.getProperty(argName);
		return val == null ? super.getProperty(argName) : val;
	}

}
