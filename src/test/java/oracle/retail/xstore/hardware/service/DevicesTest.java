/*
 * Drives each device type through HardwareServiceController by feeding requests into a
 * RecordingConnection and reading the replies and events it records. Each test gets a fresh
 * controller, starts and claims one device, and calls its commands. It then checks the reply, an
 * event sent back, or the last line the device service wrote to devices/<name>.txt. Array in-out
 * parameters travel as Base64 of Java serialization: a test serializes an empty holder and
 * deserializes the filled one from the matching DataN field. Devices left open are stopped after
 * every test.
 */
package oracle.retail.xstore.hardware.service;

import static oracle.retail.xstore.hardware.service.HardwareServiceControllerTest.assertSuccess;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dtv.hardware.jposservice.protocol.Message;
import dtv.util.Base64;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jpos.events.ErrorEvent;

import oracle.retail.xstore.hardware.service.config.PropertyFileConfig;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each device's commands, from the message through the device class and the JavaPOS control to the
 * stand-in device service and back.
 */
class DevicesTest {
    private final RecordingConnection _connection = new RecordingConnection();
    private HardwareServiceController _controller;

    @BeforeAll
    static void loadSystemProperties() {
        HardwareService.loadSystemProperties();
    }

    @BeforeEach
    void start() {
        _controller = new HardwareServiceController(new PropertyFileConfig(), _connection);
    }

    @AfterEach
    void stop() {
        _controller.stopAllDevices();
    }

    /**
     * Start is a CONTROL request, while Claim goes to the device's own subject with 1000 as its
     * Data; both must succeed or the test fails here.
     */
    private void open(String argDevice) throws InterruptedException {
        assertSuccess(_connection.request("CONTROL", "Start", "Device", argDevice));
        call(argDevice, "Claim", "Data", "1000");
    }

    /**
     * Fails the test unless the reply's result is Success, then returns the reply so its Data
     * fields can be read.
     */
    private Message call(String argDevice, String argCommand, String... argNameValues) throws InterruptedException {
        Message reply = _connection.request(argDevice, argCommand, argNameValues);
        assertSuccess(reply);
        return reply;
    }

    private static String serialize(Serializable argValue) {
        return Base64.byteArrayToBase64(SerializationUtils.serialize(argValue));
    }

    /**
     * The result is unchecked: the caller's target type decides the cast, and a wrong one fails
     * with ClassCastException at the call site.
     */
    private static <T> T deserialize(String argData) {
        return SerializationUtils.deserialize(Base64.base64ToByteArray(argData));
    }

    /** The last call that reached the stand-in device. */
    private static String lastCall(String argDevice) throws Exception {
        // Reads the whole file on every call; an empty file makes lines.get(-1) throw
        // IndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(Paths.get("devices", argDevice + ".txt"));
        return lines.get(lines.size() - 1);
    }

