// Stand-in for the framework's IMessageListener (the framework is not available): receives the
// messages of the subjects it is registered for.
package dtv.hardware.jposservice.connection;

import dtv.hardware.jposservice.protocol.Message;

public interface IMessageListener {
    void handleMessage(Message argMessage);
}
