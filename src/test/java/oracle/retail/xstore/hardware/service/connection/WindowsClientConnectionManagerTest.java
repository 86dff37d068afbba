package oracle.retail.xstore.hardware.service.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.hardware.jposservice.protocol.MessageBuilder;

import java.util.List;
import java.util.stream.Collectors;

import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MobileServer;

class WindowsClientConnectionManagerTest {
    private final MobileServer _server = new MobileServer(0, null, null);
    private final RecordingSocket _socket = new RecordingSocket();
    private WindowsClientConnectionManager _manager;

    @BeforeEach
    void start() throws Exception {
        _server.start();
        WebSocketConnection connection = new WebSocketConnection();
        connection.setWebSocket(_socket);
        _manager = new WindowsClientConnectionManager(new PropertyFileConfig(), connection);
    }

    @AfterEach
    void stop() throws Exception {
        _server.stop();
    }

    /** Handles a CONNECTION message and answers all sent so far. */
    private List<String> answers(String argCommand, String... argNameValues) {
        _manager.handleMessage(MessageBuilder.createMessage("CONNECTION", argCommand, argNameValues));
        return _socket._sent.stream().map(m -> m.getCommand() + ":" + m.getResult() + ":" + m.getData())
                .collect(Collectors.toList());
    }

    @Test
    void refusedHandshakeIsAnsweredWithAnError() {
        List<String> answers = answers("Connect", "ServerUrl", _server.getServerUrl(), "Token", "wrong",
                "WorkstationId", "1", "RetailLocationId", "101");

        assertEquals(List.of("Connect:Success:null", "Connect:Error:Got status response: 401"), answers);
        assertTrue(_server.getReceived().isEmpty());
    }

    @Test
    void connectWithoutTokenOrServerUrlIsRefused() {
        answers("Connect", "ServerUrl", _server.getServerUrl(), "WorkstationId", "1", "RetailLocationId", "101");
        List<String> answers = answers("Connect", "Token", "t", "WorkstationId", "1", "RetailLocationId", "101");

        assertEquals(List.of("Connect:Error:missing parameters", "Connect:Error:missing parameters"), answers);
    }

    @Test
    void pingsAreAnsweredButPingResponsesOnlyTimed() {
        answers("Ping", "Data", "12345", "Id", "p1");
        answers("Ping", "RequestId", "7", "Data", Long.toString(System.currentTimeMillis() - 40));
        answers("Ping", "RequestId", "8");
        List<String> answers = answers("Reboot");

        assertEquals(List.of("Ping:Success:12345", "Reboot:Error:unknown command"), answers);
        assertEquals("p1", _socket._sent.get(0).getRequestId());
    }
}
