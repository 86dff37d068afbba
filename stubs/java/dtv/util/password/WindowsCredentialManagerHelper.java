// Stand-in for the framework's WindowsCredentialManagerHelper (the framework is not available; the
// Windows credential store is a host this machine lacks): credentials are kept in memory by target
// name, and read back only with the entropy they were written with.
package dtv.util.password;

import dtv.util.crypto.EncString;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WindowsCredentialManagerHelper {
    private static final Map<String, Credential> STORE = new ConcurrentHashMap<>();

    private WindowsCredentialManagerHelper() {
    }

    public interface IWindowsCredential {
        EncString getPassword();
    }

    /** @return the credential, or null if none was written for the target with this entropy */
    public static IWindowsCredential readCredential(String argTargetName, byte[] argEntropy) {
        Credential credential = STORE.get(argTargetName);
        return credential != null && Arrays.equals(credential._entropy, argEntropy) ? credential : null;
    }

    public static void writeCredential(String argTargetName, String argUserName, EncString argPassword,
            byte[] argEntropy) {
        STORE.put(argTargetName, new Credential(argPassword, argEntropy.clone()));
    }

    private static final class Credential implements IWindowsCredential {
        private final EncString _password;
        private final byte[] _entropy;

        private Credential(EncString argPassword, byte[] argEntropy) {
            _password = argPassword;
            _entropy = argEntropy;
        }

        @Override
        public EncString getPassword() {
            return _password;
        }
    }
}
