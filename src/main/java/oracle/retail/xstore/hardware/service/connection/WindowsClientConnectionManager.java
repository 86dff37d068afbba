/*
 * Connects the local hardware service to a remote mobile server and answers every
 * CONNECTION-subject message that arrives on a WebSocketConnection. A Connect message runs an HTTP
 * handshake whose Basic password is read from the Windows credential store and may be replaced by
 * the server's reply, and then opens a WebSocket with those credentials. After that, messages
 * follow a fixed chain: an Authenticate reply leads to a CheckUpdate request, whose handling
 * stages an Xstore update and asks for CheckJreUpdate, whose handling unpacks a JRE update and
 * restarts the wrapper if either update was staged. The two update flags are fields, so they carry
 * from one message to the next. Downloads are retried and hash-checked, and Ping messages either
 * measure round-trip time or are echoed back.
 */
package oracle.retail.xstore.hardware.service.connection;

import com.micros.xstore.config.impl.netsecurity.NetSecurityConfigMgr;

import dtv.hardware.jposservice.connection.IMessageListener;
import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;
import dtv.hardware.jposservice.protocol.MessageDecoder;
import dtv.hardware.jposservice.protocol.MessageEncoder;
import dtv.ipc.server.AbstractIpcSecretHolder;
import dtv.ipc.server.SharedSecretLookupException;
import dtv.util.FileUtils;
import dtv.util.StringUtils;
import dtv.util.config.SslSettings;
import dtv.util.crypto.EncString;
import dtv.util.net.download.HttpFileDownloader;
import dtv.util.net.download.SetOfHashes;
import dtv.util.password.BasicAuthCredentials;
import dtv.util.password.IUserCredentials;
import dtv.util.password.SimpleCredentials;
import dtv.util.password.WindowsCredentialManagerHelper;
import dtv.util.zip.Zip;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.websocket.ClientEndpointConfig;

import oracle.retail.xstore.hardware.service.config.IConfig;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * {@link WindowsClientConnectionManager} is responsible for establishing connection with the MobilePOS server and
 * routing messages between Hardware Service and MobilePOS
 *
 */
public class WindowsClientConnectionManager implements IMessageListener {
    /**
     * Content type sent with the handshake POST body.
     */
    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    /**
     * Path appended to the server base URL, both for the HTTP handshake and for the WebSocket URL.
     */
    private static final String ENDPOINT = "/xstorem_gwt/hardware";
    private static final Logger LOG = LogManager.getLogger(WindowsClientConnectionManager.class);
    /**
     * Staging directory that receives a downloaded Xstore update before the restart.
     */
    private static final File LOCAL_XSTORE_UPDATE_DEST_DIR = new File("./prestart_updates/");
    /**
     * Directory into which a downloaded JRE update archive is unpacked.
     */
    private static final File LOCAL_JRE_UPDATE_DEST_DIR = new File("./jre_updates/");

    /**
     * Connection this object is registered on; replies and the early Connect success are all sent
     * through it.
     */
    private WebSocketConnection _connection;
    /**
     * Jetty JSR-356 client container, configured and started once in the constructor and reused
     * for every connectToServer call.
     */
    private ClientContainer _container = new ClientContainer();
    /**
     * HTTP client used only for the handshake POST in testConnection; it is built from the
     * container's SSL context factory.
     */
    private HttpClient _httpClient;
    private ClientWebSocket _socket;
    /**
     * Last measured round-trip time in milliseconds; it stays -1 until the first valid Ping reply
     * arrives.
     */
    private long _pingRtt = -1;
    /**
     * Set once an Xstore update has been staged, and never cleared by this class; it is read when
     * CheckJreUpdate is handled to decide on a restart.
     */
    private boolean _hasXstoreUpdate;
    private boolean _hasJreUpdate;

