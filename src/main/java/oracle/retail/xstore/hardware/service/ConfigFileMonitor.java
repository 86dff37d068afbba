/*
 * Watches a properties file in a packaged app's local data folder and hands its parsed contents to
 * the WebSocket connection whenever the file appears or changes. The constructor resolves the app
 * id, either from configuration or by finding exactly one registry subkey whose name starts with
 * the component prefix plus an underscore. It then builds the watched path from configured or
 * default folder and file names. It loads the file once at startup and then registers a
 * FileMonitor for create and modify events that calls the same loader. Loads are serialized by a
 * lock around the last loaded ThinClientInfo, and connect is called only when the new info differs
 * from the previous one.
 */
package oracle.retail.xstore.hardware.service;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinReg.HKEY;

import dtv.util.StringUtils;
import dtv.util.fileio.FileMonitor;
import dtv.util.thinclient.ThinClientInfo;

import java.io.File;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.connection.WebSocketConnection;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

/**
 * Monitors creation and updates of the "mobileappdata.properties" file of the Mobile App and reconnects to this mobile
 * app.
 */
public class ConfigFileMonitor {
    /**
     * Searched in this order when no registry root is configured; the first root in which the
     * registry path exists supplies the subkeys, so a user-level entry wins over machine-level
     * ones.
     */
    private static final List<HKEY> DEFAULT_ROOTS = Arrays.asList(WinReg.HKEY_CURRENT_USER, WinReg.HKEY_LOCAL_MACHINE,
                                                                  WinReg.HKEY_CLASSES_ROOT);

    private static final String HKEY_LOCAL_MACHINE = "HKLM";

    private static final String HKEY_CLASSES_ROOT = "HKCR";

    private static final String HKEY_CURRENT_USER = "HKCU";

    private static final String APPX_REGISTRYROOT = "appx.registryroot";

    private static final String APPX_REGISTRYPATH = "appx.registrypath";

    private static final String APPX_APPDATA = "appx.appdata";

    private static final String APPX_APP_ID = "appx.appid";

    private static final String APPX_APP_ID_PREFIX = "appx.componentprefix";

    private static final String APPX_TRIGGERFILE = "appx.triggerfile";

    private static final String APPX_APP_ID_PREFIX_DEFAULT = "com.oracle.retail.xstore";

    private static final String APPX_REGISTRYPATH_DEFAULT =
            "SOFTWARE\\Classes\\Local Settings\\Software\\Microsoft\\Windows\\CurrentVersion\\AppModel\\Repository\\Families";

    /**
     * Holds two placeholders; the constructor resolves config values first and then any remaining
     * ones against the process environment, which supplies LOCALAPPDATA.
     */
    private static final String APPX_APPDATA_DEFAULT = "${LOCALAPPDATA}\\Packages\\${appx.appid}\\LocalState";

    private static final String APPX_TRIGGERFILE_DEFAULT = "mobileappdata.properties";

    private static final Logger LOG = LogManager.getLogger(ConfigFileMonitor.class);

    private final WebSocketConnection _connection;

    private final IConfig _config;

    private final FileMonitor _configFileMonitor;

    private ThinClientInfo _thinClientInfo;

    private static String getAppIdFromRegistry(HKEY argRegistryRoot,
                                               String argRegistryPath,
                                               String argComponentPrefix) {
        EntryMessage msg = LOG.traceEntry("getAppIdFromRegistry({},{},{})", argRegistryRoot, argRegistryPath,
                                          argComponentPrefix);
        // The underscore makes the match exact on the prefix, e.g. with the default prefix a key
        // "com.oracle.retail.xstore_abc" matches but "com.oracle.retail.xstoreX" does not.
        String prefix = argComponentPrefix + '_';
        Collection<String> candidates;
        try {
            candidates = Arrays.stream(registryGetKeys(argRegistryRoot, argRegistryPath))
                               .filter(x -> x.startsWith(prefix))
                               .collect(Collectors.toCollection(LinkedList::new));
        } catch (Win32Exception ex) {
            // Only Win32 errors other than file-not-found reach here; a path missing in every root
            // yields an empty array instead and fails at the size check below.
            throw LOG.throwing(Level.TRACE,
                               new IllegalStateException("could not identify Mobile App id - is Mobile App installed?",
                                                         ex));
        }
        // Zero and several matches are both rejected; the error log lists every candidate so an
        // ambiguous installation can be resolved by setting appx.appid explicitly.
        if (candidates.size() != 1) {
            LOG.error("Found " + candidates.size() + " possible App Ids of Xstore Mobile App: " +
                      candidates.stream().collect(Collectors.joining(", ")));
            throw LOG.throwing(Level.TRACE, new IllegalStateException(
                    "could not identify Mobile App id - is Mobile App installed?"));
        }
        return LOG.traceExit(msg, candidates.iterator().next());
    }

    /**
     * Matches HKLM, HKCR or HKCU case-insensitively; null or an unknown value returns null, which
     * makes registryGetKeys fall back to all default roots.
     */
    private static HKEY getRegistryRoot(String argRegistryRootId) {
        if (argRegistryRootId != null) {
            switch (argRegistryRootId.toUpperCase()) {
                case HKEY_CLASSES_ROOT:
                    return WinReg.HKEY_CLASSES_ROOT;
                case HKEY_LOCAL_MACHINE:
                    return WinReg.HKEY_LOCAL_MACHINE;
                case HKEY_CURRENT_USER:
                    return WinReg.HKEY_CURRENT_USER;
                default:
                    LOG.warn("Unknown registry root configuration '" + argRegistryRootId + "'");
            }
        }
        return null;
    }

