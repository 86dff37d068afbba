package oracle.retail.xstore.hardware.service.deviceconfig;

import java.util.Enumeration;

import jpos.config.JposEntry;

public class JposDeviceInfo {

	/**
	 * JPos entry
	 */
	private JposEntry _entry;

	/**
	 * Constructor
	 *
	 * @param argEntry the jpos entry
	 */
	public JposDeviceInfo(JposEntry argEntry) {
		super();
		_entry = argEntry;
	}

	/**
	 * Gets the jpos category name for this device.
	 *
	 * @return the jpos category name for this device.
	 */
	public String categoryName() {
		return (String) _entry.getPropertyValue("deviceCategory");
	}

	/**
	 * Gets the device name
	 *
	 * @return name
	 */
	public String deviceName() {
		return (String) _entry.getPropertyValue("logicalName");
	}

	/**
	 * Gets device information
	 *
	 * @param allprops if we want all the device properties values in extra
	 * @return device information
	 */
	public String getInfo(boolean allprops) {
		StringBuilder info = new StringBuilder();
		info.append("Device: '").append(deviceName()).append("'");

		if (allprops) {
			Enumeration<?> props = _entry.getPropertyNames();
			while (props.hasMoreElements()) {
				String name = (String) props.nextElement();
				info.append('\t').append(name).append(": ").append(_entry.getPropertyValue(name)).append('\n');
			}
		}

		return info.toString();
	}

	/**
	 * Gets the property value based on the property name.
	 *
	 * @param argPropName the property name to get the value for
	 * @return the property value, or null if property by given name does not exist
	 */
	public String getProperty(String argPropName) {
		Object result = _entry.getPropertyValue(argPropName);
		return result == null ? null : result.toString();
	}

}
