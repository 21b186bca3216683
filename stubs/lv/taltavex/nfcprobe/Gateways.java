/*
 * Stand-in for the network between the terminal and its servers: one local HTTPS tunnel proxy
 * (okhttp3 MockWebServer, HTTP/1.1, a certificate for the code's hosts) that the app's unchanged
 * clients reach through the JVM settings https.proxyHost/https.proxyPort and javax.net.ssl.trustStore.
 * It routes each request by its Host to the stand-in for that server.
 */
package lv.taltavex.nfcprobe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

final class Gateways implements AutoCloseable {
    private static final String[] HOSTS = {"terminal-gateway.example", "verifier-gateway.example",
            "registry-gateway.example", "cable.ua5v.com", "cable.auth.com"};
    private static final String[] SETTINGS = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Function<RecordedRequest, MockResponse>> routes = new ConcurrentHashMap<>();
    private final File trustStore;
    final TerminalServer terminal;
    final NobidVerifier verifier;
    final GamblingRegistry registry;

    /** Starts the stand-in servers from their data files; token is the activation token the terminal server accepts. */
    Gateways(String token, JSONObject terminalData, JSONObject registryData) throws Exception {
        terminal = new TerminalServer(token, terminalData);
        verifier = new NobidVerifier();
        registry = new GamblingRegistry(registryData, verifier);
        routes.put("terminal-gateway.example", terminal::answer);
        routes.put("verifier-gateway.example", verifier::answer);
        routes.put("registry-gateway.example", registry::answer);
        HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName("gateways");
        for (String host : HOSTS) certificate.addSubjectAlternativeName(host);
        HeldCertificate held = certificate.build();
        // One self-made certificate naming only the hosts in HOSTS serves every route, unlike real
        // servers, which each present their own certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), true);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Any CONNECT target is accepted, and this server answers the tunnel itself
                // instead of forwarding it as a real HTTPS proxy would.
                if ("CONNECT".equals(request.getMethod())) return peek();
                String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
                Function<RecordedRequest, MockResponse> route = routes.get(host);
                // A host without a route gets a 404 JSON answer here, whereas on a real network
                // the request would go to that host.
                return route == null ? error(404, "Nezināms serveris") : route.apply(request);
            }

            @Override public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("gateways", held.certificate());
        trustStore = File.createTempFile("gateways", ".p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, "gateways".toCharArray());
        }
        String[] values = {server.getHostName(), String.valueOf(server.getPort()), trustStore.getPath(), "gateways", "PKCS12"};
        for (int i = 0; i < SETTINGS.length; i++) System.setProperty(SETTINGS[i], values[i]);
    }

    /** Joins a FIDO tunnel host to the handler that answers its WebSocket upgrade. */
    void route(String host, Function<RecordedRequest, MockResponse> handler) {
        routes.put(host, handler);
    }

    static JSONObject read(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8));
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse error(int code, String text) {
        return json(code, new JSONObject(Map.of("error", text)));
    }

    @Override
    public void close() throws Exception {
        for (String setting : SETTINGS) System.clearProperty(setting);
        server.shutdown();
        trustStore.delete();
    }
}
