// Stand-in for the framework's BasicAuthCredentials (the framework is not available): the value of an
// HTTP Basic Authorization header.
package dtv.util.password;

import dtv.util.crypto.EncString;

import java.nio.charset.Charset;
import java.util.Base64;

public final class BasicAuthCredentials {
    private BasicAuthCredentials() {
    }

    public static String encodeBasicCredentialsHeader(String argUserName, EncString argPassword, Charset argCharset) {
        String credentials = argUserName + ":" + new String(argPassword.toCharArray());
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(argCharset));
    }
}
