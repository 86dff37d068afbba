package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.connection.IMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * Service communication path abstraction.
 *
 * Implements management of the message listener map used to route incoming
 * messages to their appropriate local subscriber.
 */
public abstract class AbstractConnection
    implements IConnection
{
    /**
     * Maps each subject to its listeners. Every read and write of this map and of its sets happens
     * while holding the map's own lock.
     */
    private final Map<String, Set<IMessageListener>> _listenerMap = new HashMap<>();

    @Override
    public void registerMessageListener(String argMessageSubject, IMessageListener argListener)
    {
        synchronized (_listenerMap)
        {
            // A subject's set is created on its first registration and is kept even after it is
            // emptied. Registering the same listener twice for a subject leaves one entry.
            Set<IMessageListener> listeners = _listenerMap.computeIfAbsent(argMessageSubject, x -> new HashSet<>());
            listeners.add(argListener);
        }
    }

    @Override
    public void unregisterMessageListener(IMessageListener argListener)
    {
        synchronized (_listenerMap)
        {
            for (Set<IMessageListener> listeners : _listenerMap.values())
            {
                listeners.remove(argListener);
            }
        }
    }

    @Override
    public void unregisterMessageListener(String argMessageSubject, IMessageListener argListener)
    {
        synchronized (_listenerMap)
        {
            Set<IMessageListener> listeners = _listenerMap.get(argMessageSubject);
            if (listeners != null)
            {
                listeners.remove(argListener);
            }
        }
    }

    /**
     * Returns a cloned set of listeners for the specified message subject
     *
     * @param subject the message subject
     * @return a copy of the listeners registered for the subject
     */
    protected Set<IMessageListener> getListeners(String subject)
    {
        Set<IMessageListener> listeners;
        synchronized (_listenerMap)
        {
            // The copy is made under the lock, so callers can iterate and call listeners without
            // the lock. A listener may then register or unregister during dispatch without a
            // ConcurrentModificationException.
            listeners = new HashSet<>(_listenerMap.getOrDefault(subject, Collections.emptySet()));
        }
        return listeners;
    }

}
