// Stand-in for the framework's AbstractIpcSecretHolder (the framework is not available): holds a
// shared secret that subclasses look up from a file or a database, or make anew.
package dtv.ipc.server;

import java.io.IOException;

public abstract class AbstractIpcSecretHolder {

    /**
     * The secret from the file, else from the database, else a new one, which is then saved to both.
     */
    public String getSecret() throws IOException {
        String secret = lookupSecretFromFile();
        if (secret == null) {
            try {
                secret = lookupSecretFromDb();
            } catch (SharedSecretLookupException ex) {
                secret = null;
            }
        }
        if (secret == null) {
            secret = newSecret();
            saveSecretToFile(secret);
            saveSecretToDb(secret);
        }
        return secret;
    }

    protected abstract void saveSecretToDb(String argSecret);

    protected abstract void saveSecretToFile(String argSecret) throws IOException;

    protected abstract String newSecret();

    protected abstract String lookupSecretFromDb() throws SharedSecretLookupException;

    protected abstract String lookupSecretFromFile();
}
