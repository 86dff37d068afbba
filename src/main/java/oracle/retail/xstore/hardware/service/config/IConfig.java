package oracle.retail.xstore.hardware.service.config;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * Provides a service for reading properties and containing relationships with QName devices from a
 * configuration source.
 */
public interface IConfig
{
   /**
    * Adds a fully-qualified device to a hardware family.
    * @param argDeviceKey The fully qualified device name.
    * @param argFamilyName The name of the hardware family (i.e POSTrend)
    */
   void addDeviceFamily(String argDeviceKey, String argFamilyName);

   /**
    * Returns the value for the key. If the key is not already in the configuration, the value is
    * computed from argDefault and stored.
    * @param argKey The configuration key
    * @param argDefault An accessor for the default value
    * @return The string value.
    */
   String computeIfAbsent(String argKey, Supplier<String> argDefault);

   /**
    * Returns the hardware family name of the specified fully-qualified device.
    * @param argDeviceKey The fully-qualified device name.
    * @return The hardware family name (i.e MICROS). If the device is not connected to a hardware
    *         family or the device does not exist in this configuration a null value is returned.
    */
   String getDeviceFamily(String argDeviceKey);

   /**
    * Return the name of the implementation of the device, when specified, otherwise return null.
    * @param argDeviceKey The fully-qualified device name.
    * @return The implementation of the device, i.e. "RemoteMICROS", "HardPOS", or null.
    */
   String getDeviceImplementation(String argDeviceKey);

   /**
    * Return the named device; if unknown, return null.
    * @param argDeviceKey The fully-qualified device name.
    * @return The given device by name or otherwise null if devices is unknown.
    */
   String getDeviceName(String argDeviceKey);

   /**
    * Returns a list of devices that are defined in this configuration.
    * @return A list of fully-qualified device names.
    */
   List<String> getDeviceKeys();

   /**
    * Returns a collection of usages associated with this device.
    * @param argDeviceKey The fully-qualified device name.
    * @return The usages of the device, or null if the device is not configured.
    */
   Collection<String> getDeviceUsages(String argDeviceKey);

   /**
    * Returns the enabled/disabled state of this device.
    * @param argDeviceKey The fully-qualified device name.
    * @return "true" if the device is enabled, otherwise "false"
    */
   boolean isDeviceEnabled(String argDeviceKey);

   /**
    * Returns "true" when the specified device has an associated JavaPOS service, otherwise the
    * boolean value of "false".
    * @param argDeviceKey The fully qualified name of a device.
    * @return "true" if a JavaPOS service is available for the named device, otherwise "false" .
    */
   boolean isUsingJava(String argDeviceKey);

   /**
    * Set the enabled/disabled state of the given device
    * @param argDeviceKey The fully qualified device name
    * @param argEnabled The desired state.
    */
   void setDeviceEnabled(String argDeviceKey, boolean argEnabled);

   /**
    * Retrieves a value from the configuration.
    * @param argName The configuration key
    * @param argDefault The default String-value
    * @return The value
    */
   String getValue(String argName, String argDefault);

   /**
    * Return a configuration value as a boolean. You can provide a default value in case a
    * configuration entry is absent.
    * @param argName The configuration key
    * @param argDefault The default value of the property
    * @return true, false
    */
   boolean getFlag(String argName, boolean argDefault);

   /**
    * Returns a value and replaces any embedded variables in the value.
    * @param argName The configuration key
    * @param argDefault The default String-value
    * @return The String value with variables expanded.
    */
   String getValueReplaceVariables(String argName, String argDefault);
}
