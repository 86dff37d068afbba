// Stand-in for the framework's SimpleCredentials (the framework is not available).
package dtv.util.password;

import dtv.util.crypto.EncString;

public class SimpleCredentials implements IUserCredentials {
    private final String _userName;
    private final EncString _password;

    public SimpleCredentials(String argUserName, EncString argPassword) {
        _userName = argUserName;
        _password = argPassword;
    }

    @Override
    public String getUserName() {
        return _userName;
    }

    @Override
    public EncString getPassword() {
        return _password;
    }
}