    /**
     * Registers for CONNECTION messages first, then configures TLS and starts both clients; any
     * exception from those steps is only logged, so the object is still created.
     */
    public WindowsClientConnectionManager(IConfig argConfig, WebSocketConnection argConnection) {
        setConnection(argConnection);

        try {
            // TLS options must be applied to the factory before the container starts, because a
            // started factory takes no further configuration.
            decorateSslContextFactory(argConfig,_container.getClient().getSslContextFactory());

            // Text and binary messages are each limited to 1024 * 1024 = 1,048,576 bytes (1 MiB).
            _container.setDefaultMaxBinaryMessageBufferSize(1024 * 1024);
            _container.setDefaultMaxTextMessageBufferSize(1024 * 1024);
            _container.start();

            _httpClient = new HttpClient(_container.getSslContextFactory());
            // Redirects are not followed, so a 3xx reply to the handshake ends up in the non-200
            // check in testConnection.
            _httpClient.setFollowRedirects(false);
            _httpClient.start();
        } catch (Exception ex) {
            LOG.catching(ex);
        }
    }

    /**
     * Message handler (message listener) for CONNECTION subject. Handles: - establishing a connection and - handling
     * ping calls to verify client RTT
     *
     * @param argParameters
     *            event object passed from caller
     */
    @Override
    public void handleMessage(final Message argParameters) {
        // Stays null for commands that send nothing back, such as a successful Connect (which
        // replies from inside connectToServer), CheckJreUpdate, or a Ping reply.
        Message response = null;
        try {
            if ("CONNECTION".equals(argParameters.getSubject())) {
                String command = argParameters.getCommand();
                switch (command) {
                case "Connect":
                    response = connectToServer(argParameters);
                    break;
                case "CheckUpdate":
                    // Boolean.getBoolean reads the system property, so
                    // -Ddev.hardwareServer.checkupdate.skip=true skips staging, but the
                    // CheckJreUpdate request is still sent below.
                    if (Boolean.getBoolean("dev.hardwareServer.checkupdate.skip")) {
                        LOG.info("Skipping Xstore Update check");
                    } else {
                        File localXstoreUpdateFile = null;
                        // When this property is set, the named local file is staged as the update
                        // and the Location field is ignored.
                        String hsOverrideFileName = System.getProperty("dev.hardwareService.checkupdate.override");

                        if (hsOverrideFileName != null) {
                            LOG.info("Found dev override for Xstore Update: {}", hsOverrideFileName);
                            localXstoreUpdateFile = new File(hsOverrideFileName);
                        } else {
                            String url = argParameters.getString("Location");
                            if (StringUtils.isEmpty(url)) {
                                LOG.info("No pending Xstore update");
                            } else {
                                LOG.info("Found pending Xstore update: {}", url);
                                // The file is first downloaded into ./tmp under the last path
                                // segment of the URL, then moved into the staging directory.
                                localXstoreUpdateFile = new File("./tmp", getFileNameFromUrl(url).getName());
                                boolean success = downloadFile(argParameters, localXstoreUpdateFile);
                                // A failed download is removed when the JVM exits, and the null
                                // stops it from being staged.
                                if (!success) {
                                    localXstoreUpdateFile.deleteOnExit();
                                    localXstoreUpdateFile = null;
                                }
                            }
                        }

                        if (localXstoreUpdateFile != null) {
                            LOG.info("Moving downloaded file {} to '{}'", localXstoreUpdateFile.getName(),
                                    LOCAL_XSTORE_UPDATE_DEST_DIR);
                            FileUtils.buildDirectoryAsNeeded(LOCAL_XSTORE_UPDATE_DEST_DIR);
                            // The file is moved, not copied, so ./tmp no longer holds it
                            // afterwards.
                            FileUtils.moveFileToDir(localXstoreUpdateFile, LOCAL_XSTORE_UPDATE_DEST_DIR);
                            _hasXstoreUpdate = true;
                            LOG.info("Setting flag 'hasXstoreUpdate' to {}", _hasXstoreUpdate);
                        }
                    }
                    // Whether or not an update was found, the chain goes on by asking the server
                    // about a JRE update and sending the running java.version.
                    response = MessageBuilder.createMessage("CONNECTION", "CheckJreUpdate",
                            new String[] { "JreVersion", System.getProperty("java.version") });
                    break;
                case "CheckJreUpdate":
                    if (Boolean.getBoolean("dev.hardwareServer.checkjreupdate.skip")) {
                        LOG.info("Skipping JRE Update check");
                    } else {
                        File localJreUpdateFile = null;
                        String jreOverrideFileName = System.getProperty("dev.hardwareService.checkjreupdate.override");

                        if (jreOverrideFileName != null) {
                            LOG.info("Found dev override for JRE update: {}", jreOverrideFileName);
                            localJreUpdateFile = new File(jreOverrideFileName);
                        } else {
                            String url = argParameters.getString("Location");
                            if (StringUtils.isEmpty(url)) {
                                LOG.info("No pending JRE update");
                            } else {
                                LOG.info("Found pending JRE update: {}", url);
                                localJreUpdateFile = new File("./tmp", getFileNameFromUrl(url).getName());
                                boolean success = downloadFile(argParameters, localJreUpdateFile);
                                // Unlike the Xstore file, the JRE archive is removed on exit even
                                // after a successful download, because only its unpacked contents
                                // are kept.
                                localJreUpdateFile.deleteOnExit();
                                if (!success) {
                                    localJreUpdateFile = null;
                                }
                            }
                        }

                        if (localJreUpdateFile != null) {
                            LOG.info("Unpacking downloaded file {} to '{}'", localJreUpdateFile.getName(),
                                    LOCAL_JRE_UPDATE_DEST_DIR);
                            FileUtils.buildDirectoryAsNeeded(LOCAL_JRE_UPDATE_DEST_DIR);

                            try {
                                // An unpack failure is only logged and leaves _hasJreUpdate
                                // unchanged, but a restart can still happen below if an Xstore
                                // update was staged earlier.
                                Zip.unzip(localJreUpdateFile, LOCAL_JRE_UPDATE_DEST_DIR);
                                _hasJreUpdate = true;
                                LOG.info("Setting flag 'hasJreUpdate' to {}", _hasJreUpdate);
                            } catch (IOException e) {
                                LOG.error("Failed to unpack JRE update.", e);
                            }
                        }
                    }

                    // Both flags are checked here because this is the last step of the update
                    // chain; the Xstore flag was set while CheckUpdate was being handled.
                    if (_hasXstoreUpdate || _hasJreUpdate) {
                        LOG.info("Update file is present - restarting application.");
                        WrapperManager.restart();
                    }
                    break;
                case "Authenticate":
                    // A non-null request id marks this as the server's reply to an earlier
                    // request; Authenticate messages without one get no answer.
                    if (argParameters.getRequestId() != null) {
                        LOG.info("Connection attempt to mobile server yielded result: '{}'", argParameters.getResult());
                        // Starts the update chain by sending the base, customer and patch versions
                        // taken from system properties.
                        response = MessageBuilder.createMessage("CONNECTION", "CheckUpdate",
                                new String[] { "BaseVersion", System.getProperty("x.version"), "CustVersion",
                                        System.getProperty("cust.version"), "PatchVersion",
                                        System.getProperty("patch.version") });
                    }
                    break;
                case "Ping":
                    // A request id marks the reply to a ping this side sent; a message without one
                    // is a ping from the server and is echoed back.
                    if (argParameters.getRequestId() != null) {
                        String timestamp = argParameters.getData();
                        if (!StringUtils.isEmpty(timestamp)) {
                            // The data holds the send time in epoch milliseconds, so data 1000
                            // received at 1045 gives an RTT of 45 ms; data that is not a number
                            // throws and becomes an error response.
                            _pingRtt = System.currentTimeMillis() - Long.parseLong(argParameters.getData());
                            LOG.debug(() -> "Current RTT to mobile client: " + _pingRtt + " ms.");
                        } else {
                            LOG.warn(() -> "Received illegal ping response '" + argParameters + "'");
                        }
                    } else {
                        response = MessageBuilder.createSuccessDataResponse(argParameters, argParameters.getData());
                    }
                    break;
                default:
                    LOG.warn(() -> "got message with unknown command: ['" + argParameters + "']");
                    response = MessageBuilder.createErrorResponse(argParameters, "unknown command");
                    break;
                }
            } else {
                LOG.warn(() -> "got message with wrong subject: ['" + argParameters + "']");
                response = MessageBuilder.createErrorResponse(argParameters, "wrong subject");
            }
        } catch (Throwable ex) {
            LOG.catching(ex);
            // Any throwable, including a RuntimeException from an interrupted retry sleep, becomes
            // an error response rather than escaping the listener.
            response = MessageBuilder.createErrorResponse(argParameters, ex);
        }

        // Null-guarded because several branches deliberately send nothing.
        if (response != null) {
            _connection.sendMessage(response);
        }
    }