    @Test
    void commonCommandsAndEvents() throws Exception {
        open("LineDisplay");
        String health = "LineDisplay: health check level 1 passed";
        // CheckHealth at level 1 and a later GetCheckHealthText answer the same text, so the text
        // of the last check is kept.
        assertEquals(health, call("LineDisplay", "CheckHealth", "Data", "1").getData());
        assertEquals(health, call("LineDisplay", "GetCheckHealthText").getData());
        call("LineDisplay", "SetEnabled", "Data", "true");
        assertEquals("true", call("LineDisplay", "GetEnabled").getData());
        assertEquals("1014000", call("LineDisplay", "GetServiceVersion").getData());
        call("LineDisplay", "SetPowerNotify", "Data", "1");
        assertEquals("1", call("LineDisplay", "GetPowerNotify").getData());

        // The int inside Data2 comes back in a DirectIOEvent: Data 42 with int[] {7} gives an
        // event with Data "42" and Data2 "7".
        call("LineDisplay", "DirectIO", "Data", "42", "Data2", serialize(new int[] {7}));
        assertEquals("7", _connection.await("DirectIOEvent", "42").getData2());
        // The same call with Data3 holding a serialized ArrayList comes back as Error, not
        // Success.
        assertEquals("Error", _connection.request("LineDisplay", "DirectIO", "Data", "42", "Data3",
                serialize(new ArrayList<>(List.of("a")))).getResult());
        // RetrieveStatistics fills the first element of the String[] it is given, here with
        // "HoursPoweredCount=12".
        String[] statistics = deserialize(call("LineDisplay", "RetrieveStatistics", "Data",
                serialize(new String[] {""})).getData());
        assertEquals("HoursPoweredCount=12", statistics[0]);
        // For LineDisplay, CompareFirmwareVersion writes its result, here 2, into the int[] holder
        // sent in Data3.
        int[] result = deserialize(call("LineDisplay", "CompareFirmwareVersion", "Data", "fw.bin", "Data2",
                serialize(new byte[] {1, 2}), "Data3", serialize(new int[1])).getData3());
        assertEquals(2, result[0]);
        call("LineDisplay", "UpdateFirmware", "Data", "fw.bin", "Data2", serialize(new byte[] {1, 2}));
        // The pattern shows the device receives a file whose name contains "firmware" and ends in
        // .bin, not the name fw.bin sent in Data.
        assertEquals(true, lastCall("LineDisplay").matches("updateFirmware\\(\".*firmware.*\\.bin\"\\)"));
        call("LineDisplay", "Release");
        // After Release an unknown command is still answered, with the Data "unknown command".
        assertEquals("unknown command", _connection.request("LineDisplay", "Reboot").getData());

        // The listener registered under the device's subject is the device object itself, so a
        // JavaPOS error can be raised on it directly.
        AbstractDevice device = (AbstractDevice) _connection.listener("LineDisplay");
        // The ErrorEvent arguments, in order, are source, error code 111, extended code 3, locus 1
        // and response 12; the assert below shows the locus going to Data and the response to
        // Data2.
        device.errorOccurred(new ErrorEvent(this, 111, 3, 1, 12));
        Message error = _connection.await(m -> "ErrorEvent".equals(m.getCommand()));
        assertEquals(List.of("111", "3", "1", "12"), List.of(error.getString("ErrorCode"),
                error.getString("ErrorCodeExtended"), error.getData(), error.getData2()));
    }

    @Test
    void scannerSendsQueuedScansAsDataEvents() throws Exception {
        open("Scanner");
        call("Scanner", "SetDataEventEnabled", "Data", "true");
        call("Scanner", "SetEnabled", "Data", "true");

        // await searches the whole recorded list, so these two waits check that both DataEvents
        // arrived but not the order they came in.
        _connection.await("DataEvent", "1");
        _connection.await("DataEvent", "2");
        assertEquals("0", call("Scanner", "GetDataCount").getData());
        assertEquals("4006381333931", new String((byte[]) deserialize(call("Scanner", "GetScanData").getData())));
    }

    @Test
    void cashDrawerOpensAndIsWaitedForUntilClosed() throws Exception {
        open("CashDrawer");
        call("CashDrawer", "OpenDrawer");
        // Opening is reported as a StatusUpdateEvent with Data "1"; closing is reported later with
        // Data "0".
        _connection.await("StatusUpdateEvent", "1");
        assertEquals("openDrawer()", lastCall("CashDrawer"));
        assertEquals("true", call("CashDrawer", "GetDrawerOpened").getData());

        call("CashDrawer", "WaitForDrawerClose", "Data", "200", "Data2", "800", "Data3", "50", "Data4", "200");
        _connection.await("StatusUpdateEvent", "0");
        assertEquals("false", call("CashDrawer", "GetDrawerOpened").getData());
        // Once the drawer is closed, a WaitForDrawerClose carrying only Data is answered with
        // Error.
        assertEquals("Error", _connection.request("CashDrawer", "WaitForDrawerClose", "Data", "200").getResult());
    }

    @Test
    void posPrinterPrintsAndCompletesAsynchronousOutput() throws Exception {
        open("POSPrinter");
        call("POSPrinter", "PrintNormal", "Data", "2", "Data2", "Hello\n");
        // The device log quotes and escapes strings, so the newline sent in Data2 shows as \n.
        assertEquals("printNormal(2, \"Hello\\n\")", lastCall("POSPrinter"));
        // Unlike LineDisplay, POSPrinter takes the result holder in Data2, and the result is 1.
        int[] result = deserialize(call("POSPrinter", "CompareFirmwareVersion", "Data", "fw.bin", "Data2",
                serialize(new int[1])).getData2());
        assertEquals(1, result[0]);

        // With async mode on, the PrintNormal request is answered first and completion comes
        // later, as an OutputCompleteEvent with Data "1".
        call("POSPrinter", "SetAsyncMode", "Data", "true");
        call("POSPrinter", "PrintNormal", "Data", "2", "Data2", "Later");
        _connection.await("OutputCompleteEvent", "1");
    }

