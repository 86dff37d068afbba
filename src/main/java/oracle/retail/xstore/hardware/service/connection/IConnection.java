package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;

/**
 * HardwareService communication path abstraction.
 */
public interface IConnection {

    //-----------------------------------------------------------------------------
    /**
     * If this class implements an async aggregator, this method will return the
     * last pooled message. The default implementation throws
     * {@link UnsupportedOperationException}.
     * 
     * @return last message
     */
    default Message getAvailableMessage() {
        // Throws unless overridden, so callers must know that the connection pools messages before
        // calling this.
        throw new UnsupportedOperationException();
    }

    /**
     * If this class implements an async aggregator, this method will return the
     * last pooled message and remove it from the pool. The default
     * implementation throws {@link UnsupportedOperationException}.
     * 
     * @return last message
     */
    default Message getNextMessage() {
        // Same contract as getAvailableMessage, except that an overriding implementation also
        // removes the returned message from the pool. Without an override it throws just the same.
        throw new UnsupportedOperationException();
    }

    //-----------------------------------------------------------------------------
    /**
     * Registers a listener for messages with the given subject.
     * 
     * @param argMessageSubject the message subject id
     * @param argListener listener for messages with the subject
     */
    void registerMessageListener(String argMessageSubject, IMessageListener argListener);

    /**
     * Used to send an outgoing service message.
     * 
     * @param argParameters content of sent service message
     * @return <code>true</code> if the message has been sent successfully,
     *         otherwise <code>false</code>
     */
    boolean sendMessage(Message argParameters);

    /**
     * Removes the listener from all subjects
     * 
     * @param argListener to be removed
     */
    void unregisterMessageListener(IMessageListener argListener);

    /**
     * Removes the listener from the subject
     * 
     * @param argMessageSubject the subject to unregister listener from
     * @param argListener to be removed
     */
    void unregisterMessageListener(String argMessageSubject, IMessageListener argListener);
}
