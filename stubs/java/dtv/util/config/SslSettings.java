// Stand-in for the framework's SslSettings (the framework is not available): keeps, in the given
// order, the supported protocols and cipher suites that the settings allow.
package dtv.util.config;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SslSettings {
    private final List<String> _protocols;
    private final Pattern _cipherSuites;
    private final String _contextType;

    /**
     * @param argProtocols the allowed protocol names
     * @param argCipherSuites a pattern that allowed cipher suite names match
     * @param argContextType the SSLContext protocol
     */
    public SslSettings(List<String> argProtocols, Pattern argCipherSuites, String argContextType) {
        _protocols = argProtocols;
        _cipherSuites = argCipherSuites;
        _contextType = argContextType;
    }

    public String[] getFilteredProtocols(String[] argSupported) {
        return Arrays.stream(argSupported).filter(_protocols::contains).toArray(String[]::new);
    }

    public String[] getFilteredCipherSuites(String[] argSupported) {
        return Arrays.stream(argSupported).filter(s -> _cipherSuites.matcher(s).matches()).toArray(String[]::new);
    }

    public String getSslContextType() {
        return _contextType;
    }
}
