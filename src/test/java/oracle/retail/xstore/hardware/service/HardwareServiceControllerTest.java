/*
 * Tests the CONTROL commands of HardwareServiceController: listing shipped, registered and open
 * devices, starting and stopping them, saving and deleting the device override file, and the error
 * text returned for bad requests. Requests go through RecordingConnection, and a fresh controller
 * is built before each test. After each test all devices are stopped and the override file is
 * deleted, so no test sees another's state. DeviceRegistry is also used directly to check that
 * reopening a device replaces it in its category.
 */
package oracle.retail.xstore.hardware.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;
import oracle.retail.xstore.hardware.service.device.DeviceFamilyType;
import oracle.retail.xstore.hardware.service.device.IDevice;
import oracle.retail.xstore.hardware.service.registry.DeviceRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HardwareServiceControllerTest {
    private final RecordingConnection _connection = new RecordingConnection();
    private HardwareServiceController _controller;

    /** jpos.xml entries that HwsDevices does not list: a second scanner, and one whose service cannot be made. */
    @BeforeAll
    static void addJposEntries() {
        HardwareService.loadSystemProperties();
        // Both entries copy the Scanner entry and change its logical name; BrokenScanner also gets
        // JavaPOS version 0.9, which the error test below expects to make startup fail.
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        for (String name : new String[] {"BackupScanner", "BrokenScanner"}) {
            JposEntry entry = ((SimpleEntry) registry.getJposEntry("Scanner")).copy();
            entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, name);
            if (name.startsWith("Broken")) {
                entry.modifyPropertyValue(JposEntry.JPOS_VERSION_PROP_NAME, "0.9");
            }
            registry.addJposEntry(entry);
        }
    }

    @BeforeEach
    void start() {
        _controller = new HardwareServiceController(new PropertyFileConfig(), _connection);
    }

    @AfterEach
    void stop() throws Exception {
        _controller.stopAllDevices();
        Files.deleteIfExists(Paths.get("config", "override", "HwsDevices.properties"));
    }

    static void assertSuccess(Message argReply) {
        // The message supplier builds the reply's text only when the assertion fails.
        assertEquals("Success", argReply.getResult(), argReply::toString);
    }

    private Message control(String argCommand, String... argNameValues) throws InterruptedException {
        return _connection.request("CONTROL", argCommand, argNameValues);
    }

    private Set<String> devices(String argCommand) throws InterruptedException {
        // A reply with no devices splits into one empty string, so an empty list appears as
        // Set.of("").
        return new HashSet<>(Arrays.asList(control(argCommand).getString("Devices").split(";")));
    }

    @Test
    void listAvailableAnswersTheShippedDevices() throws Exception {
        List<String> devices = Arrays.asList(control("ListAvailable").getString("Devices").split(";"));

        // Each entry has the form name:FAMILY:usages:enabled: with a trailing colon, as the
        // POSPrinter entry shows; nine entries are expected.
        assertEquals(9, devices.size());
        assertTrue(devices.contains("POSPrinter:POSPRINTER:receipt,slip:true:"));
    }

    @Test
    void listRegistryAndListOpen() throws Exception {
        // ListRegistry pairs each logical name with its JavaPOS category, so the added copy
        // appears as BackupScanner:Scanner.
        assertTrue(devices("ListRegistry").containsAll(Arrays.asList("MICR:MICR", "BackupScanner:Scanner")));
        assertSuccess(control("Start", "Device", "Scale"));

        assertEquals(Set.of("Scale:SCALE"), devices("ListOpen"));
    }

    @Test
    void devicesAreStartedAndStopped() throws Exception {
        assertSuccess(control("Start", "Device", "LineDisplay"));
        // StartJPOS opens BackupScanner from its JavaPOS entry, and ListOpen then reports it with
        // the family SCANNER, just as Start does for LineDisplay.
        assertSuccess(control("StartJPOS", "Device", "BackupScanner"));
        assertEquals(Set.of("LineDisplay:LINEDISPLAY", "BackupScanner:SCANNER"), devices("ListOpen"));

        assertSuccess(control("Stop", "Device", "LineDisplay"));
        assertEquals(Set.of("BackupScanner:SCANNER"), devices("ListOpen"));
        // Close stops every device still open.
        assertSuccess(control("Close"));
        assertEquals(Set.of(""), devices("ListOpen"));
    }

    @Test
    void aDeviceOpenedAgainReplacesTheOldOneInItsCategory() throws Exception {
        DeviceRegistry registry = new DeviceRegistry(new PropertyFileConfig());
        IDevice first = registry.openDevice("LineDisplay", DeviceFamilyType.valueOf("LINEDISPLAY"), _connection);
        IDevice second = registry.openDevice("LineDisplay", DeviceFamilyType.valueOf("LINEDISPLAY"), _connection);
        try {
            assertEquals(List.of(second), registry.getDevicesForCategory(second.getCategory()));
        } finally {
            first.close();
            second.close();
        }
    }

    @Test
    void overrideIsSavedReadAndDeleted() throws Exception {
        Path override = Paths.get("config", "override", "HwsDevices.properties");
        assertSuccess(control("DisableDevice", "Device", "Scale"));
        assertSuccess(control("DisableDevice", "Device", "POSPrinter"));
        assertSuccess(control("EnableDevice", "Device", "POSPrinter"));
        assertTrue(devices("ListAvailable").contains("Scale:SCALE:weigh:false:"));
        assertSuccess(control("SaveOverride"));

        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(override)) {
            saved.load(in);
        }
        // Only Scale.Enabled is written, so POSPrinter, disabled and then enabled again, leaves no
        // entry in the file.
        assertEquals(Set.of("Scale.Enabled"), saved.stringPropertyNames());
        // A new config built after the save reads the file and sees Scale disabled.
        assertFalse(new PropertyFileConfig().isDeviceEnabled("Scale"));

        // DeleteOverride answers "true" when it removed the file, and "false" when there was none,
        // as on the second call.
        assertEquals("true", control("DeleteOverride").getData());
        assertFalse(Files.exists(override));
        assertTrue(devices("ListAvailable").contains("Scale:SCALE:weigh:true:"));
        assertEquals("false", control("DeleteOverride").getData());
    }

    @Test
    void mistakesAreAnsweredWithErrors() throws Exception {
        assertEquals("unknown command", control("Reboot").getData());
        assertTrue(control("Start").getData().startsWith("Device name missing in start request"));
        assertTrue(control("Stop").getData().startsWith("device name missing in stop request"));
        // A name with no configured family reaches the family lookup as null, which gives this
        // text.
        assertEquals("Unknown family type named 'null'", control("Start", "Device", "Nope").getData());
        assertEquals("no active device named 'Scale' found", control("Stop", "Device", "Scale").getData());
        // Startup of the copied entry with version 0.9 fails, and the ListOpen check below shows
        // nothing is left open.
        assertEquals("Device startup failed.", control("StartJPOS", "Device", "BrokenScanner").getData());
        assertEquals(Set.of(""), devices("ListOpen"));

        // The connection routes incoming messages by subject, so a message with subject Scanner
        // would not reach the controller's CONTROL handling; it is passed to handleMessage
        // directly instead.
        Message wrongSubject = MessageBuilder.createMessage("Scanner", "ListOpen", "Id", "w1");
        _controller.handleMessage(wrongSubject);
        assertEquals("wrong subject", _connection.await(m -> "w1".equals(m.getRequestId())).getData());
    }
}