    /**
     * Takes the text after the last '/', so "a/b/update.zip" gives "update.zip"; with no '/' the
     * index is -1 + 1 = 0 and the whole string is used.
     */
    private File getFileNameFromUrl(String argUrl) {
        return new File(argUrl.substring(argUrl.lastIndexOf('/') + 1));
    }

    /**
     * Downloads a file using details in the <code>argParameters</code> parameter and saves to on the provided
     * <code>argLocalFile</code> location.
     *
     * @param argParameters
     *            a message parameters sent by the referenced server
     * @param argLocalFile
     *            a local {@link File} to save the downloaded file
     * @return true if a file has been downloaded and false otherwise.
     */
    protected boolean downloadFile(Message argParameters, File argLocalFile) {
        // Every download detail, including the expected hash and the digest algorithm name, comes
        // from fields of the same server message.
        String location = argParameters.getString("Location");
        String hash = argParameters.getString("Hash");
        String hashType = argParameters.getString("HashType");
        String secret = argParameters.getString("Secret");
        // Any value other than a case-insensitive "true", including a missing field, selects the
        // customer-id and Secret credentials.
        boolean extensionStore = Boolean.parseBoolean(argParameters.getString("ExtensionStore"));
        if (location != null) {
            URL remoteUrl;
            // Counts from 1, so with the default of 5 retries the loop runs attempts 1 to 5.
            int updateAttemptIndex = 1;
            try {
                remoteUrl = new URL(location);
            } catch (MalformedURLException ex) {
                LOG.error("Incorrect update file URL: ", ex);
                return false;
            }

            // getRetries and getRetryIntervalMillis are read again on every pass, so they follow
            // the system properties at the moment of each check.
            while (updateAttemptIndex <= getRetries()) {
                try {
                    LOG.info("Attempt #{} Downloading update file.", updateAttemptIndex);
                    HttpFileDownloader downloader = new HttpFileDownloader();
                    // Extension-store downloads use the user name and password sent in the
                    // message; other downloads use the customer.id system property with the
                    // message's Secret.
                    if (extensionStore) {
                        downloader.setUserName(argParameters.getString("DownloadUsername"));
                        downloader.setPasswordHolder(
                                new AbstractIpcSecretHolderExtension(argParameters.getString("DownloadPassword")));
                    } else {
                        downloader.setUserName(System.getProperty("customer.id"));
                        downloader.setPasswordHolder(new AbstractIpcSecretHolderExtension(secret));
                    }
                    downloader.setNumberOfRetries(1); // 1, so there will be only single retry
                                                      // done by this class
                    downloader.setIntervalBetweenRetriesInMillis(getRetryIntervalMillis());
                    // The downloader returns the hashes it computed over the saved file, and one
                    // of them is compared below.
                    SetOfHashes hashes = downloader.downloadFile(remoteUrl, argLocalFile);

                    LOG.info("Attempt #{} Checking hash.", updateAttemptIndex);
                    // A missing Hash field throws here, inside the try, so it is treated like any
                    // other failed attempt.
                    if (hash.equals(hashes.getHash(hashType))) {
                        LOG.info("Attempt #{} Successfully downloaded file {}.", updateAttemptIndex,
                                argLocalFile.getName());
                        return true;
                    } else {
                        LOG.error("Attempt #{} Hash mismatch detected.", updateAttemptIndex);
                    }
                } catch (Exception e) {
                    LOG.error("Attempt #" + updateAttemptIndex + " failed with error:", e);
                }
                // Every failed attempt, the last one included, is followed by a pause of the retry
                // interval before the loop condition is checked.
                LOG.error("Retrying in {} ms", getRetryIntervalMillis());
                try {
                    Thread.sleep(getRetryIntervalMillis());
                    ++updateAttemptIndex;
                } catch (InterruptedException ex) {
                    // Interruption ends all retries, and the exception reaches the Throwable
                    // handler in handleMessage.
                    throw new RuntimeException(ex);
                }
            }

            LOG.error("Unable to retrieve update in {} attempts - aborting", getRetries());
        }
        return false;
    }