    @Test
    void lineDisplayShowsText() throws Exception {
        open("LineDisplay");
        call("LineDisplay", "DisplayText", "Data", "Welcome", "Data2", "0");

        assertEquals("displayText(\"Welcome\", 0)", lastCall("LineDisplay"));
        assertEquals("20", call("LineDisplay", "GetColumns").getData());
    }

    @Test
    void micrAnswersInsertionFromItsThreadAndReadsChecks() throws Exception {
        open("MICR");
        call("MICR", "BeginInsertion", "Data", "1000");
        assertEquals("beginInsertion(1000)", lastCall("MICR"));
        // Data that does not parse as a number is answered with Error.
        assertEquals("Error", _connection.request("MICR", "BeginRemoval", "Data", "soon").getResult());
        call("MICR", "EndInsertion");

        call("MICR", "SetDataEventEnabled", "Data", "true");
        call("MICR", "SetEnabled", "Data", "true");
        _connection.await("DataEvent", "1");
        assertEquals("1234567", call("MICR", "GetAccountNumber").getData());
    }

    @Test
    void scaleReadsWeightAndCalculatesPrice() throws Exception {
        open("Scale");
        // ReadWeight fills the int[] holder sent in Data, here with 1250.
        int[] weight = deserialize(call("Scale", "ReadWeight", "Data", serialize(new int[1]), "Data2", "500").getData());
        assertEquals(1250, weight[0]);

        Message price = call("Scale", "DoPriceCalculating", "Data", serialize(new int[1]), "Data2", serialize(new int[1]),
                "Data3", serialize(new long[] {299}), "Data8", serialize(new long[1]), "Data9", "500");
        assertArrayEquals(new long[] {299}, (long[]) deserialize(price.getData3()));
        // Data4 to Data7 are not sent and reach the device as null, while the long[] and int[]
        // holders are logged as bracketed lists.
        assertEquals("doPriceCalculating([0], [0], [299], null, null, null, null, [0], 500)", lastCall("Scale"));
    }

    @Test
    void fiscalPrinterPrintsReceiptsAndReadsItsDate() throws Exception {
        open("FiscalPrinter");
        call("FiscalPrinter", "BeginFiscalReceipt", "Data", "true");
        assertEquals("beginFiscalReceipt(true)", lastCall("FiscalPrinter"));

        // The String[] holder sent as Data comes back with the date string in its first element.
        String[] date = deserialize(call("FiscalPrinter", "GetDate", "Data", serialize(new String[1])).getData());
        assertEquals("181220261200", date[0]);
    }

    @Test
    void electronicJournalKeepsMarkers() throws Exception {
        open("ElectronicJournal");
        call("ElectronicJournal", "AddMarker", "Data", "M1");
        assertEquals("addMarker(\"M1\")", lastCall("ElectronicJournal"));

        // The marker text comes back in the String[] holder sent as Data2.
        String[] marker = deserialize(call("ElectronicJournal", "RetrieveCurrentMarker", "Data", "1", "Data2",
                serialize(new String[1])).getData2());
        assertEquals("M-0001", marker[0]);
    }

    @Test
    void biometricsAnswersIdentifyAndVerifyFromItsThread() throws Exception {
        open("Biometrics");
        // Identify answers in its Data5 holder, here with a first row of {0}.
        Message identify = call("Biometrics", "Identify", "Data", "1", "Data2", "1", "Data3", "true", "Data4",
                serialize(new byte[][] {{1}}), "Data5", serialize(new int[1][]), "Data6", "1000");
        assertArrayEquals(new int[] {0}, ((int[][]) deserialize(identify.getString("Data5")))[0]);

        // Verify answers in its Data6 holder, a boolean[] whose first element becomes true.
        Message verify = call("Biometrics", "Verify", "Data", "1", "Data2", "1", "Data6", serialize(new boolean[1]),
                "Data10", "1000");
        assertArrayEquals(new boolean[] {true}, (boolean[]) deserialize(verify.getString("Data6")));
        // Identify with only Data and Data2 is answered with Error.
        assertEquals("Error", _connection.request("Biometrics", "Identify", "Data", "1", "Data2", "1").getResult());
    }
}
