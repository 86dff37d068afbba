/*
 * Starts the hardware service as a separate process in its own folder, talking to a MobileServer
 * run by the test, and lets tests wait for the messages the service sends. The constructor empties
 * the folder, starts the server, writes the settings file into the folder, then launches the
 * process. close ends the process before it stops the server. Callers pass null for the update and
 * JRE files when none is offered.
 */
package oracle.retail.xstore.hardware.service;

import static org.junit.jupiter.api.Assertions.fail;

import dtv.hardware.jposservice.protocol.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import standin.MobileServer;

/**
 * The service started as a process the way the README does, in a folder of its own, against the
 * mobile server stand-in.
 */
final class StandInRun implements AutoCloseable {
    final MobileServer _server;
    final File _dir;
    final Process _service;

    StandInRun(String argName, File argUpdate, File argJreUpdate, String... argJvmArgs) throws Exception {
        _dir = new File(argName).getAbsoluteFile();
        if (_dir.exists()) {
            try (Stream<Path> files = Files.walk(_dir.toPath())) {
                // Deleting in reverse path order removes files before the folders that hold them,
                // since a folder must be empty to delete; File.delete only returns false, so any
                // failure is ignored.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        _server = new MobileServer(0, argUpdate, argJreUpdate);
        _server.start();
        _server.writeSettingsFile(_dir);
        _service = MobileServer.startService(_dir, List.of(argJvmArgs));
    }

    /** Waits up to 30 seconds for a message from the service that matches. */
    Message await(Predicate<Message> argMatch) throws Exception {
        // Scans everything received so far every 50 ms for at most 30 seconds, so a matching
        // message from earlier in the run satisfies the wait at once.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Message message : _server.getReceived()) {
                if (argMatch.test(message)) {
                    return message;
                }
            }
        }
        // On timeout the test fails with the service's log from its folder in the message.
        return fail("no matching message; service log:\n" + Files.readString(new File(_dir, "service.log").toPath()));
    }

    static Predicate<Message> command(String argCommand) {
        return m -> argCommand.equals(m.getCommand());
    }

    @Override
    public void close() throws Exception {
        _service.destroy();
        // Waits for the process to end before the server is stopped.
        _service.waitFor();
        _server.stop();
    }
}