    /**
     * Number of download attempts, taken from config.downloader.retries and defaulting to 5.
     */
    protected int getRetries() {
        return Integer.getInteger("config.downloader.retries", 5);
    }

    /**
     * Pause after each failed attempt in milliseconds, taken from
     * config.downloader.retryIntervalMillis and defaulting to 15000.
     */
    protected int getRetryIntervalMillis() {
        return Integer.getInteger("config.downloader.retryIntervalMillis", 15000);
    }

    /**
     * Moves the listener from the old connection to the new one so that messages are not handled
     * twice; the argument must not be null, because it is dereferenced right away.
     */
    public void setConnection(WebSocketConnection argConnection) {
        if (_connection != null) {
            _connection.unregisterMessageListener(this);
        }
        _connection = argConnection;
        _connection.registerMessageListener("CONNECTION", this);
    }

    /**
     * Returns an error message only when the token or server URL is missing; on success it returns
     * null because the success reply has already been sent.
     */
    protected Message connectToServer(final Message argParameters) throws Exception {
        Message response = null;
        // Both ids are parsed before the empty checks, so a missing or non-numeric id throws, and
        // handleMessage replies with the exception rather than "missing parameters".
        long retailLocationId = Long.parseLong(argParameters.getString("RetailLocationId"));
        int workstationId = Integer.parseInt(argParameters.getString("WorkstationId"));
        String token = argParameters.getString("Token");
        String baseUrl = argParameters.getString("ServerUrl");
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(baseUrl)) {
            LOG.warn(() -> "got message with missing parameters: ['" + argParameters + "']");
            response = MessageBuilder.createErrorResponse(argParameters, "missing parameters");
        } else {
            // Only the first "http" is replaced, so an http base gives a ws URL and an https base
            // gives a wss URL, each with the endpoint path added.
            String url = baseUrl.replaceFirst("http", "ws") + ENDPOINT;
            // Each Connect replaces the stored socket with a new one bound to the same connection
            // and identity.
            _socket = new ClientWebSocket(_connection, retailLocationId, workstationId, token);

            // Success is reported before the handshake, so a later handshake failure reaches the
            // caller as a separate error response from handleMessage.
            _connection.sendMessage(MessageBuilder.createSuccessResponse(argParameters));

            // The HTTP handshake runs first so that the WebSocket upgrade can send the credentials
            // it returns, which may include a password newly issued by the server.
            final IUserCredentials creds = testConnection(retailLocationId, workstationId, token, baseUrl);

            // Adds a Basic Authorization header to the WebSocket upgrade request, built from the
            // handshake credentials.
            ClientEndpointConfig.Configurator configurator = new ClientEndpointConfig.Configurator() {
                @Override
                public void beforeRequest(Map<String, List<String>> argHeaders) {
                    if (creds != null) {
                        argHeaders.put("Authorization", Arrays.asList(BasicAuthCredentials
                                .encodeBasicCredentialsHeader(creds.getUserName(), creds.getPassword(),
                                        StandardCharsets.UTF_8)));
                    }
                }
            };

            // Messages on the socket are encoded and decoded with the Message protocol classes.
            ClientEndpointConfig config = ClientEndpointConfig.Builder.create()
                    .decoders(Arrays.asList(MessageDecoder.class)).encoders(Arrays.asList(MessageEncoder.class))
                    .configurator(configurator).build();

            _container.connectToServer(_socket, config, URI.create(url));
        }
        return response;
    }

    /**
     * Each certificate and client-auth option comes from the config and defaults to false when it
     * is not set.
     */
    protected void decorateSslContextFactory(IConfig argConfig, SslContextFactory argFactory) {
        argFactory.setValidatePeerCerts(argConfig.getFlag("SSL.ValidatePeerCerts", false));
        argFactory.setValidateCerts(argConfig.getFlag("SSL.ValidateCerts", false));
        argFactory.setNeedClientAuth(argConfig.getFlag("SSL.NeedClientAuth", false));
        argFactory.setWantClientAuth(argConfig.getFlag("SSL.WantClientAuth", false));
        argFactory.setEnableOCSP(argConfig.getFlag("SSL.EnableOCSP", false));
        argFactory.setTrustAll(argConfig.getFlag("SSL.TrustAll", false));
        try {
            // Uses the Windows root certificate store as the trust store; it is loaded with null
            // stream and password because it needs no file, and a failure leaves the factory's
            // default trust store in place.
            KeyStore store = KeyStore.getInstance("Windows-ROOT");
            store.load(null, null);
            // The lambda means the alias list is built only when debug logging is on.
            LOG.debug(() -> "Available Certificates: " + getCertList(store) + "\n" + store);
            argFactory.setTrustStore(store);
        } catch (Exception ex) {
            LOG.error("Exception while accessing built-in Windows certificate store", ex);
        }

        try {

            // Protocols and cipher suites are narrowed to those the JVM's default SSL context
            // supports and that the net-security settings allow.
            SslSettings settings = new NetSecurityConfigMgr().getCurrentContextSettings();
            // SSL related properties using the NetSecurityConfigMgr's settings
            SSLContext context = SSLContext.getDefault();
            SSLParameters supported = context.getSupportedSSLParameters();
            String[] enabledProtocols = settings.getFilteredProtocols(supported.getProtocols());
            String[] enabledCipherSuites = settings.getFilteredCipherSuites(supported.getCipherSuites());

            // setThe cipher suites that are allowed for TLS/SSL connection
            argFactory.setIncludeCipherSuites(enabledCipherSuites);
            argFactory.setIncludeProtocols(enabledProtocols);

            // Sets the SSLContext protocol name taken from the same settings.
            argFactory.setProtocol(settings.getSslContextType());
        } catch (NoSuchAlgorithmException ex) {
            LOG.catching(Level.FATAL, ex);
        }
    }

    /**
     * Joins the store's aliases with ", ", or returns an empty string if the store cannot list
     * them.
     */
    protected String getCertList(KeyStore argStore) {
        try {
            return Collections.list(argStore.aliases()).stream().collect(Collectors.joining(", "));
        } catch (KeyStoreException ex) {
            LOG.catching(ex);
            return "";
        }
    }

    /**
     * Returns a blank password when no credential is stored under the name, so a first connection
     * can still try the handshake.
     */
    protected EncString readCredential(String argName, byte[] argEntropy) {
        WindowsCredentialManagerHelper.IWindowsCredential creds =
                WindowsCredentialManagerHelper.readCredential(argName, argEntropy);
        return creds == null ? EncString.blank() : creds.getPassword();

    }

    /**
     * The handshake uses user name location/workstation/token and the stored password; a password
     * in the reply replaces the stored one and is saved, and the returned credentials are the ones
     * the WebSocket upgrade sends.
     */
    protected IUserCredentials testConnection(long argRetailLocationId, int argWorkstationId, String argInstallToken,
            String argBaseUrl) throws IOException {
        // Credential target name, for example "Xstore 101 3" for location 101 and workstation 3.
        String targetName = "Xstore " + argRetailLocationId + " " + argWorkstationId;
        // The token's UTF-8 bytes serve as extra entropy when reading and writing, so a credential
        // saved with one token is read back with that same token.
        byte[] additionalEntropy = argInstallToken.getBytes(StandardCharsets.UTF_8);
        EncString password = readCredential(targetName, additionalEntropy);
        // For location 101, workstation 3 and token abc this yields "101/3/abc".
        String user = new HardwareClientBasicAuthUserName().setRetailLocationId(argRetailLocationId)
                .setWorkstationId(argWorkstationId).setInstallToken(argInstallToken).getUserName();

        String authStringEnc = BasicAuthCredentials.encodeBasicCredentialsHeader(user, password, StandardCharsets.UTF_8);
        // The body is a CONNECTION Handshake message with no fields, sent as JSON.
        String message = MessageBuilder.createMessage("CONNECTION", "Handshake", new String[0]).asJson();

        try {
            ContentResponse response = _httpClient.POST(new URI(argBaseUrl + ENDPOINT))
                    .header(HttpHeader.AUTHORIZATION, authStringEnc)
                    .content(new StringContentProvider(message), CONTENT_TYPE_APPLICATION_JSON).send();

            // Any status other than 200, redirects included, fails the handshake with an
            // IOException.
            if (response.getStatus() != 200) {
                throw new IOException("Got status response: " + response.getStatus());
            }
            // A reply without data keeps the password that was read from the credential store.
            String data = Message.fromJson(response.getContentAsString()).getData();
            if (data != null) {
                password = EncString.valueOf(data.toCharArray());

                writeCredential(targetName, password, additionalEntropy);
            }
            return new SimpleCredentials(user, password);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Stores the credential with the same string as both target name and user name.
     */
    protected void writeCredential(String argName, EncString argCredential, byte[] argEntropy) {
        WindowsCredentialManagerHelper.writeCredential(argName, argName, argCredential, argEntropy);
    }

    /**
     * Secret holder for the downloader that answers every lookup and every new-secret request with
     * the one secret given to it and does nothing on save.
     */
    private final class AbstractIpcSecretHolderExtension extends AbstractIpcSecretHolder {
        private final String _secret;
        private AbstractIpcSecretHolderExtension(String argSecret) {
            this._secret = argSecret;
        }

        @Override
        protected void saveSecretToDb(String argSecret) {
        }

        @Override
        protected void saveSecretToFile(String argSecret) throws IOException {
        }

        @Override
        protected String newSecret() {
            return _secret;
        }

        @Override
        protected String lookupSecretFromDb() throws SharedSecretLookupException {
            return _secret;
        }

        @Override
        protected String lookupSecretFromFile() {
            return _secret;
        }
    }

    /**
     * Basic Authentication user name value object in the format retailLocationId/workstationId/installToken.
     */
    static class HardwareClientBasicAuthUserName {
        /**
         * Fields are filled through the chained setters; a new instance holds 0, 0 and null.
         */
        private long _retailLocationId;
        private int _workstationId;
        private String _installToken;

        /**
         * Create user object from string (split)
         *
         * @param argUsername
         *            is used
         * @return {@link HardwareClientBasicAuthUserName}, or null if the user name does not have three parts
         */
        public static HardwareClientBasicAuthUserName fromUserName(String argUsername) {
            // Splits the composite name on '/', so "101/3/abc" gives the three parts 101, 3 and
            // abc.
            String[] userName = StringUtils.split(argUsername, '/');

            // Needs exactly three parts, so a token containing '/' makes this return null; a
            // non-numeric id part throws NumberFormatException.
            if (userName.length == 3) {
                return new HardwareClientBasicAuthUserName().setRetailLocationId(Long.parseLong(userName[0]))
                        .setWorkstationId(Integer.parseInt(userName[1])).setInstallToken(userName[2]);
            } else {
                return null;
            }
        }

        /** Gets the install token. */
        public String getInstallToken() {
            return _installToken;
        }

        /** Gets the retail location id. */
        public long getRetailLocationId() {
            return _retailLocationId;
        }

        /** Gets the composite user name. */
        public String getUserName() {
            // Joins the fields with '/', giving the format that fromUserName parses.
            return new StringBuilder().append(_retailLocationId).append('/').append(_workstationId).append('/')
                    .append(_installToken).toString();
        }

        /** Gets the workstation id. */
        public int getWorkstationId() {
            return _workstationId;
        }

        /** Sets the install token. */
        public HardwareClientBasicAuthUserName setInstallToken(String argInstallToken) {
            _installToken = argInstallToken;
            return this;
        }

        /**
         * Sets Retail Location ID of the device.
         *
         * @param argRetailLocationId
         *            the retail location id
         */
        public HardwareClientBasicAuthUserName setRetailLocationId(long argRetailLocationId) {
            _retailLocationId = argRetailLocationId;
            return this;
        }

        /** Sets the workstation id. */
        public HardwareClientBasicAuthUserName setWorkstationId(int argWorkstationId) {
            _workstationId = argWorkstationId;
            return this;
        }

        @Override
        public String toString() {
            // Renders the three fields as JSON-style text, with the install token included.
            return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                    .append("retailLocationId", _retailLocationId)
                    .append("workstationId", _workstationId)
                    .append("token", _installToken).build();
        }

    }
}
