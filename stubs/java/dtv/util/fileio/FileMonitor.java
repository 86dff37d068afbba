// Stand-in for the framework's FileMonitor (the framework is not available): a thread watches the
// file's folder with a WatchService (creating the folder if it is missing) and calls back with the
// file and the kind of each event on that file that is of the kinds asked for.
package dtv.util.fileio;

import dtv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileMonitor {
    private static final Logger LOG = LogManager.getLogger(FileMonitor.class);

    private final Thread _thread;

    /**
     * @param argFile the file to watch
     * @param argCallback called with the file and the event kind
     * @param argDaemon whether the watching thread is a daemon thread
     * @param argKinds the event kinds reported
     */
    public FileMonitor(File argFile, BiConsumer<File, WatchEvent.Kind<?>> argCallback, boolean argDaemon,
            WatchEvent.Kind<?>[] argKinds) {
        File folder = argFile.getAbsoluteFile().getParentFile();
        FileUtils.buildDirectoryAsNeeded(folder);
        WatchService watcher;
        try {
            watcher = folder.toPath().getFileSystem().newWatchService();
            folder.toPath().register(watcher, argKinds);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        _thread = new Thread(() -> watch(watcher, argFile, argCallback), "FileMonitor-" + argFile.getName());
        _thread.setDaemon(argDaemon);
        _thread.start();
    }

    public Thread getThread() {
        return _thread;
    }

    private static void watch(WatchService argWatcher, File argFile, BiConsumer<File, WatchEvent.Kind<?>> argCallback) {
        try (WatchService watcher = argWatcher) {
            while (true) {
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (argFile.getName().equals(String.valueOf((Path) event.context()))) {
                        argCallback.accept(argFile, event.kind());
                    }
                }
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException ex) {
            LOG.info("Stopped watching '{}'.", argFile);
        } catch (IOException ex) {
            LOG.error("Watching '{}' failed.", argFile, ex);
        }
    }
}
