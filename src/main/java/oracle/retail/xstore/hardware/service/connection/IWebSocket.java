package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.protocol.Message;

import javax.websocket.CloseReason;

/**
 * An interface for a websocket to send messages as well as get a descriptive name for the web socket
 */
public interface IWebSocket
{
    /**
     * Attempt to close the socket with a reason
     * @param argCloseReason
     * @return
     */
    boolean close(CloseReason argCloseReason);

    /**
     * Returns the descriptive name for the socket
     * @return
     */
    String getName();

    /**
     * Sends the message to the underlying socket.
     * @param argPayload
     */
    boolean sendMessage(Message argPayload);
}
