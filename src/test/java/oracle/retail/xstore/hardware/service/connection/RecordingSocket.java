/*
 * IWebSocket for tests that records each message sent over it and reports every send and close as
 * successful.
 */
package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.protocol.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.CloseReason;

/**
 * A socket that keeps what the connection sends over it.
 */
class RecordingSocket implements IWebSocket {
    /**
     * Copy-on-write, so the list can be read while messages are still being added.
     */
    final List<Message> _sent = new CopyOnWriteArrayList<>();

    @Override
    public boolean close(CloseReason argCloseReason) {
        return true;
    }

    @Override
    public String getName() {
        return "recording";
    }

    @Override
    public boolean sendMessage(Message argPayload) {
        _sent.add(argPayload);
        return true;
    }
}
