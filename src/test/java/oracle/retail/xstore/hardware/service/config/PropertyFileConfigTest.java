/*
 * Writes override property files under config/override, builds a PropertyFileConfig, and checks
 * how it reads device entries and configuration keys from them. Both files are deleted after each
 * test.
 */
package oracle.retail.xstore.hardware.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import oracle.retail.xstore.hardware.service.HardwareService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PropertyFileConfigTest {
    private static final Path OVERRIDE = Paths.get("config", "override", "HwsDevices.properties");

    @BeforeAll
    static void loadSystemProperties() {
        HardwareService.loadSystemProperties();
    }

    @AfterEach
    void deleteOverride() throws Exception {
        Files.deleteIfExists(OVERRIDE);
        Files.deleteIfExists(OVERRIDE.resolveSibling("HwsConfig.properties"));
    }

    @Test
    void deviceEntriesAreParsedAndDisabled() throws Exception {
        Files.createDirectories(OVERRIDE.getParent());
        // A device value has the form family:usages:implementation. Usages are split on commas and
        // trimmed, and everything after the second colon stays one value, so "MICROS: drawer ,
        // printer :A:B" gives MICROS, [drawer, printer] and "A:B".
        Files.write(OVERRIDE, Arrays.asList("Extra=MICROS: drawer , printer :A:B", "Extra.Enabled=false",
                "Plain=MICROS", "Scanner.enabled=true"));

        PropertyFileConfig config = new PropertyFileConfig();

        assertEquals("MICROS", config.getDeviceFamily("Extra"));
        assertEquals(Arrays.asList("drawer", "printer"), config.getDeviceUsages("Extra"));
        assertEquals("A:B", config.getDeviceImplementation("Extra"));
        assertFalse(config.isDeviceEnabled("Extra"));
        // A value with only a family gives no usages and a null implementation, and the device
        // counts as enabled.
        assertEquals(Collections.emptyList(), config.getDeviceUsages("Plain"));
        assertNull(config.getDeviceImplementation("Plain"));
        assertTrue(config.isDeviceEnabled("Plain"));
        // Scanner.enabled in lower case is not taken as a device key and does not disable Scanner,
        // while a name with no entry at all counts as disabled.
        assertTrue(config.isDeviceEnabled("Scanner"));
        assertFalse(config.getDeviceKeys().contains("Scanner.enabled"));
        assertFalse(config.isDeviceEnabled("Unknown"));
    }

    @Test
    void configurationKeysAreFoundInAnyCase() throws Exception {
        Files.createDirectories(OVERRIDE.getParent());
        Files.write(OVERRIDE.resolveSibling("HwsConfig.properties"), Arrays.asList("DtvBeepDisabled = true"));

        PropertyFileConfig config = new PropertyFileConfig();

        // The key matches despite its different case, and the properties format drops the spaces
        // around the equals sign.
        assertTrue(config.getFlag("dtvBeepDisabled", false));
        // appx.appid is not in the written file but still has a value, so lookups reach beyond the
        // override file.
        assertEquals("standin.mobileapp", config.getValue("appx.appid", null));
    }
}
