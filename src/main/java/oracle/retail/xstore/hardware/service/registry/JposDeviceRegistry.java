package oracle.retail.xstore.hardware.service.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import oracle.retail.xstore.hardware.service.deviceconfig.JposDeviceInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The registry of all jpos devices found in jpos.xml.
 */
public class JposDeviceRegistry {

    /** Logger. */
    private static final Logger LOG = LogManager.getLogger(JposDeviceRegistry.class);

    /**
     * Map of configs by device name (which is the key here)
     */
    private Hashtable<String, JposDeviceInfo> _devicesByName =
        new Hashtable<String, JposDeviceInfo>();

    /**
     * Map of config collections by category
     */
    private Hashtable<String, List<JposDeviceInfo>> _devicesByCategory =
        new Hashtable<String, List<JposDeviceInfo>>();

    /**
     * Ctor.
     */
    public JposDeviceRegistry() {

        // The JPOS entries are read once, here. Later changes to the JPOS configuration are not
        // seen by this instance.
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        @SuppressWarnings("unchecked")
        Enumeration<JposEntry> entries = (Enumeration<JposEntry>) registry.getEntries();

        while (entries.hasMoreElements()) {
            JposDeviceInfo di = new JposDeviceInfo(entries.nextElement());

            // Hashtable rejects null keys, so an entry without a device name or category name
            // makes this constructor throw. With duplicate names the later entry wins here, but
            // both stay in the category list.
            _devicesByName.put(di.deviceName(), di);

            // Handle category collection...
            List<JposDeviceInfo> devices = _devicesByCategory.get(di.categoryName());

            if (devices == null) {
                devices = new LinkedList<>();
                _devicesByCategory.put(di.categoryName(), devices);
            }

            // Category lists keep the order the entries were enumerated in, and getFirstDevice's
            // fallback takes the head of that list.
            devices.add(di);
        }

    }

    /**
     * Returns the number of devices in the registry.
     *
     * @return Number of devices in the registry.
     */
    public int deviceCount() {
        return _devicesByName.size();
    }

    /**
     * Returns the device entry for the specified name.
     *
     * @param argDeviceName The device name
     */
    public JposDeviceInfo getDeviceByName(String argDeviceName) {
        // A null name throws, because Hashtable rejects null keys.
        return _devicesByName.get(argDeviceName);
    }

    /**
     * Returns the device name for the specified device entry key.
     *
     * @param argDeviceKey The device entry key
     */
    public String getDeviceName(String argDeviceKey) {
        // This only checks existence. It returns the key itself if it is registered.
        return _devicesByName.containsKey(argDeviceKey) ? argDeviceKey : null;
    }

    /**
     * Gets all devices in the registry.
     *
     * @return Collection of all devices.
     */
    public Collection<JposDeviceInfo> getDevices() {
        // This is a read-only view of the live map values, not a copy.
        return Collections.unmodifiableCollection(_devicesByName.values());
    }

    /**
     * Returns all devices for the specified category.
     *
     * @param argCategory The device category
     * @return List of all devices for the specified category.
     */
    public List<JposDeviceInfo> getDevicesByCategory(String argCategory) {
        List<JposDeviceInfo> devices = _devicesByCategory.get(argCategory);

        // A known category returns the internal list itself, not a copy. An unknown one returns a
        // fresh empty list each time.
        return devices == null ? new LinkedList<JposDeviceInfo>() : devices;
    }

    /**
     * Returns the device with the specified name.
     *
     * @param argCategory The device category.
     * @param argName The device name.
     * @return The device with the specified name.  If no such device
     *   exists, the first device of the category will be used, if available.
     *   If no device exists for the category, <code>null</code> is returned.
     */
    public JposDeviceInfo getFirstDevice(String argCategory, String argName) {

        // An exact name match takes priority over the category fallback.
        JposDeviceInfo di = getDeviceByName(argName);

        if (di != null) {
            LOG.info(() -> "Device " + argName + " found (Category: "
                + argCategory + ")");
            return di;
        }

        LOG.warn(() -> "Device " + argName + " not found (Category: "
            + argCategory + "), search for others");

        List<JposDeviceInfo> devices = getDevicesByCategory(argCategory);

        if (!devices.isEmpty()) {
            // The returned entry may carry a different name than the one asked for.
            di = devices.get(0);
            LOG.info("Category {}: found device {}", argCategory, di.deviceName());
            return di;
        }

        LOG.warn(() -> "Category " + argCategory + ": no device");

        return null;
    }

    /**
     * Returns information about devices in the registry, optionally including all jpos.xml device
     * properties.
     *
     * @param allprops <code>true</code> if all properties should be returned, <code>false</code> otherwise
     * @return info.
     */
    public String getInfo(boolean allprops) {
      // Example for two entries: "Number of jpos.xml entries available: 2\nDevices:\n" + info1 +
      // "\n" + info2 + "\n". Entry order follows Hashtable iteration, not jpos.xml order.
      return _devicesByName.values().stream()
         .map(di -> di.getInfo(allprops))
         .collect(Collectors.joining("\n",
             "Number of jpos.xml entries available: " + deviceCount()
             + "\nDevices:\n", "\n"));
    }
}
