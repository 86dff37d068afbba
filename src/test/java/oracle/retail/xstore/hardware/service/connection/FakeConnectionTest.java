/*
 * Checks that FakeConnection hands an incoming message only to listeners registered for its
 * subject: of four messages, only the CONTROL one sent while the listener was registered arrives.
 * A message for another subject, one without a subject, and one sent after unregistering are all
 * dropped, and sendMessage answers true.
 */
package oracle.retail.xstore.hardware.service.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FakeConnectionTest {
    @Test
    void incomingMessagesGoToTheListenersOfTheirSubject() {
        FakeConnection connection = new FakeConnection();
        List<Message> received = new ArrayList<>();
        IMessageListener listener = received::add;
        connection.registerMessageListener("CONTROL", listener);

        connection.receiveMessage(Message.fromJson("{\"Subject\":\"CONTROL\",\"Command\":\"ListOpen\"}"));
        connection.receiveMessage(Message.fromJson("{\"Subject\":\"Scanner\",\"Command\":\"Claim\"}"));
        // A message with no subject is not delivered to the CONTROL listener.
        connection.receiveMessage(Message.fromJson("{\"Command\":\"ListOpen\"}"));
        connection.unregisterMessageListener(listener);
        connection.receiveMessage(Message.fromJson("{\"Subject\":\"CONTROL\",\"Command\":\"Close\"}"));

        assertEquals(1, received.size());
        assertEquals("ListOpen", received.get(0).getCommand());
        assertTrue(connection.sendMessage(received.get(0)));
    }
}
