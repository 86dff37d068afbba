// Stand-in for the framework's NetSecurityConfigMgr (the framework is not available): the SSL
// settings come from the system properties ssl.protocols (comma-separated), ssl.cipherSuites (a
// regular expression) and ssl.contextType, which system.properties sets.
package com.micros.xstore.config.impl.netsecurity;

import dtv.util.config.SslSettings;

import java.util.Arrays;
import java.util.regex.Pattern;

public class NetSecurityConfigMgr {
    public SslSettings getCurrentContextSettings() {
        return new SslSettings(Arrays.asList(System.getProperty("ssl.protocols", "TLSv1.2,TLSv1.3").split("\\s*,\\s*")),
                Pattern.compile(System.getProperty("ssl.cipherSuites", ".*")),
                System.getProperty("ssl.contextType", "TLS"));
    }
}
