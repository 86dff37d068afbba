// Stand-in for the mobile POS server (a server that commands this service; it is not rebuilt): a
// small server on loopback. It writes the mobile app's settings file into the folder the service
// watches (playing the mobile app), answers the handshake POST on the connection manager's endpoint
// (checking the Basic user retailLocationId/workstationId/installToken, issuing a new password in
// Data), accepts the websocket there only with that user and the issued password, prints every
// message it receives, sends each JSON line typed on its standard input, answers Authenticate,
// CheckUpdate and CheckJreUpdate (offering the update file and JRE zip named on its command line,
// served over HTTP with Basic auth and their real SHA-256 hash), and pings.
package standin;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;
import dtv.util.ResourceUtils;
import dtv.util.config.SystemPropertiesLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class MobileServer {
    /** The connection manager's endpoint. */
    public static final String ENDPOINT = "/xstorem_gwt/hardware";
    private static final String DOWNLOADS = "/updates/";
    private static final String RETAIL_LOCATION_ID = "101";
    private static final String WORKSTATION_ID = "1";

    private final Server _server;
    private final File _update;
    private final File _jreUpdate;
    private final String _user;
    private final String _installToken = UUID.randomUUID().toString();
    private final Map<String, String> _downloadSecrets = new ConcurrentHashMap<>();
    private final List<Message> _received = new CopyOnWriteArrayList<>();
    private final List<String> _downloads = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService _pings = Executors.newSingleThreadScheduledExecutor();
    private volatile String _password;
    private volatile Session _session;

    /**
     * @param argPort the port on loopback, 0 for any free one
     * @param argUpdate the update file offered on CheckUpdate, or null
     * @param argJreUpdate the JRE zip offered on CheckJreUpdate, or null
     */
    public MobileServer(int argPort, File argUpdate, File argJreUpdate) {
        _server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), argPort));
        _update = argUpdate;
        _jreUpdate = argJreUpdate;
        _user = RETAIL_LOCATION_ID + "/" + WORKSTATION_ID + "/" + _installToken;
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HardwareServlet()), ENDPOINT);
        context.addServlet(new ServletHolder(new DownloadServlet()), DOWNLOADS + "*");
        _server.setHandler(context);
    }

    /** Starts the server; system.properties gives it the download user (customer.id). */
    public void start() throws Exception {
        new SystemPropertiesLoader().loadSystemProperties();
        _server.start();
        System.out.println("Mobile server stand-in at " + getServerUrl());
    }

    public void stop() throws Exception {
        _pings.shutdownNow();
        _server.stop();
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
    }

    /** The messages received from the service so far. */
    public List<Message> getReceived() {
        return _received;
    }

    /** The downloads asked for so far, each as "file name HTTP status". */
    public List<String> getDownloads() {
        return _downloads;
    }

    /**
     * Writes the mobile app's settings file into the folder that the service's HwsConfig names
     * (appx.appdata), below the service's working directory.
     */
    public Path writeSettingsFile(File argServiceDir) throws IOException {
        Properties config = ResourceUtils.getProperties("HwsConfig");
        Path file = argServiceDir.toPath().resolve(config.getProperty("appx.appdata"))
                .resolve(config.getProperty("appx.triggerfile", "mobileappdata.properties"));
        Properties settings = new Properties();
        settings.setProperty("serverUrl", getServerUrl());
        settings.setProperty("installToken", _installToken);
        settings.setProperty("workstationId", WORKSTATION_ID);
        settings.setProperty("retailLocationId", RETAIL_LOCATION_ID);
        Files.createDirectories(file.getParent());
        Path written = Files.createTempFile(file.getParent(), "settings", ".tmp");
        try (Writer out = Files.newBufferedWriter(written)) {
            settings.store(out, "Written by the mobile server stand-in");
        }
        Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.out.println("Wrote " + file);
        return file;
    }

    /** Sends one JSON message to the service; false when no service is connected. */
    public boolean send(String argJson) throws IOException {
        Session session = _session;
        if (session == null || !session.isOpen()) {
            System.out.println("-- not connected, not sent: " + argJson);
            return false;
        }
        String json = Message.fromJson(argJson).asJson();
        System.out.println(">> " + json);
        session.getRemote().sendString(json);
        return true;
    }

    /** Closes the service's websocket. */
    public void closeSession() {
        Session session = _session;
        if (session != null) {
            session.close(1000, "closed by the mobile server stand-in");
        }
    }

    /** Sends a Ping with the current time as Data every argSeconds seconds. */
    public void startPings(int argSeconds) {
        _pings.scheduleAtFixedRate(() -> {
            try {
                if (_session != null) {
                    send(MessageBuilder.createMessage("CONNECTION", "Ping", "Id", "ping-" + System.nanoTime(), "Data",
                            Long.toString(System.currentTimeMillis())).asJson());
                }
            } catch (IOException ex) {
                System.out.println("-- ping failed: " + ex);
            }
        }, argSeconds, argSeconds, TimeUnit.SECONDS);
    }

    /**
     * Starts the service (HardwareService main) in the working directory, with this program's class
     * path and the stand-in devices' jpos.xml; its output goes to service.log there.
     */
    public static Process startService(File argDir, List<String> argJvmArgs) throws Exception {
        Files.createDirectories(argDir.toPath());
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Djpos.config.populatorFile=" + Paths.get(MobileServer.class.getResource("/jpos.xml").toURI()));
        command.addAll(argJvmArgs);
        command.addAll(Arrays.asList("-cp", classPath, "oracle.retail.xstore.hardware.service.HardwareService"));
        return new ProcessBuilder(command).directory(argDir).redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(new File(argDir, "service.log"))).start();
    }

    private static String[] basicCredentials(String argHeader) {
        if (argHeader == null || !argHeader.startsWith("Basic ")) {
            return new String[] {"", ""};
        }
        String credentials = new String(Base64.getDecoder().decode(argHeader.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? new String[] {credentials, ""}
                : new String[] {credentials.substring(0, colon), credentials.substring(colon + 1)};
    }

    private static void refuse(HttpServletResponse argResponse) throws IOException {
        argResponse.setHeader("WWW-Authenticate", "Basic realm=\"mobile server stand-in\"");
        argResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private void received(String argText) throws Exception {
        System.out.println("<< " + argText);
        Message message = Message.fromJson(argText);
        _received.add(message);
        if (!"CONNECTION".equals(message.getSubject()) || message.getRequestId() != null) {
            return;
        }
        switch (message.getCommand()) {
            case "Authenticate":
                send(MessageBuilder.createSuccessResponse(message).asJson());
                break;
            case "CheckUpdate":
                send(offer(message, _update).asJson());
                break;
            case "CheckJreUpdate":
                send(offer(message, _jreUpdate).asJson());
                break;
            default:
                break;
        }
    }

    /** A success response that offers the file, when there is one: its location, hash and a download secret. */
    public Message offer(Message argRequest, File argFile) throws Exception {
        Message response = MessageBuilder.createSuccessResponse(argRequest);
        if (argFile != null) {
            String secret = UUID.randomUUID().toString();
            _downloadSecrets.put(argFile.getName(), secret);
            response.set("Location", getServerUrl() + DOWNLOADS + argFile.getName());
            response.set("HashType", "SHA-256");
            response.set("Hash", HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(argFile.toPath()))));
            response.set("Secret", secret);
        }
        return response;
    }

    /** The handshake (POST) and the websocket, on the same path. */
    private final class HardwareServlet extends WebSocketServlet {
        private static final long serialVersionUID = 1L;

        @Override
        public void configure(WebSocketServletFactory argFactory) {
            argFactory.setCreator((argRequest, argResponse) -> {
                String[] credentials = basicCredentials(argRequest.getHeader("Authorization"));
                if (_user.equals(credentials[0]) && credentials[1].equals(_password)) {
                    return new ServiceSocket();
                }
                System.out.println("-- websocket refused for user '" + credentials[0] + "'");
                try {
                    argResponse.sendForbidden("wrong credentials");
                } catch (IOException ex) {
                    System.out.println("-- " + ex);
                }
                return null;
            });
        }

        @Override
        protected void doPost(HttpServletRequest argRequest, HttpServletResponse argResponse) throws IOException {
            String body = argRequest.getReader().lines().collect(Collectors.joining());
            String user = basicCredentials(argRequest.getHeader("Authorization"))[0];
            System.out.println("<< POST " + body + " (user " + user + ")");
            if (!_user.equals(user)) {
                refuse(argResponse);
                return;
            }
            _password = UUID.randomUUID().toString();
            argResponse.setContentType("application/json");
            argResponse.getWriter().write(MessageBuilder.createSuccessDataResponse(Message.fromJson(body), _password)
                    .asJson());
        }
    }

    private final class ServiceSocket extends WebSocketAdapter {
        @Override
        public void onWebSocketConnect(Session argSession) {
            super.onWebSocketConnect(argSession);
            _session = argSession;
            System.out.println("-- service connected");
        }

        @Override
        public void onWebSocketText(String argText) {
            try {
                received(argText);
            } catch (Exception ex) {
                System.out.println("-- could not answer " + argText + ": " + ex);
            }
        }

        @Override
        public void onWebSocketClose(int argStatusCode, String argReason) {
            if (_session == getSession()) {
                _session = null;
            }
            System.out.println("-- service disconnected: " + argStatusCode + " " + argReason);
            super.onWebSocketClose(argStatusCode, argReason);
        }
    }

    /** Serves the offered files to the user named customer.id with the secret given for the file. */
    private final class DownloadServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest argRequest, HttpServletResponse argResponse) throws IOException {
            String name = argRequest.getPathInfo().substring(1);
            String[] credentials = basicCredentials(argRequest.getHeader("Authorization"));
            System.out.println("<< GET " + DOWNLOADS + name + " (user " + credentials[0] + ")");
            File file = _update != null && _update.getName().equals(name) ? _update
                    : _jreUpdate != null && _jreUpdate.getName().equals(name) ? _jreUpdate : null;
            if (file == null) {
                argResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            else if (!credentials[0].equals(System.getProperty("customer.id"))
                    || !credentials[1].equals(_downloadSecrets.get(name))) {
                refuse(argResponse);
            }
            else {
                Files.copy(file.toPath(), argResponse.getOutputStream());
            }
            _downloads.add(name + " " + argResponse.getStatus());
        }
    }

    /**
     * Usage: MobileServer [--update FILE] [--jre-update ZIP]. Settings (system properties):
     * mobileserver.port (0, any free port), mobileserver.dir (the service's working directory, run),
     * mobileserver.pingSeconds (30; 0 for none). SERVICE_OPTS (environment) adds JVM options of the service.
     */
    public static void main(String[] argArgs) throws Exception {
        List<String> args = Arrays.asList(argArgs);
        int update = args.indexOf("--update");
        int jreUpdate = args.indexOf("--jre-update");
        MobileServer server = new MobileServer(Integer.getInteger("mobileserver.port", 0),
                update < 0 ? null : new File(args.get(update + 1)).getAbsoluteFile(),
                jreUpdate < 0 ? null : new File(args.get(jreUpdate + 1)).getAbsoluteFile());
        server.start();
        File dir = new File(System.getProperty("mobileserver.dir", "run"));
        server.writeSettingsFile(dir);
        String options = System.getenv().getOrDefault("SERVICE_OPTS", "").trim();
        Process service = startService(dir, options.isEmpty() ? List.of() : Arrays.asList(options.split("\\s+")));
        System.out.println("Started the service in " + dir.getAbsolutePath() + " (log: service.log there).");
        service.onExit().thenAccept(p -> System.out.println("-- service ended with exit code " + p.exitValue()));
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
        int pingSeconds = Integer.getInteger("mobileserver.pingSeconds", 30);
        if (pingSeconds > 0) {
            server.startPings(pingSeconds);
        }
        System.out.println("Type a JSON message per line to send it to the service; end with Ctrl-D.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    server.send(line);
                } catch (RuntimeException ex) {
                    System.out.println("-- not a JSON object: " + ex.getMessage());
                }
            }
        }
        service.destroy();
        server.stop();
        System.exit(0);
    }
}
