package oracle.retail.xstore.hardware.service.deviceconfig;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.registry.IDeviceRegistry;

public interface IDeviceConfig {

	/**
	 * Gets a boolean property for the given name or false.
	 *
	 * @param argName the property name
	 * @return the resulting value or false
	 * @see IDeviceConfig#getProperty(String)
	 */
	public boolean getBooleanProperty(String argName);

	/**
	 * Gets a boolean property for the given name or default.
	 *
	 * @param argName the property name
	 * @param argDefault the default value if none was found
	 * @return the resulting value or the default value
	 * @see IDeviceConfig#getProperty(String)
	 */
	public boolean getBooleanProperty(String argName, boolean argDefault);

	/**
	 * Gets the name of the category for this device.
	 *
	 * @return the jpos category name for this device.
	 */
	public String getCategoryName();

	/**
	 * Gets the device name
	 *
	 * @return device name
	 */
	public String getDeviceName();

	/**
	 * Gets Global config access
	 *
	 * @return global config
	 */
	public IConfig getGlobalConfig();

	/**
	 * Gets an integer property for the given name or a fallback value.
	 *
	 * @param argName the property name
	 * @return the resulting value or a fallback value
	 * @see IDeviceConfig#getProperty(String)
	 */
	public int getIntProperty(String argName);

	/**
	 * Gets an integer property for the given name or default.
	 *
	 * @param argName the property name
	 * @param argDefault the default value if none was found
	 * @return the resulting value or the default value
	 * @see IDeviceConfig#getProperty(String)
	 */
	public int getIntProperty(String argName, int argDefault);

	/**
	 * Gets an long property for the given name or a fallback value.
	 *
	 * @param argName the property name
	 * @return the resulting value or a fallback value
	 * @see IDeviceConfig#getProperty(String)
	 */
	public long getLongProperty(String argName);

	/**
	 * Gets a long property for the given name or default.
	 *
	 * @param argName the property name
	 * @param argDefault the default value if none was found
	 * @return the resulting value or the default value
	 * @see IDeviceConfig#getProperty(String)
	 */
	public long getLongProperty(String argName, long argDefault);

	/**
	 * Gets the a property for the given name or null.
	 *
	 * @param argName the property name
	 * @return the resulting value or null
	 */
	public String getProperty(String argName);

	/**
	 * Gets the a property for the given name, or the default value if none.
	 *
	 * @param argName the property name
	 * @param argDefault the default value if none was found
	 * @return the resulting value or the default value
	 */
	public String getProperty(String argName, String argDefault);

	/**
	 * Gets the device registry
	 *
	 * @return registry
	 */
	public IDeviceRegistry getRegistry();

	/**
	 * Returns device type info
	 *
	 * @return device type info
	 */
	public DeviceFamilyType getType();

}
