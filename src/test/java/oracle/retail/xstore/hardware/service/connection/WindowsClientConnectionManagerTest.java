/*
 * Drives WindowsClientConnectionManager.handleMessage with CONNECTION messages and checks two
 * things: what it sends on a recording socket, and what the local MobileServer received and
 * served. Before each test, the moved update file is deleted, the server is started and a new
 * manager is built on a new connection; the server is stopped after each test. The class-wide
 * setup loads the system properties, cuts download retries to two tries 10 ms apart, and writes an
 * update jar whose content changes on each run. The cases cover the Connect handshake, pings,
 * unknown commands, and update offers with a wrong hash, wrong credentials, development flags or
 * no update.
 */
package oracle.retail.xstore.hardware.service.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import oracle.retail.xstore.hardware.service.HardwareService;
import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MobileServer;

/**
 * The CONNECTION rules, against the mobile server stand-in. No test here lets an update arrive before
 * a CheckJreUpdate, which would restart (end) the JVM.
 */
class WindowsClientConnectionManagerTest {
    /**
     * UPDATE is the jar the server offers; MOVED is where a fetched update is expected to land,
     * prestart_updates under the same name, relative to the working directory.
     */
    private static final File UPDATE = new File("xstore-update.jar").getAbsoluteFile();
    private static final File MOVED = new File("prestart_updates", UPDATE.getName());

    private final MobileServer _server = new MobileServer(0, UPDATE, null);
    private final RecordingSocket _socket = new RecordingSocket();
    private WindowsClientConnectionManager _manager;

    @BeforeAll
    static void writeUpdate() throws Exception {
        HardwareService.loadSystemProperties();
        // Two tries is why the wrong-hash and wrong-credential cases each expect exactly two
        // downloads in the server's log.
        System.setProperty("config.downloader.retries", "2");
        System.setProperty("config.downloader.retryIntervalMillis", "10");
        // The nanoTime makes the content differ on each run, so the content comparison in
        // downloadNeedsTheGivenCredentials cannot pass on a file left over from an earlier run.
        Files.writeString(UPDATE.toPath(), "update " + System.nanoTime());
    }

    @BeforeEach
    void start() throws Exception {
        // Deleted before each test, because several cases assert that no update was moved there.
        Files.deleteIfExists(MOVED.toPath());
        _server.start();
        WebSocketConnection connection = new WebSocketConnection();
        connection.setWebSocket(_socket);
        _manager = new WindowsClientConnectionManager(new PropertyFileConfig(), connection);
    }

    @AfterEach
    void stop() throws Exception {
        _server.stop();
    }

    /** Handles the message and answers all messages sent so far. */
    private List<String> answers(Message argMessage) {
        _manager.handleMessage(argMessage);
        // The list is cumulative over the test, because the socket keeps every message sent. Each
        // entry is Command:Result:Data, and a missing field shows as "null".
        return _socket._sent.stream().map(m -> m.getCommand() + ":" + m.getResult() + ":" + m.getData())
                .collect(Collectors.toList());
    }

    private List<String> answers(String argCommand, String... argNameValues) {
        return answers(MessageBuilder.createMessage("CONNECTION", argCommand, argNameValues));
    }

    /** The server's reply to CheckUpdate, offering the update, with some fields changed. */
    private Message offer(String... argNameValues) throws Exception {
        // The server builds the offer as its reply to a CheckUpdate with Id 1. The name/value
        // pairs then overwrite fields of that reply, such as Hash or Secret, so that the offer
        // fails in one chosen way.
        Message reply = _server.offer(MessageBuilder.createMessage("CONNECTION", "CheckUpdate", "Id", "1"), UPDATE);
        for (int i = 0; i < argNameValues.length; i += 2) {
            reply.set(argNameValues[i], argNameValues[i + 1]);
        }
        return reply;
    }

    @Test
    void refusedHandshakeIsAnsweredWithAnError() {
        List<String> answers = answers("Connect", "ServerUrl", _server.getServerUrl(), "Token", "wrong",
                "WorkstationId", "1", "RetailLocationId", "101");

        // The Connect is first acknowledged, and the server's 401 refusal then comes back as a
        // second answer; the server records no received messages.
        assertEquals(List.of("Connect:Success:null", "Connect:Error:Got status response: 401"), answers);
        assertTrue(_server.getReceived().isEmpty());
    }

