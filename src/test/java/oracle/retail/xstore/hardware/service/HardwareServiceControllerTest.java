package oracle.retail.xstore.hardware.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dtv.hardware.jposservice.protocol.Message;

import java.util.Arrays;
import java.util.List;

import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HardwareServiceControllerTest {
    private final RecordingConnection _connection = new RecordingConnection();

    @BeforeAll
    static void loadSystemProperties() {
        HardwareService.loadSystemProperties();
    }

    private HardwareServiceController start() {
        return new HardwareServiceController(new PropertyFileConfig(), _connection);
    }

    @Test
    void listAvailableAnswersTheShippedDevices() throws Exception {
        start();
        Message reply = _connection.request("{\"Subject\":\"CONTROL\",\"Command\":\"ListAvailable\",\"Id\":\"3\"}");

        assertEquals("3", reply.getRequestId());
        List<String> devices = Arrays.asList(reply.getString("Devices").split(";"));
        assertEquals(9, devices.size());
        assertEquals(true, devices.contains("POSPrinter:POSPRINTER:receipt,slip:true:"));
    }
}
