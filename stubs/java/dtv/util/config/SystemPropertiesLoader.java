// Stand-in for the framework's SystemPropertiesLoader (the framework is not available): loads
// system.properties from the classpath into the system properties; a property already set (on the
// command line) is kept.
package dtv.util.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class SystemPropertiesLoader {
    public static final String FILE_NAME = "system.properties";

    public void loadSystemProperties() throws IOException {
        URL location = getClass().getClassLoader().getResource(FILE_NAME);
        if (location == null) {
            throw new FileNotFoundException(FILE_NAME + " not found on the classpath");
        }
        Properties properties = new Properties();
        try (InputStream in = location.openStream()) {
            properties.load(in);
        }
        properties.forEach((key, value) -> System.getProperties().putIfAbsent(key, value));
        System.setProperty("dtv.system.properties.location", location.toString());
    }
}
