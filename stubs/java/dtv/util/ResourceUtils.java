// Stand-in for the framework's ResourceUtils (the framework is not available): reads
// <name>.properties from the classpath, then lays config/<each PATCH_OVERRIDE entry>/<name>.properties
// (relative to the working directory) over it.
package dtv.util;

import dtv.util.config.locator.GlobalConfigPathElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static Properties getProperties(String argName) {
        String fileName = argName + ".properties";
        Properties properties = new Properties();
        try {
            try (InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(fileName)) {
                if (in != null) {
                    properties.load(in);
                }
            }
            for (String entry : GlobalConfigPathElement.PATCH_OVERRIDE.getConfigPathEntries()) {
                Path override = Paths.get("config", entry, fileName);
                if (Files.exists(override)) {
                    try (InputStream in = Files.newInputStream(override)) {
                        properties.load(in);
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return properties;
    }
}
