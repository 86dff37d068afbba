package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The connection which is used for local offline communication. There is no
 * communication server; incoming messages are passed directly to the
 * registered listeners and outgoing messages are only logged.
 */
public class FakeConnection
    extends AbstractConnection
{

    /**
     * Logs under the IConnection logger, the same one WebSocketConnection uses.
     */
    private static final Logger LOG = LogManager.getLogger(IConnection.class);

    /**
     * Passes the message to the listeners registered for its subject.
     * 
     * @param argParameters service communication content
     */
    public void receiveMessage(Message argParameters)
    {
        // A null message is ignored without logging.
        if (argParameters == null)
        {
            return;
        }
        String subject = argParameters.getSubject();
        if (subject != null)
        {
            // Dispatch iterates a copy, so listeners may change registrations while they handle
            // the message.
            Set<IMessageListener> listeners = getListeners(subject);
            if (!listeners.isEmpty())
            {
                LOG.debug(() -> "received message ['" + argParameters + "']");
                for (IMessageListener listener : listeners)
                {
                    // Listeners run on the caller's thread, one after another. An exception from
                    // one stops delivery to the rest.
                    listener.handleMessage(argParameters);
                }
            }
            else
            {
                // no listeners for message
                LOG.warn(() -> "no listeners for message ['" + argParameters + "']");
            }
        }
        else
        {
            // message with no subject
            LOG.error(() -> "received message with no subject! ['" + argParameters + "']");
        }
    }

    @Override
    public boolean sendMessage(Message argParameters)
    {
        LOG.info("sendMessage: {}", argParameters);
        // Nothing is transmitted, and a null message also counts as sent.
        return true;
    }
}
