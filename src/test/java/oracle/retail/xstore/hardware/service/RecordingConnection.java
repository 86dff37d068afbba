package oracle.retail.xstore.hardware.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dtv.hardware.jposservice.protocol.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.retail.xstore.hardware.service.connection.FakeConnection;

/**
 * The offline connection, keeping what is sent so that a test can read it.
 */
public class RecordingConnection extends FakeConnection {
    private final BlockingQueue<Message> _sent = new LinkedBlockingQueue<>();

    @Override
    public boolean sendMessage(Message argMessage) {
        _sent.add(argMessage);
        return true;
    }

    /** Passes the message in and answers the next message sent. */
    public Message request(String argJson) throws InterruptedException {
        receiveMessage(Message.fromJson(argJson));
        return next();
    }

    public Message next() throws InterruptedException {
        Message message = _sent.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "nothing was sent");
        return message;
    }

    /** The next sent message with this command; the ones before it are dropped. */
    public Message next(String argCommand) throws InterruptedException {
        Message message = next();
        return argCommand.equals(message.getCommand()) ? message : next(argCommand);
    }
}
