// Stand-in for the framework's IUserCredentials (the framework is not available).
package dtv.util.password;

import dtv.util.crypto.EncString;

public interface IUserCredentials {
    String getUserName();

    EncString getPassword();
}
