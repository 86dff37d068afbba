/*
 * Runs the service as a separate process through StandInRun and checks it against the MobileServer
 * it connects to: the startup messages, a CONTROL request, a CONNECTION ping, and a reconnect
 * after the server drops the session. One process serves the whole class and the tests run in
 * their Order, so later tests rely on the connection the first one saw established.
 */
package oracle.retail.xstore.hardware.service;

import static oracle.retail.xstore.hardware.service.StandInRun.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.hardware.jposservice.protocol.Message;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Start, connect, ping and reconnect, with the service running as its own process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionJobsTest {
    private static StandInRun _run;

    @BeforeAll
    static void start() throws Exception {
        _run = new StandInRun("e2e-connection", null, null);
    }

    @AfterAll
    static void stop() throws Exception {
        _run.close();
    }

    /**
     * Sends the raw JSON only after the service has sent CheckJreUpdate, then waits for the reply
     * whose request id equals argId. The Id inside argJson must match argId, or the wait fails
     * after 30 seconds.
     */
    private Message request(String argJson, String argId) throws Exception {
        _run.await(command("CheckJreUpdate"));
        assertTrue(_run._server.send(argJson));
        return _run.await(m -> argId.equals(m.getRequestId()));
    }

    @Test
    @Order(1)
    void serviceStartsConnectsAndAuthenticates() throws Exception {
        Message authenticate = _run.await(command("Authenticate"));
        assertEquals("101", authenticate.getString("RetailLocationId"));
        _run.await(command("CheckUpdate"));

        Message reply = request("{\"Subject\":\"CONTROL\",\"Command\":\"ListAvailable\",\"Id\":\"l1\"}", "l1");
        assertTrue(reply.getString("Devices").contains("Scanner:SCANNER:scan:true:"));
    }

    @Test
    @Order(2)
    void pingIsAnsweredWithItsData() throws Exception {
        Message reply = request("{\"Subject\":\"CONNECTION\",\"Command\":\"Ping\",\"Data\":\"12345\",\"Id\":\"p1\"}", "p1");

        assertEquals("Success", reply.getResult());
        assertEquals("12345", reply.getData());
    }

    @Test
    @Order(3)
    void serviceConnectsAgainAfterTheServerClosesTheSocket() throws Exception {
        _run.await(command("CheckJreUpdate"));
        // await scans every message received so far, so the earlier Authenticate must be cleared
        // first or it would satisfy the next wait without any reconnect.
        _run._server.getReceived().clear();
        _run._server.closeSession();

        _run.await(command("Authenticate"));
    }
}
