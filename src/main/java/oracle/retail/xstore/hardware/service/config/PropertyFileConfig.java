package oracle.retail.xstore.hardware.service.config;

import dtv.util.ResourceUtils;
import dtv.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.retail.xstore.hardware.service.HardwareService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a view of both HwsDevices and HwsConfig resource/properties files.
 * The legal keys for this configuration are described below.
 * <br>
 * <br> Device implementation keys (HwsDevices):
 * <br> {DeviceName}=hardwareFamily:usages:implementation
 * <br> where usages is a comma-separated list; usages and implementation are optional.
 * <br> {DeviceName}.enabled=false disables a device.
 * <br><br>
 * <br> Configuration keys (HwsConfig):
 * <br> {ConfigurationKey}=Value
 */
public class PropertyFileConfig
        extends AbstractConfig
{

    private static final Logger LOG = LogManager.getLogger(PropertyFileConfig.class);

    private final Map<String, HardwareType> _deviceMap;
    /**
     * Families registered at runtime. getDeviceFamily consults them only for keys that HwsDevices
     * does not define.
     */
    private Map<String, String> _registryDeviceMap = new HashMap<>();
    private final List<String> _deviceKeyList;

    /**
     * Loads the device lists and sets the configuration map.
     */
    public PropertyFileConfig()
    {
        Map<String, HardwareType> deviceMap = new HashMap<>();
        List<String> deviceKeyList = new LinkedList<>();
        
        Properties deviceConfigs = ResourceUtils.getProperties(HardwareService.DEVICE_PROPERTIES);
        LOG.debug("Device configurations {}", deviceConfigs);
        
        // Find any disabled devices.
        // A disabled device will have an entry in HwsDevices like:
        //   hardwareServices.xxxx.enabled=false
        
        Set<String> disabledDevices = new TreeSet<>();
        Set<String> excessProps = new HashSet<>();  
        for (String key : deviceConfigs.stringPropertyNames())
        {
            // Look for "enabled" entries.
            if (key.toLowerCase().endsWith(".enabled"))
            {
                String value = deviceConfigs.getProperty(key);
                if ("false".equals(value))
                {
                    disabledDevices.add(key.substring(0, key.length() - ".enabled".length()));
                }
                excessProps.add(key);
            }
        }
        LOG.debug("Disabled devices {}", disabledDevices);
        // Get rid of the "enabled" properties.
        excessProps.forEach(k -> deviceConfigs.remove(k));
        LOG.debug("Enabled devices {}", deviceConfigs.keySet());  
    
        // Populate the list of devices.               
        deviceConfigs.entrySet().stream().map(e -> new DeviceParams(e.getKey().toString().trim(),
                e.getValue().toString().trim())).forEach(p -> {
            boolean enabled = !disabledDevices.contains(p.key);
            deviceMap.put(p.key, new HardwareType(p.hwFamily, p.usages, enabled, p.impl));
            deviceKeyList.add(p.key);
        });
        _deviceMap = deviceMap;
        _deviceKeyList = deviceKeyList;
        // HwsConfig passes through setConfigMap, so its keys become lower-case.
        setConfigMap(ResourceUtils.getProperties(HardwareService.CONFIG_PROPERTIES));       
    }

    /**
     * Adds a fully qualified device to a hardware family.
     * @param argDeviceKey The fully qualified device name.
     * @param argFamilyName The name of the hardware family (i.e POSTrend)
     */
    @Override
    public void addDeviceFamily(String argDeviceKey, String argFamilyName)
    {
        // A null or empty key or family is ignored without any error.
        if(!StringUtils.isEmpty(argDeviceKey) &&
           !StringUtils.isEmpty(argFamilyName))
        {
           _registryDeviceMap.put(argDeviceKey, argFamilyName);
        }          
    }

    /**
     * Get the name of the family for this device key.
     * @param argDeviceKey The device key
     * @return The family name
     */
    @Override
    public String getDeviceFamily(String argDeviceKey)
    {
        HardwareType type = _deviceMap.get(argDeviceKey);
        return (type == null) ?
                _registryDeviceMap.get(argDeviceKey) : type.getFamily();
    }

    /**
     * Return the name of the implementation of the device, when specified, otherwise return null.
     * @param argDeviceKey The fully-qualified device name.
     * @return The implementation of the device, i.e. "RemoteMICROS", "HardPOS", or null.
     */
    @Override
    public String getDeviceImplementation(String argDeviceKey)
    {
        HardwareType type = _deviceMap.get(argDeviceKey);
        return (type == null) ? null : type.getImplementation();
    }

    @Override
    public List<String> getDeviceKeys()
    {
        // This returns the internal list itself, not a copy.
        return _deviceKeyList;
    }

    @Override
    public String getDeviceName(String argDeviceKey)
    {
        return _deviceMap.containsKey(argDeviceKey) || _registryDeviceMap.containsKey(argDeviceKey) ? argDeviceKey : null;
    }

    @Override
    public Collection<String> getDeviceUsages(String argDeviceKey)
    {
        HardwareType type = _deviceMap.get(argDeviceKey);
        return type == null ? null : type.getUsages();
    }

    /**
     * Returns the enabled/disabled state of this device.
     * @param argDeviceKey The fully qualified device name.
     * @return "true" if the device is enabled, otherwise "false"
     */
    @Override
    public boolean isDeviceEnabled(String argDeviceKey)
    {
        HardwareType type = _deviceMap.get(argDeviceKey);
        return type != null && type.getEnabled();
    }

    @Override
    public boolean isUsingJava(String argDeviceKey)
    {
        // This is true for every device listed in HwsDevices, including disabled ones.
        return _deviceMap.containsKey(argDeviceKey);
    }

    @Override
    public void setDeviceEnabled(String argDeviceKey, boolean argEnabled)
    {
        HardwareType deviceConfig = _deviceMap.get(argDeviceKey);
        // The key must be listed in HwsDevices. An unknown key gives a NullPointerException.
        deviceConfig.setEnabled(argEnabled);
    }
    
    private static class DeviceParams
    {
        final String key;
        final String hwFamily;
        final Collection<String> usages;
        final String impl;
        
        DeviceParams(String argKey, String value)
        {
            key = argKey;
            // The limit of 3 lets the implementation contain colons. Example: "MICROS:drawer,
            // printer:A:B" gives family MICROS, usages [drawer, printer] and implementation "A:B".
            // "MICROS" alone gives no usages and a null implementation. "MICROS::" gives usages
            // [""] and an empty implementation.
            String[] parameters = value.split(":", 3);
            hwFamily = parameters[0].trim();
            usages = (parameters.length > 1) ? 
                    Arrays.stream(parameters[1].split(",")).map(x -> x.trim())
                            .collect(Collectors.toList())
                  : Collections.emptyList();
            impl = (parameters.length > 2) ? parameters[2].trim() : null;          
        }      
    }
}
