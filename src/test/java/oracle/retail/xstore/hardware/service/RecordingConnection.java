package oracle.retail.xstore.hardware.service;

import static org.junit.jupiter.api.Assertions.fail;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import oracle.retail.xstore.hardware.service.connection.FakeConnection;

/**
 * The offline connection, keeping what is sent so that a test can read it.
 */
public class RecordingConnection extends FakeConnection {
    private final List<Message> _sent = new CopyOnWriteArrayList<>();
    private int _ids;

    @Override
    public boolean sendMessage(Message argMessage) {
        _sent.add(argMessage);
        return true;
    }

    /** Passes a message with a new Id in and answers the response to it. */
    public Message request(String argSubject, String argCommand, String... argNameValues) throws InterruptedException {
        Message message = MessageBuilder.createMessage(argSubject, argCommand, argNameValues);
        String id = "t" + ++_ids;
        message.setId(id);
        receiveMessage(message);
        return await(m -> id.equals(m.getRequestId()));
    }

    /** Waits up to ten seconds for a sent message that matches. */
    public Message await(Predicate<Message> argMatch) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Message message : _sent) {
                if (argMatch.test(message)) {
                    return message;
                }
            }
        }
        return fail("no matching message among " + _sent);
    }

    /** Waits for a message with this command and Data. */
    public Message await(String argCommand, String argData) throws InterruptedException {
        return await(m -> argCommand.equals(m.getCommand()) && argData.equals(m.getData()));
    }

    /** The listener registered for a subject, such as an open device. */
    public IMessageListener listener(String argSubject) {
        return getListeners(argSubject).iterator().next();
    }
}
