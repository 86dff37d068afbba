/*
 * Checks that ConfigFileMonitor calls connect on its WebSocketConnection for the settings file
 * present at construction and again when the file changes, but not when the file is rewritten
 * unchanged. The test writes appdata/mobileappdata.properties, builds the monitor with a
 * connection that only records each ThinClientInfo, and rewrites the file twice. It then polls
 * until two connects arrive and compares their workstation ids.
 */
package oracle.retail.xstore.hardware.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dtv.util.thinclient.ThinClientInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;
import oracle.retail.xstore.hardware.service.connection.WebSocketConnection;

import org.junit.jupiter.api.Test;

class ConfigFileMonitorTest {
    private static final Path SETTINGS = Paths.get("appdata", "mobileappdata.properties");

    /**
     * The thread that calls connect adds to this list while the test thread polls its size and
     * streams it, so a copy-on-write list keeps both free of concurrent-modification errors.
     */
    private final List<ThinClientInfo> _connects = new CopyOnWriteArrayList<>();

    private static void write(String argWorkstationId) throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        Path file = Files.createTempFile(SETTINGS.getParent(), "settings", ".tmp");
        Files.write(file, List.of("serverUrl=http://127.0.0.1:1", "installToken=t", "retailLocationId=101",
                "workstationId=" + argWorkstationId));
        // Every write stamps the same modification time, so the second write of "1" matches the
        // first in both content and timestamp.
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_700_000_000_000L));
        // The content goes to a temporary file first and is then moved over the settings file in
        // one atomic step, so the monitor never sees a half-written file.
        Files.move(file, SETTINGS, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Test
    void connectsAtStartAndOnChangesButNotForTheSameFileAgain() throws Exception {
        write("1");
        new ConfigFileMonitor(new WebSocketConnection() {
            @Override
            public void connect(ThinClientInfo argThinClientInfo) {
                _connects.add(argThinClientInfo);
            }
        }, new PropertyFileConfig());
        write("1");
        write("2");

        // Polls every 20 ms for at most ten seconds; the expected ["1", "2"] means the repeated
        // "1" must add no connect of its own.
        for (long end = System.currentTimeMillis() + 10000; _connects.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(List.of("1", "2"), _connects.stream().map(ThinClientInfo::getWorkstationId).toList());
    }
}