    /**
     * Returns the subkeys from the first candidate root that has the path; ERROR_FILE_NOT_FOUND
     * moves on to the next root, any other Win32 error propagates, and an empty array means no
     * root had the path.
     */
    private static String[] registryGetKeys(HKEY argRegistryRoot, String argRegistryPath) {
        EntryMessage msg = LOG.traceEntry("registryGetKeys({},{})", argRegistryRoot, argRegistryPath);
        Collection<HKEY> candidateRoots =
                argRegistryRoot == null ? DEFAULT_ROOTS : Collections.singleton(argRegistryRoot);
        for (HKEY root : candidateRoots) {
            try {
                return LOG.traceExit(msg, Advapi32Util.registryGetKeys(root, argRegistryPath));
            } catch (Win32Exception ex) {
                // a missing key in this root is not an error - try the next root
                if (ex.getErrorCode() == WinError.ERROR_FILE_NOT_FOUND) {
                    LOG.catching(Level.TRACE, ex);
                } else {
                    throw LOG.throwing(Level.TRACE, ex);
                }
            }
        }
        return LOG.traceExit(msg, new String[0]);
    }

    /**
     * Guards _thinClientInfo and serializes the startup load with loads triggered by FileMonitor
     * callbacks.
     */
    private final Object _loadLock = new Object();

    /**
     * Creates a new mobile app file monitor instance.
     */
    public ConfigFileMonitor(WebSocketConnection argConnection, IConfig argConfig) {
        _connection = argConnection;
        _config = argConfig;
        String registryPath = argConfig.getValue(APPX_REGISTRYPATH, APPX_REGISTRYPATH_DEFAULT);
        HKEY registryRoot = getRegistryRoot(argConfig.getValue(APPX_REGISTRYROOT, null));
        String componentPrefix = argConfig.getValue(APPX_APP_ID_PREFIX, APPX_APP_ID_PREFIX_DEFAULT);
        // The registry lookup runs through computeIfAbsent, so an appx.appid value present in the
        // config takes its place.
        String appId = _config.computeIfAbsent(APPX_APP_ID,
                                               () -> getAppIdFromRegistry(registryRoot, registryPath, componentPrefix));
        LOG.info("Using Mobile App Id '{}'.", appId);
        String appDataFolder = StringUtils.replaceVariables(
                _config.getValueReplaceVariables(APPX_APPDATA, APPX_APPDATA_DEFAULT), System.getenv());
        String triggerFile = _config.getValue(APPX_TRIGGERFILE, APPX_TRIGGERFILE_DEFAULT);
        LOG.info("Watching file '{}' in folder '{}'.", triggerFile, appDataFolder);
        // Checked after substitution and before any load, so an empty path fails construction
        // before a monitor is created.
        if (StringUtils.isEmpty(appDataFolder) || StringUtils.isEmpty(triggerFile)) {
            throw LOG.throwing(Level.TRACE, new IllegalStateException("File and folder to be watched must not be null"));
        }
        File watchedFile = new File(appDataFolder, triggerFile);

        // Loading once before the monitor exists lets an already present file trigger a connection
        // immediately, since only later create or modify events reach the callback.
        loadConfigFile(watchedFile, "START UP");
        // The event kind name becomes the change type, used only in log messages.
        _configFileMonitor = new FileMonitor(watchedFile, (f, t) -> loadConfigFile(f, t.name()), false,
                                             new WatchEvent.Kind<?>[] {StandardWatchEventKinds.ENTRY_CREATE,
                                                     StandardWatchEventKinds.ENTRY_MODIFY});
    }

    /**
     * Blocks until the monitor thread is terminated.
     */
    public void join() throws InterruptedException {
        if (_configFileMonitor != null) {
            // Blocks until the monitor's thread ends; the service's main thread relies on this to
            // stay alive.
            _configFileMonitor.getThread().join();
        }
    }

    private void loadConfigFile(File argFile, String argChangeType) {
        try {
            synchronized (_loadLock) {
                // The stored info is replaced even with null when the file is missing, so a
                // deleted file recreated with identical contents still counts as a change and
                // reconnects.
                ThinClientInfo oldInfo = _thinClientInfo;
                ThinClientInfo info = argFile.exists() ? ThinClientInfo.load(argFile.toPath()) : null;
                _thinClientInfo = info;

                if (info == null) {
                    LOG.trace(() -> "File '" + argFile.getName() +
                                    "' does not exist currently - ignoring event '" + argChangeType + '\'');
                }
                else if (info.equals(oldInfo)) {
                    LOG.trace(() -> "Detected no file modification date change since last update of file '" +
                                    argFile.getName() + "' - ignoring event '" + argChangeType + "'::" + info);
                }
                else {
                    LOG.info(() -> "Detected modification '" + argChangeType + "' of file '" + argFile.getName() +
                                   "'.");
                    // Runs while holding the lock, so a concurrent load waits until connect
                    // returns; if connect throws, the new info is already stored and the same
                    // contents will not retry.
                    _connection.connect(info);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed so one bad file neither aborts the constructor
            // nor stops later events from being handled.
            LOG.catching(ex);
        }
    }
}
