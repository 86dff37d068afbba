package oracle.retail.xstore.hardware.service.connection;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client endpoint. On open it attaches itself to its WebSocketConnection and authenticates, and it
 * forwards incoming messages, close and error events to that connection.
 */
public class ClientWebSocket
    extends Endpoint
    implements IWebSocket, MessageHandler.Whole<Message>
{
    private static final Logger LOG = LogManager.getLogger(ClientWebSocket.class);

    private String _name = "<UNINITIALIZED>";
    private Session _session;
    private WebSocketConnection _connection;
    private final long _retailLocationId;
    private final int _workstationId;
    private final String _token;
    private int _counter;
    /**
     * Makes sure two threads never write to the session's basic remote at the same time.
     */
    private final Object _sendLock = new Object();

    /**
     * Ctor
     * 
     * @param argConnection the connection that receives messages and socket events
     * @param argRetailLocationId the retail location id
     * @param argWorkstationId the workstation id
     * @param argToken the token for the thin client
     */
    public ClientWebSocket(WebSocketConnection argConnection, long argRetailLocationId, int argWorkstationId,
            String argToken)
    {
        _retailLocationId = argRetailLocationId;
        _workstationId = argWorkstationId;
        _token = argToken;
        setConnection(argConnection);
    }

    /**
     * Attempts to close the socket
     * @param argCloseReason
     * @return
     */
    @Override
    public boolean close(CloseReason argCloseReason)
    {
        if (_session != null)
        {
            try
            {
                // A session that is already closed gives false without calling close again, so the
                // caller can tell that no close was performed.
                if (!_session.isOpen())
                {
                    return false;
                }
                _session.close(argCloseReason);
                return true;
            }
            catch (IOException ex)
            {
                LOG.catching(ex);
            }
        }
        return false;
    }

    public WebSocketConnection getConnection()
    {
        return _connection;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void onClose(Session argSession, CloseReason argReason)
    {
        LOG.info("Connection {} has been closed because of '{}'", getName(), argReason.getReasonPhrase());
        // Cleared before the connection is notified, so any send that reaches this socket during
        // handleClose and its reset returns false instead of writing to the closed session.
        _session = null;

        if (_connection != null)
        {
            _connection.handleClose(argReason, this);
        }
    }

    @Override
    public void onError(Session argSession, Throwable argError)
    {
        LOG.error("Connection {} Failure {}", getName(), argError);

        if (_connection != null)
        {
            _connection.handleError(argError, this);
        }
    }

    @Override
    public void onMessage(Message argPayload)
    {
        final String subject = argPayload.getSubject();
        final String command = argPayload.getCommand();
        if (_connection != null)
        {
            if (LOG.isDebugEnabled())
                LOG.debug("Received message ['{}']", argPayload);
            else
                LOG.info("Received message ['{}' '{}']", subject, command);
            _connection.receiveMessage(argPayload);
        }
        else
        {
            if (LOG.isDebugEnabled())
                LOG.error("\u00b4Connection is null! Ignoring message ['{}']", argPayload);
            else
                LOG.error("\u00b4Connection is null! Ignoring message ['{} {}']", subject, command);
        }
    }

    @Override
    public void onOpen(Session argSession, EndpointConfig argEndpointConfig)
    {
        this._session = argSession;
        // Registering this object routes every decoded Message to onMessage.
        this._session.addMessageHandler(this);

        // The session id becomes the name used in logs and in close reasons.
        _name = this._session.getId();

        LOG.info("Connection {} to Xstore Mobile server has been opened.", getName());

        // attach and connect
        _connection.setWebSocket(this);

        // Authentication goes out only after the connection has switched to this socket. That
        // switch closes any socket attached before.
        sendMessage(getAuthMessage());
    }

    /**
     * Adds a sequential message id and sends the message.
     *
     * @param argPayload a formatted message
     * @return <code>true</code> if the message was sent; <code>false</code> if there is no session, the message is
     *         null or sending failed
     */
    @Override
    public boolean sendMessage(Message argPayload)
    {
        if (_session != null)
        {
            if (argPayload != null)
            {
                try
                {
                    Message message = new Message(argPayload);
                    // Ids count from 0 for each socket, so the authentication message gets id 0.
                    // The id is set on a new Message built from the payload, not on argPayload
                    // itself, under the send lock, so concurrent sends get distinct ids in order.
                    synchronized(_sendLock)
                    {
                        message.setId(String.valueOf(_counter++));
                        _session.getBasicRemote().sendObject(message);
                    }
                    return true;
                }
                catch (Exception ex)
                {
                    // Any failure, including encoding, is logged and reported as false rather than
                    // thrown.
                    LOG.catching(ex);
                }
            }
            else
            {
                LOG.error("Connection {}: Trying to send null message", getName());
            }
        }
        return false;
    }

    public void setConnection(WebSocketConnection argConnection)
    {
        _connection = argConnection;
    }

    /**
     * Returns the message used to authenticate a client connection with the service.
     *
     * @return a message with the authentication parameters
     */
    private Message getAuthMessage()
    {
        // Parameters are flat name/value pairs: RetailLocationId, WorkstationId, Token.
        return MessageBuilder.createMessage("CONNECTION", "Authenticate",
                new String[] { "RetailLocationId", String.valueOf(_retailLocationId), "WorkstationId",
                        String.valueOf(_workstationId), "Token", _token });
    }
}
