package oracle.retail.xstore.hardware.service.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dtv.hardware.jposservice.protocol.Message;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WebSocketConnectionTest {
    @Test
    void messagesWithoutSubjectOrListenerAreAnsweredWithErrors() {
        WebSocketConnection connection = new WebSocketConnection();
        assertFalse(connection.sendMessage(Message.fromJson("{\"Subject\":\"CONTROL\",\"Command\":\"ListOpen\"}")));
        RecordingSocket socket = new RecordingSocket();
        connection.setWebSocket(socket);

        connection.receiveMessage(Message.fromJson("{\"Command\":\"ListOpen\",\"Id\":\"1\"}"));
        connection.receiveMessage(Message.fromJson("{\"Subject\":\"Scanner\",\"Command\":\"Claim\",\"Id\":\"2\"}"));

        List<String> errors = socket._sent.stream().map(m -> m.getRequestId() + ":" + m.getResult() + ":" + m.getData())
                .collect(Collectors.toList());
        assertEquals(List.of("1:Error:message with no subject", "2:Error:no listeners for message"), errors);
    }
}
