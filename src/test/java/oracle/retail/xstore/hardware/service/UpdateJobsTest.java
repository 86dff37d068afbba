/*
 * Checks that the service downloads an offered update into prestart_updates and unpacks an offered
 * JRE archive into jre_updates, after which its process ends. Both files are written before the
 * service starts, and the tests run in order against one process. The first test only waits and
 * compares files; the second waits for the process to exit.
 */
package oracle.retail.xstore.hardware.service;

import static oracle.retail.xstore.hardware.service.StandInRun.command;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The update and JRE update offered by the mobile server stand-in, with the service running as its
 * own process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateJobsTest {
    private static final File UPDATE = new File("offered-update.jar").getAbsoluteFile();
    private static final File JRE = new File("offered-jre.zip").getAbsoluteFile();
    private static StandInRun _run;

    @BeforeAll
    static void start() throws Exception {
        // The nano time makes the content differ from run to run, so a file left over from an
        // earlier run fails the byte comparison.
        Files.writeString(UPDATE.toPath(), "update " + System.nanoTime());
        // A two-entry zip, release and bin/java, each holding "jre " plus its own name, so every
        // unpacked file can be checked by its text.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(JRE.toPath()))) {
            for (String entry : new String[] {"release", "bin/java"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(("jre " + entry).getBytes(StandardCharsets.UTF_8));
            }
        }
        _run = new StandInRun("e2e-update", UPDATE, JRE);
    }

    @AfterAll
    static void stop() throws Exception {
        _run.close();
    }

    @Test
    @Order(1)
    void offeredUpdateIsDownloadedIntoPrestartUpdates() throws Exception {
        // The update file is compared only once CheckJreUpdate has been seen.
        _run.await(command("CheckJreUpdate"));

        assertArrayEquals(Files.readAllBytes(UPDATE.toPath()),
                Files.readAllBytes(new File(_run._dir, "prestart_updates/" + UPDATE.getName()).toPath()));
    }

    @Test
    @Order(2)
    void offeredJreIsUnpackedAndTheServiceRestarts() throws Exception {
        // waitFor returns false if the process is still running after 90 seconds, which fails the
        // test; the JRE files are read only after the process has exited.
        assertTrue(_run._service.waitFor(90, TimeUnit.SECONDS), "the restart ends the service's JVM");

        assertEquals("jre release", Files.readString(new File(_run._dir, "jre_updates/release").toPath()));
        assertEquals("jre bin/java", Files.readString(new File(_run._dir, "jre_updates/bin/java").toPath()));
    }
}
