// Stand-in for the framework's SharedSecretLookupException (the framework is not available).
package dtv.ipc.server;

public class SharedSecretLookupException extends Exception {
    private static final long serialVersionUID = 1L;
}
