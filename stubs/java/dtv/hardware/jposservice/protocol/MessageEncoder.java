// Stand-in for the framework's MessageEncoder (the framework is not available): a Message is sent
// as one JSON object per websocket text frame.
package dtv.hardware.jposservice.protocol;

import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class MessageEncoder implements Encoder.Text<Message> {
    @Override
    public String encode(Message argMessage) {
        return argMessage.asJson();
    }

    @Override
    public void init(EndpointConfig argConfig) {
    }

    @Override
    public void destroy() {
    }
}
