package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;
import dtv.util.DtvThreadFactory;
import dtv.util.thinclient.ThinClientInfo;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection over a single attached web socket. A watcher thread checks every 5 seconds. When no
 * socket is attached and the post-close delay has passed, it sends local listeners a CONNECTION
 * Connect message.
 */
public class WebSocketConnection
    extends AbstractConnection
{

    private static final Logger LOG = LogManager.getLogger(IConnection.class);
    /** 500ms */
    private static final int AFTER_CLOSE_CONNECTION_WAIT_DELAY = 500;

    /**
     * Volatile because verifyConnected reads it on the watcher thread without this object's lock.
     */
    private volatile IWebSocket _socket;
    /** Volatile because the watcher thread reads it without this object's lock. */
    private volatile ThinClientInfo _clientInfo;
    /**
     * Milliseconds timestamp before which the watcher does not trigger a connect. reset sets it to
     * the current time plus 500. Volatile for the same reason as _socket.
     */
    private volatile long _disconnectUntil;

    private final ScheduledExecutorService _exec = Executors.newScheduledThreadPool(3,
            DtvThreadFactory.make("ConnectionWatcher"));
    private final Object _connectImplSync = new Object();

    public WebSocketConnection()
    {
        // The first check runs after 5 s, then every 5 s. Runs never overlap. verifyConnected
        // catches what a listener throws, as an escaping exception would cancel all later checks.
        this._exec.scheduleAtFixedRate(this::verifyConnected, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Connect to the mobile server
     *
     * @param argThinClientInfo
     * @throws InterruptedException
     */
    public void connect(ThinClientInfo argThinClientInfo)
        throws InterruptedException
    {
        // reset
        reset(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Configfile triggered connection."));

        // A null argument keeps the previous client info, so the watcher connects again with the
        // old settings.
        if (argThinClientInfo != null)
        {
            _clientInfo = argThinClientInfo;

            // do not connect immediately; the connection watcher connects
            // once no socket is attached
        }
    }

    public synchronized void handleClose(CloseReason argReason, IWebSocket argWebSocket)
    {
        // Only the attached socket is detached here. A socket closing after another one replaced
        // it resets nothing, so the attached one stays.
        if (_socket == argWebSocket) {
            _socket = null;
        } else if (_socket != null) {
            return;
        }
        reset(new CloseReason(argReason.getCloseCode(), ("Connection closed by socket " + argWebSocket.getName())));
    }

    public synchronized void handleError(Throwable argException, IWebSocket argWebSocket)
    {
        // An error is handled like an abnormal close: the socket is closed and dropped, and
        // reconnecting waits 500 ms. An error on a socket that another one replaced resets nothing.
        if (_socket != null && _socket != argWebSocket) {
            return;
        }
        reset(new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, ("Connection error on socket "
                + argWebSocket.getName())));
    }

    /**
     * Passes the message to the listeners registered for its subject. When the
     * connection is reset, this method is called with a Control Close message.
     */
    public void receiveMessage(Message argParameters)
    {
        if (argParameters == null)
        {
            return;
        }

        String subject = argParameters.getSubject();
        if (subject == null)
        {
            // received message with no subject
            LOG.error("received message with no subject!");
            if (LOG.isTraceEnabled())
            {
                LOG.trace("received message with no subject! ['{}']", argParameters);
            }
            // The error response goes back over the socket. It is dropped with false while no
            // socket is attached, for example during reset.
            sendMessage(MessageBuilder.createErrorResponse(argParameters, "message with no subject"));
            return;
        }

        String command = argParameters.getCommand();
        // Dispatch iterates a copy, so listeners may change registrations while they handle the
        // message.
        Set<IMessageListener> listeners = getListeners(subject);
        if (listeners.isEmpty())
        {
            // no listeners for message
            if (LOG.isDebugEnabled())
            {
                LOG.debug("no listeners for message ['{}']", argParameters);
            }
            else
            {
                LOG.warn("no listeners for message ['{} {}']", subject, command);
            }
            sendMessage(MessageBuilder.createErrorResponse(argParameters, "no listeners for message"));
            return;
        }

        // pass message to all listeners
        if (LOG.isDebugEnabled())
        {
            LOG.debug("received message ['{}'] ", argParameters);
        }
        else
        {
            LOG.info("received message ['{} {}']", subject, command);
        }
        // Listeners run on the caller's thread. When called from reset, that thread holds this
        // object's lock.
        for (IMessageListener listener : listeners)
        {
            listener.handleMessage(argParameters);
        }
    }

    /**
     * Resets this connection to a closed state. It makes sure it is not running
     * anymore.
     */
    public synchronized void reset(CloseReason argResetReason)
    {
        if (_socket != null) {
            _socket.close(argResetReason);
            // If closing calls back into handleClose on this thread, the lock is reentrant, so the
            // nested reset runs inside this one.
            _socket = null;
        }
        // Example: a reset at t ms blocks connecting until t+500. The first watcher tick after
        // that connects.
        _disconnectUntil = System.currentTimeMillis() + AFTER_CLOSE_CONNECTION_WAIT_DELAY;
        // Listeners learn of the reset through a CONTROL Close message. If nothing listens on
        // CONTROL, the error reply is dropped because the socket is already null.
        receiveMessage(MessageBuilder.createMessage("CONTROL", "Close", new String[0]));
    }

    /**
     * Used to send an outgoing service message.
     *
     * @param argParameters content of sent service message
     * @return <code>true</code> if the message has been sent successfully,
     *         otherwise <code>false</code>
     */
    @Override
    public synchronized boolean sendMessage(Message argParameters)
    {
        // The socket is checked before the message, so a null message sent while disconnected is
        // only logged at debug.
        if (_socket == null) {
            // connection is closed
            LOG.debug("Socket closed; not sending message ['{}'] ... ", argParameters);
            return false;
        }

        if (argParameters == null)
        {
            LOG.fatal("TRYING TO SEND NULL MESSAGE", new NullPointerException());
            return false;
        }

        final String subject = argParameters.getSubject();
        final String command = argParameters.getCommand();

        if (LOG.isDebugEnabled())
        {
            LOG.debug("sending message ['{}'] ... ", argParameters);
        }
        else
        {
            LOG.info("sending message ['{}' '{}'] ... ", subject, command);
        }

        // Runs under this object's lock, so the socket's send lock is always taken inside it.
        boolean result = _socket.sendMessage(argParameters);

        if (result)
        {
            LOG.debug("sending message ['{}'] successful.", argParameters);
        }
        else
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("sending message ['{}'] failed", argParameters);
            }
            else
            {
                LOG.warn("sending message ['{} {}'] failed", subject, command);
            }
        }

        return result;
    }

    /**
     * Sets the web socket, closing any previously attached one
     *
     * @param argSocket web socket
     */
    public synchronized void setWebSocket(IWebSocket argSocket)
    {
        if (_socket != null)
        {
            _socket.close(new CloseReason(
                    CloseReason.CloseCodes.NORMAL_CLOSURE,
                    "New client connection on socket " + argSocket.getName()
            ));
        }
        // Replaces the socket without a reset, so no CONTROL Close is dispatched and the reconnect
        // delay is unchanged.
        _socket = argSocket;
    }

    /**
     * Return attached web socket
     *
     * @return the web socket
     */
    protected synchronized IWebSocket getWebSocket()
    {
        return _socket;
    }

    /**
     * Passes a connect message with the client information to the local listeners.
     *
     */
    private void connectImpl()
    {
        // Read once, so the null check and its use see the same value even if connect runs
        // meanwhile.
        ThinClientInfo clientInfo = _clientInfo;
        if (clientInfo != null)
        {
            // This only dispatches locally. It repeats on every tick until some socket is attached
            // through setWebSocket.
            receiveMessage(MessageBuilder.createMessage("CONNECTION", "Connect", new String[] { "ServerUrl",
                    clientInfo.getServerUrl(), "Token", clientInfo.getInstallToken(), "WorkstationId",
                    clientInfo.getWorkstationId(), "RetailLocationId", clientInfo.getRetailLocationId() }));
        }
    }

    private void verifyConnected()
    {
        LOG.debug("verifyConnected(socket={},disconnectUntil={}", _socket, _disconnectUntil);
        // _connectImplSync serializes connectImpl only. reset and sendMessage use this object's
        // lock instead.
        if (_socket == null && System.currentTimeMillis() > _disconnectUntil)
        {
            // connect the client
            synchronized (_connectImplSync)
            {
                try
                {
                    connectImpl();
                }
                catch (RuntimeException ex)
                {
                    LOG.error("CAUGHT EXCEPTION", ex);
                }
            }
        }
    }

}
