// Stand-in for the framework's MessageDecoder (the framework is not available): a websocket text
// frame holding one JSON object becomes a Message.
package dtv.hardware.jposservice.protocol;

import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

public class MessageDecoder implements Decoder.Text<Message> {
    @Override
    public Message decode(String argText) {
        return Message.fromJson(argText);
    }

    @Override
    public boolean willDecode(String argText) {
        return argText != null && argText.trim().startsWith("{");
    }

    @Override
    public void init(EndpointConfig argConfig) {
    }

    @Override
    public void destroy() {
    }
}
