package oracle.retail.xstore.hardware.service.config;

import dtv.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * An abstract base class that both property file and database configurations are derived from
 */
public abstract class AbstractConfig
        implements IConfig
{
    /**
     * setConfigMap replaces this map as a whole and never merges into it.
     */
    private Map<String, String> _configMap = new HashMap<>();

    /**
     * Checks for an existing value in the configuration. If an existing value is absent,
     * compute and store the value.
     * @param argKey The configuration key
     * @param argDefault An accessor for the default value
     * @return The value as a string.
     */
    @Override
    public String computeIfAbsent(String argKey, Supplier<String> argDefault)
    {
        // The computed default is stored, so later getValue calls return it. A null from the
        // supplier is not stored, and the supplier then runs again on the next call.
        return _configMap.computeIfAbsent(argKey, k -> argDefault.get());        
    }

    /**
     * Retrieve a value from the configuration map.
     * @param argKey The configuration key
     * @param argDefault The default value
     * @return The value as a string.
     */
    @Override
    public String getValue(String argKey, String argDefault)
    {
        // setConfigMap lower-cases its keys, so the key is lower-cased too.
        return _configMap.getOrDefault(argKey.toLowerCase(), argDefault);
    }

    /**
     * Get a value from the configuration replacing variables
     * @param argKey The configuration key
     * @param argDefault The default value
     * @return The value with replaceable parameter values expanded
     */
    @Override
    public String getValueReplaceVariables(String argKey, String argDefault)
    {
        // The default is expanded too. Variables resolve against this same configuration map.
        return StringUtils.replaceVariables(getValue(argKey, argDefault), _configMap);
    }

    /**
     * Get a configuration value as a boolean. The value is parsed with Boolean.parseBoolean;
     * the default value is used if there is no entry in the configuration map.
     * @param argKey The configuration key
     * @param argDefault The default value of the property -- true or false
     * @return True or False
     */
    @Override
    public boolean getFlag(String argKey, boolean argDefault)
    {
        String value = getValue(argKey, null);
        // Only "true", in any letter case, yields true. A value such as "yes" or "1" yields false,
        // not the default.
        return value == null ? argDefault : Boolean.parseBoolean(value);
    }

    /**
     * Set the associated configuration map.
     * @param argProperties The properties. Keys and values are trimmed, keys are lower-cased.
     */
    public final void setConfigMap(Properties argProperties)
    {
        // A fresh map is built and swapped in, which drops values stored earlier by
        // computeIfAbsent. Null properties leave an empty map.
        Map<String, String> map = new HashMap<>();
        if (argProperties != null)
        {
            // Example: the key "DtvBeepDisabled " is stored as "dtvbeepdisabled".
            argProperties.forEach((key, value) -> map.put(key.toString().trim().toLowerCase(),
                    value.toString().trim()));
        }
        _configMap = map;      
    }

    /**
     * This class is to help map the information in properties like
     * hardwareServices.navigation=family:usages:implementation
     * The part on the left-side is the device name "hardwareServices.navigation"
     * The first part of the value is the hardware family name, the second part the usages
     * and the third part the hardware-specific implementation (optional).
     */
    protected static class HardwareType
    {
        private final String _family;
        private final Collection<String> _usages;
        private boolean _enabled;
        private final String _implementation;

        public HardwareType(String argFamily, Collection<String> argUsages, boolean argEnabled,
                String argImplementation)
        {
            _family = argFamily;
            // The usages are copied, so later changes to the caller's collection do not reach this
            // object.
            _usages = new ArrayList<>(argUsages);
            _enabled = argEnabled;
            _implementation = argImplementation;
        }

        public boolean getEnabled()
        {
            return _enabled;
        }

        public String getFamily()
        {
            return _family;
        }

        public String getImplementation()
        {
            return _implementation;
        }

        public Collection<String> getUsages()
        {
            return _usages;
        }

        public void setEnabled(boolean argEnabled)
        {
            _enabled = argEnabled;
        }
    }
}