    @Test
    void connectWithoutTokenOrServerUrlIsRefused() {
        // The first Connect has no Token and the second no ServerUrl; since the list is
        // cumulative, the second call's list holds both refusals.
        answers("Connect", "ServerUrl", _server.getServerUrl(), "WorkstationId", "1", "RetailLocationId", "101");
        List<String> answers = answers("Connect", "Token", "t", "WorkstationId", "1", "RetailLocationId", "101");

        assertEquals(List.of("Connect:Error:missing parameters", "Connect:Error:missing parameters"), answers);
    }

    @Test
    void pingsAreAnsweredButPingResponsesOnlyTimed() {
        // Answered with its Data 12345 echoed back and with p1 as the answer's RequestId.
        answers("Ping", "Data", "12345", "Id", "p1");
        // These two carry a RequestId, one with a timestamp 40 ms old and one with no Data; as the
        // expected list shows, neither gets an answer.
        answers("Ping", "RequestId", "7", "Data", Long.toString(System.currentTimeMillis() - 40));
        answers("Ping", "RequestId", "8");
        // Reboot is not a command the manager handles, so it gets an Error answer.
        List<String> answers = answers("Reboot");

        assertEquals(List.of("Ping:Success:12345", "Reboot:Error:unknown command"), answers);
        assertEquals("p1", _socket._sent.get(0).getRequestId());
    }

    @Test
    void updateWithWrongHashIsTriedAgainAndGivenUp() throws Exception {
        // A hash that cannot match makes the download run twice and then be dropped. The only
        // answer is a CheckJreUpdate request with no Result or Data.
        List<String> answers = answers(offer("Hash", "0123"));

        assertEquals(List.of(UPDATE.getName() + " 200", UPDATE.getName() + " 200"), _server.getDownloads());
        assertFalse(MOVED.exists());
        assertEquals(List.of("CheckJreUpdate:null:null"), answers);
    }

    @Test
    void downloadNeedsTheGivenCredentials() throws Exception {
        answers(offer("Secret", "guess"));
        // Both tries are refused with 401 because of the wrong Secret.
        assertEquals(List.of(UPDATE.getName() + " 401", UPDATE.getName() + " 401"), _server.getDownloads());
        assertFalse(MOVED.exists());

        // With ExtensionStore set, the right secret is moved into DownloadPassword and Secret is
        // spoiled. The move then succeeds, so in this case the download uses DownloadUsername and
        // DownloadPassword, with customer.id as the user name.
        Message extensionStore = offer("ExtensionStore", "true", "DownloadUsername", System.getProperty("customer.id"));
        extensionStore.set("DownloadPassword", extensionStore.getString("Secret"));
        extensionStore.set("Secret", "guess");
        answers(extensionStore);
        assertEquals(Files.readString(UPDATE.toPath()), Files.readString(MOVED.toPath()));
    }

    @Test
    void devFlagsSkipTheCheckOrTakeALocalFile() throws Exception {
        // With the skip flag set, the offer is handled with no download and no move; the flag is
        // cleared at once, so later steps run normally.
        System.setProperty("dev.hardwareServer.checkupdate.skip", "true");
        answers(offer());
        System.clearProperty("dev.hardwareServer.checkupdate.skip");
        assertEquals(List.of(), _server.getDownloads());
        assertFalse(MOVED.exists());

        File local = new File("local-update.jar");
        Files.writeString(local.toPath(), "local");
        // The override path makes the manager put the local file into prestart_updates under its
        // own name, without contacting the server.
        System.setProperty("dev.hardwareService.checkupdate.override", local.getPath());
        List<String> answers = answers(offer());
        System.clearProperty("dev.hardwareService.checkupdate.override");
        assertEquals(List.of(), _server.getDownloads());
        assertEquals("local", Files.readString(new File("prestart_updates", "local-update.jar").toPath()));
        // Each of the two offers, the skipped one included, ends with a CheckJreUpdate request.
        assertEquals(List.of("CheckJreUpdate:null:null", "CheckJreUpdate:null:null"), answers);
    }

    @Test
    void noUpdateOfferedLeavesAllAsItIs() throws Exception {
        // A plain success reply to CheckUpdate, without the offer's fields, means there is no
        // update.
        Message noUpdate = MessageBuilder.createSuccessResponse(MessageBuilder.createMessage("CONNECTION",
                "CheckUpdate", "Id", "1"));
        answers(noUpdate);
        List<String> answers = answers("CheckJreUpdate", "RequestId", "2", "Result", "Success");

        // Across both messages only one CheckJreUpdate request is sent, and nothing is downloaded
        // or moved.
        assertEquals(List.of("CheckJreUpdate:null:null"), answers);
        assertEquals(List.of(), _server.getDownloads());
        assertFalse(MOVED.exists());
    }
}
