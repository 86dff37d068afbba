/*
 * Starts the service process. It loads system properties, logs a sorted dump of them, and creates
 * one configuration and one WebSocket connection shared by a device controller, a Windows client
 * connection manager and the config file monitor. The main thread then blocks on the monitor's
 * thread. Once the controller exists, its devices are stopped however the run ends, and the
 * process exits with status 0 after a normal return or 1 after any failure.
 */
package oracle.retail.xstore.hardware.service;

import dtv.util.StringUtils;
import dtv.util.config.SystemPropertiesLoader;

import java.io.IOException;

import oracle.retail.xstore.hardware.service.config.IConfig;
import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;
import oracle.retail.xstore.hardware.service.connection.WebSocketConnection;
import oracle.retail.xstore.hardware.service.connection.WindowsClientConnectionManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry point of the Hardware Service.
 */
public class HardwareService {
    public static final String CONFIG_PROPERTIES = "HwsConfig";

    public static final String DEVICE_PROPERTIES = "HwsDevices";

    public static final String FAMILY_TYPES_PROPERTIES = "HwsFamilyTypes";

    private static final String SEPARATOR = StringUtils.NEW_LINE + StringUtils.fill("*", 60) + StringUtils.NEW_LINE;

    /** Load the system properties. */
    public static void loadSystemProperties() {
        try {
            new SystemPropertiesLoader().loadSystemProperties();
        } catch (IOException ex) {
            // Wrapping the checked exception lets main's catch handle it, giving exit status 1.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Starts the hardware service.
     *
     * @param args the arguments from the command line
     */
    @SuppressWarnings({ "squid:S106", "CallToSystemExit" })
    public static void main(String[] args) {
        // Defaults to failure so any Throwable before go returns yields exit status 1.
        int result = 1;
        try {
            loadSystemProperties();
            result = new Main().go();
        } catch (Throwable ex) {
            LogManager.getLogger().catching(Level.FATAL, ex);
        }

        // Exits explicitly so the process ends with the chosen status even if other non-daemon
        // threads are still running.
        System.exit(result);
    }

    static void logStartup(Logger argLogger, String argName) {
        // The supplier delays building the dump until info logging is known to be enabled.
        argLogger.info(() -> {
            final StringBuilder sb = new StringBuilder();
            sb.append(argName).append(" STARTING ...").append('\n');
            getSystemPropertyDump(sb);
            return sb.toString();
        });
    }

    private static void getSystemPropertyDump(StringBuilder argBuilder) {
        argBuilder.append(SEPARATOR);
        argBuilder.append("SYSTEM PROPERTIES");
        argBuilder.append(SEPARATOR);

        StringUtils.appendLine(argBuilder,
                               "Loaded system.properties from: " + System.getProperty("dtv.system.properties.location"));
        StringUtils.appendLine(argBuilder);
        StringUtils.appendLine(argBuilder, "CONTENTS:");
        System.getProperties().entrySet().stream()
              .sorted((e1, e2) -> e1.getKey().toString().compareTo(e2.getKey().toString())).forEach(e -> {

            // Splits multi-valued properties on ';', e.g. "a;b;c" prints "key = a" then "b" and
            // "c" indented; an empty value splits to no elements, so the raw value is printed.
            String[] values = org.apache.commons.lang3.StringUtils.split((String) e.getValue(), ';');

            StringUtils.appendLine(argBuilder,
                                   e.getKey() + " = " + ((values.length == 0) ? e.getValue() : values[0]));

            for (int i = 1; i < values.length; i++) {
                StringUtils.appendLine(argBuilder, "     " + values[i]);
            }

        });
        argBuilder.append(SEPARATOR);
    }

    /** Hidden utility class constructor. */
    private HardwareService() {
    }

    private static final class Main {
        private static final Logger LOG = LogManager.getLogger();

        int go() throws InterruptedException {
            logStartup(LOG, "HARDWARE SERVICE");
            IConfig config = new PropertyFileConfig();
            WebSocketConnection connection = new WebSocketConnection();

            HardwareServiceController controller = new HardwareServiceController(config, connection);
            try {
                @SuppressWarnings("unused")
                WindowsClientConnectionManager manager = new WindowsClientConnectionManager(config, connection);
                ConfigFileMonitor monitor = new ConfigFileMonitor(connection, config);
                LOG.info("Initialized file monitor.");
                monitor.join();

                return 0;
            } finally {
                // Stops devices whether join returns or an exception, including
                // InterruptedException, escapes.
                controller.stopAllDevices();
            }
        }
    }
}
