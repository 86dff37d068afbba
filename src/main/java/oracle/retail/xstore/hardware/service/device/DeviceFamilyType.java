/*
 * Keeps a registry of device family types read from the family-types properties resource. Each key
 * is a family name, and each value lists a default class, a JavaPOS flag, a category and an extra
 * parameter, separated by commas. The static typeOf, valueOf and values methods all go through a
 * nested holder whose constructor does the parsing, so the resource is read when one of them first
 * touches the holder. Lookups of unknown names throw IllegalArgumentException.
 */
package oracle.retail.xstore.hardware.service.device;

import dtv.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import oracle.retail.xstore.hardware.service.HardwareService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceFamilyType
{
    private static final Logger LOG = LogManager.getLogger();

    private final String _name;
    private final String _category;
    private final boolean _isJposDevice;
    private final String _defaultClass;
    private final String _extraParameter;

    /**
     * Maps a category to the family name registered for it, for example a category found in the
     * resource to the key of the line that declared it.
     */
    public static String typeOf(String argCategory)
    {
        return DeviceFamilyTypes.INSTANCE.typeOf(argCategory);
    }

    public static DeviceFamilyType valueOf(String argFamilyName)
    {
        return DeviceFamilyTypes.INSTANCE.valueOf(argFamilyName);
    }

    public static DeviceFamilyType[] values()
    {
        return DeviceFamilyTypes.INSTANCE.values();
    }

    /**
     * Private, so instances are created only while the holder parses the resource.
     */
    private DeviceFamilyType(String argName,
                             String argCategory,
                             boolean argIsJposDevice,
                             String argDefaultClass,
                             String argExtraParameter)
    {
        _name = argName;
        _category = argCategory;
        _isJposDevice = argIsJposDevice;
        _defaultClass = argDefaultClass;
        _extraParameter = argExtraParameter;
    }

    public String getName()
    {
        return _name;
    }

    public String getCategory()
    {
        return _category;
    }

    public String getDefaultClass()
    {
        return _defaultClass;
    }

    public String getExtraParameter()
    {
        return _extraParameter;
    }

    public boolean isJposDevice()
    {
        return _isJposDevice;
    }

    private static class DeviceFamilyTypes
    {
        private static final DeviceFamilyTypes INSTANCE = new DeviceFamilyTypes();

        /**
         * Family name to type; when a key is read twice, the later entry replaces the earlier one.
         */
        private Map<String, DeviceFamilyType> _typeMap = new HashMap<>();
        /**
         * Category to family name. When two families share a category, the one read later wins,
         * and families whose class is java.lang.Object are never entered here.
         */
        private Map<String, String> _categoryMap = new HashMap<>();

        private DeviceFamilyTypes()
        {
            // load the HwsFamilyTypes properties
            ResourceUtils.getProperties(HardwareService.FAMILY_TYPES_PROPERTIES).entrySet().stream().forEach(e ->
            {
                try
                {
                    String value = e.getValue().toString().trim();
                    // A limit of 4 keeps any commas after the third inside the extra parameter.
                    // For example, "a.B,true,Scan,x,y" gives class "a.B", flag "true", category
                    // "Scan" and extra "x,y". Missing trailing fields become null, and a null flag
                    // parses as false.
                    String[] parameters = value.split(",", 4);
                    String clazz = parameters.length > 0 ? parameters[0] : null;
                    String jpos = parameters.length > 1 ? parameters[1] : null;
                    String category = parameters.length > 2 ? parameters[2] : null;
                    String extra = parameters.length > 3 ? parameters[3] : null;
                    String key = e.getKey().toString().trim();
                    DeviceFamilyType type = new DeviceFamilyType(key, category, Boolean.parseBoolean(jpos), clazz, extra);
                    DeviceFamilyType prev = _typeMap.put(key, type);
                    // register category -> familyName, but only if a real class is configured
                    if (!Object.class.getName().equals(clazz))
                    {
                        _categoryMap.put(category, key);
                    }
                    // The warning comes after the put, so the new definition has already replaced
                    // the old one.
                    if (prev != null)
                    {
                        LOG.warn("Duplicate device family type configuration for family '{}'", prev.getName());
                    }
                }
                catch (Exception ex)
                {
                    // A line that fails to parse is logged and skipped, and the remaining lines
                    // still load.
                    LOG.fatal("Caught exception parsing familytype config line '" + e + "':", ex);
                }
            });
        }

        private String typeOf(String argCategory)
        {
            String type = _categoryMap.get(argCategory);
            if (type == null)
            {
                throw new IllegalArgumentException("Unknown category named '" + argCategory + "'");
            }
            return type;
        }

        private DeviceFamilyType valueOf(String argFamilyName)
        {
            DeviceFamilyType type = _typeMap.get(argFamilyName);
            if (type == null)
            {
                throw new IllegalArgumentException("Unknown family type named '" + argFamilyName + "'");
            }
            return type;
        }

        private DeviceFamilyType[] values()
        {
            // Builds a new array on each call, in HashMap order, so the order of families is
            // unspecified.
            return _typeMap.values().toArray(new DeviceFamilyType[0]);
        }
    }
}
