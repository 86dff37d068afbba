/*
 * Checks how WebSocketConnection routes messages between its socket and its listeners. Sending
 * before any socket is set fails. Incoming messages with no subject, or with no registered
 * listener, are answered on the socket with Error results. A socket that has been replaced cannot
 * detach the current one by closing or failing later. A CONNECTION listener that throws while the
 * connection connects is called a second time.
 */
package oracle.retail.xstore.hardware.service.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.hardware.jposservice.protocol.Message;
import dtv.util.thinclient.ThinClientInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebSocketConnectionTest {
    private static final String LIST_OPEN = "{\"Subject\":\"CONTROL\",\"Command\":\"ListOpen\"}";

    @Test
    void messagesWithoutSubjectOrListenerAreAnsweredWithErrors() {
        WebSocketConnection connection = new WebSocketConnection();
        // With no socket set, sendMessage returns false; the connection is then given a socket, so
        // the error answers below have somewhere to go.
        assertFalse(connection.sendMessage(Message.fromJson(LIST_OPEN)));
        RecordingSocket socket = new RecordingSocket();
        connection.setWebSocket(socket);

        connection.receiveMessage(Message.fromJson("{\"Command\":\"ListOpen\",\"Id\":\"1\"}"));
        connection.receiveMessage(Message.fromJson("{\"Subject\":\"Scanner\",\"Command\":\"Claim\",\"Id\":\"2\"}"));

        // Each answer is reduced to RequestId:Result:Data, and the expected RequestIds "1" and "2"
        // tie each error to the Id of the message it answers.
        List<String> errors = socket._sent.stream().map(m -> m.getRequestId() + ":" + m.getResult() + ":" + m.getData())
                .collect(Collectors.toList());
        assertEquals(List.of("1:Error:message with no subject", "2:Error:no listeners for message"), errors);
    }

    @Test
    void aReplacedSocketClosingLaterLeavesTheNewOneAttached() {
        WebSocketConnection connection = new WebSocketConnection();
        RecordingSocket replaced = new RecordingSocket();
        RecordingSocket attached = new RecordingSocket();
        connection.setWebSocket(replaced);
        connection.setWebSocket(attached);

        // Both the close and the error name the replaced socket, not the attached one, so the
        // connection must ignore them; the send below then shows the attached socket is still in
        // use.
        connection.handleClose(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "replaced"), replaced);
        connection.handleError(new IOException("broken pipe"), replaced);

        assertTrue(connection.sendMessage(Message.fromJson(LIST_OPEN)));
        assertEquals(1, attached._sent.size());
    }

    @Test
    void theWatcherConnectsAgainAfterAListenerFailed(@TempDir Path argDir) throws Exception {
        // The properties file gives ThinClientInfo.load a serverUrl on port 1 of the loopback
        // address; the attempts are counted by the listener, not by any server.
        Path settings = Files.write(argDir.resolve("mobileappdata.properties"), List.of("serverUrl=http://127.0.0.1:1"));
        AtomicInteger attempts = new AtomicInteger();
        WebSocketConnection connection = new WebSocketConnection();
        connection.registerMessageListener("CONNECTION", m -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("server not reached");
        });
        connection.connect(ThinClientInfo.load(settings));

        // Polls every 50 ms until the listener has run twice or 12 seconds have passed; the
        // assertion after it then fails with whatever count was reached.
        for (long end = System.currentTimeMillis() + 12000; attempts.get() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(2, attempts.get());
    }
}
