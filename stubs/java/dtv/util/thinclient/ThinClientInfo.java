// Stand-in for the framework's ThinClientInfo (the framework is not available): the mobile app's
// settings file (keys serverUrl, installToken, workstationId, retailLocationId) and its
// modification time; two infos are equal when all of these are.
package dtv.util.thinclient;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public final class ThinClientInfo {
    private final String _serverUrl;
    private final String _installToken;
    private final String _workstationId;
    private final String _retailLocationId;
    private final long _modified;

    private ThinClientInfo(Properties argProperties, long argModified) {
        _serverUrl = argProperties.getProperty("serverUrl");
        _installToken = argProperties.getProperty("installToken");
        _workstationId = argProperties.getProperty("workstationId");
        _retailLocationId = argProperties.getProperty("retailLocationId");
        _modified = argModified;
    }

    public static ThinClientInfo load(Path argFile) throws IOException {
        long modified = Files.getLastModifiedTime(argFile).toMillis();
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(argFile)) {
            properties.load(in);
        }
        return new ThinClientInfo(properties, modified);
    }

    public String getServerUrl() {
        return _serverUrl;
    }

    public String getInstallToken() {
        return _installToken;
    }

    public String getWorkstationId() {
        return _workstationId;
    }

    public String getRetailLocationId() {
        return _retailLocationId;
    }

    private List<Object> values() {
        return Arrays.asList(_serverUrl, _installToken, _workstationId, _retailLocationId, _modified);
    }

    @Override
    public boolean equals(Object argOther) {
        return argOther instanceof ThinClientInfo && values().equals(((ThinClientInfo) argOther).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }

    @Override
    public String toString() {
        return "ThinClientInfo[serverUrl=" + _serverUrl + ", workstationId=" + _workstationId + ", retailLocationId="
                + _retailLocationId + ", modified=" + _modified + "]";
    }
}
