/*
 * Runs the verifier side of a cross-device credential request over the FIDO hybrid tunnel. start
 * asks the terminal backend for a session, builds a CBOR map holding a fresh public key and a
 * 16-byte random secret, and hands the resulting "FIDO:/" URL to the listener. A BLE scan then
 * waits for a 20-byte service-data advert that decrypts under that secret, which selects and opens
 * a WebSocket tunnel. Over that tunnel a handshake runs, the request is sent, and the response is
 * passed to the backend's finish call. Every step runs on the single worker thread through submit,
 * so connecting, phase, handshake and session are only touched there; close may be called from any
 * thread.
 */
package lv.taltavex.nfcprobe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

final class HybridSession implements VerificationSession {
    static final String ORIGIN = "https://verifier.example";
    static final ParcelUuid LEGACY_SERVICE = ParcelUuid.fromString("0000fde2-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid SERVICE = ParcelUuid.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final VerificationSession.Listener listener;
    private final TerminalClient terminal;
    private final BluetoothLeScanner scanner;
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();
    /**
     * Random per-session secret. It travels in the QR map and is the key used to match adverts and
     * to derive the tunnel path and the handshake key; close wipes it.
     */
    private final byte[] secret = new byte[16];
    private volatile WebSocket socket;
    private JSONObject session;
    private KeyPair identity;
    private HybridCrypto.Handshake handshake;
    /**
     * Set once the first matching advert is accepted, so repeated adverts from the same phone
     * cannot open a second tunnel.
     */
    private boolean connecting;
    /**
     * Tunnel state: 0 before the socket opens, 1 after the handshake's first message is sent, 2
     * once the handshake is finished, and 3 after the request is sent.
     */
    private int phase;
    private volatile boolean closed;
    /**
     * Text reported by fail; each stage overwrites it, so a failure without its own message names
     * the stage that was running.
     */
    private String step = "sesijas izveide";

    HybridSession(Context context, VerificationSession.Listener listener) {
        this.listener = listener;
        terminal = new TerminalClient(context);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetooth = manager.getAdapter();
        // Throws IllegalStateException when Bluetooth is missing, off, or has no LE scanner, so
        // the caller must handle construction failing.
        if (bluetooth == null || !bluetooth.isEnabled()) throw new IllegalStateException("Bluetooth");
        scanner = bluetooth.getBluetoothLeScanner();
        if (scanner == null) throw new IllegalStateException("BLE");
        new SecureRandom().nextBytes(secret);
    }

    private void submit(Runnable action) {
        if (closed) return;
        // closed is checked again when the task runs, because close can happen between queuing and
        // execution; after close has shut down the worker, execute is rejected and the task is
        // dropped.
        try { worker.execute(() -> { if (!closed) action.run(); }); } catch (RejectedExecutionException ignored) {}
    }

    private void status(String value) {
        step = value;
        listener.status(value);
    }

    @Override
    public void start(String mode) {
        submit(() -> {
            try {
                status("Izveido verifiera pieprasījumu…");
                session = api("begin", new JSONObject().put("mode", mode));
                // Only the unsigned OpenID4VP request protocol is accepted; anything else ends the
                // session before any key or scan exists.
                if (!"openid4vp-v1-unsigned".equals(session.getJSONObject("request").getString("protocol"))) {
                    throw new GeneralSecurityException("protocol");
                }
                identity = HybridCrypto.key();
                CBORObject qr = CBORObject.NewMap()
                        .Add(0, HybridCrypto.pub(identity, true)).Add(1, secret).Add(2, 2)
                        .Add(3, System.currentTimeMillis() / 1000L).Add(4, false).Add(5, "dcp");
                String url = "FIDO:/" + HybridCrypto.digits(qr.EncodeToBytes());
                // The empty data arrays make each filter match on the service UUID, whatever the
                // advert payload.
                scanner.startScan(Arrays.asList(
                        new ScanFilter.Builder().setServiceData(SERVICE, new byte[0]).build(),
                        new ScanFilter.Builder().setServiceData(LEGACY_SERVICE, new byte[0]).build()),
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
                // close may have run while the scan was starting, and its stopScan would then have
                // come too early, so the scan is stopped here as well.
                if (closed) {
                    scanner.stopScan(scan); return;
                }
                status("NFC gatavs. Pieliec klienta telefonu; gaida Bluetooth tuvuma signālu.");
                listener.ready(url);
            } catch (Exception error) { terminalFailure(error); }
        });
    }

    private final ScanCallback scan = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            // Runs on the Bluetooth callback thread. Only adverts of exactly 20 bytes are passed
            // on, and service data under SERVICE is preferred over LEGACY_SERVICE.
            if (result.getScanRecord() == null) return;
            byte[] advert = result.getScanRecord().getServiceData(SERVICE);
            if (advert == null) advert = result.getScanRecord().getServiceData(LEGACY_SERVICE);
            if (advert == null || advert.length != 20) return;
            // A copy goes to the worker so the queued task does not hold on to the array from the
            // scan record.
            byte[] value = advert.clone();
            submit(() -> advert(value));
        }
        @Override public void onScanFailed(int errorCode) {
            submit(() -> { step = "Bluetooth skenēšana (" + errorCode + ")"; fail(); });
        }
    };

    private void advert(byte[] advert) {
        if (connecting) return;
        try {
            byte[] eid = HybridCrypto.advert(secret, advert);
            // A null result means the advert does not decrypt under this session's secret, so it
            // is ignored and scanning goes on.
            if (eid == null) return;
            // Little-endian 16-bit value from bytes 14 and 15. For example, bytes 01 00 give 1,
            // which is allowed, while 00 01 give 256, which fails.
            int domain = (eid[14] & 255) | ((eid[15] & 255) << 8);
            if (domain > 1) { step = "neatbalstīts FIDO tuneļa domēns"; fail(); return; }
            connecting = true;
            scanner.stopScan(scan);
            NdefService.clear();
            // Tunnel server is selected by the domain id carried in the advert
            String host = domain == 0 ? "cable.ua5v.com" : "cable.auth.com";
            String url = "wss://" + host + "/cable/connect/" + hex(HybridCrypto.part(eid, 11, 3))
                    + "/" + hex(HybridCrypto.derive(secret, HybridCrypto.EMPTY, 2, 16));
            // The handshake key is 32 bytes derived from the secret and the decrypted advert, so
            // only the phone that sent this advert can complete the handshake.
            handshake = new HybridCrypto.Handshake(identity, HybridCrypto.derive(secret, eid, 3, 32));
            status("Bluetooth signāls pārbaudīts. Veido šifrētu FIDO savienojumu…");
            socket = http.newWebSocket(new Request.Builder().url(url)
                    .header("Sec-WebSocket-Protocol", "fido.cable").build(), new WebSocketListener() {
                @Override public void onOpen(WebSocket webSocket, Response response) {
                    submit(() -> {
                        try {
                            if (!"fido.cable".equals(response.header("Sec-WebSocket-Protocol"))) {
                                throw new GeneralSecurityException("subprotocol");
                            }
                            send(handshake.start()); phase = 1;
                        } catch (Exception error) { fail(); }
                    });
                }
                @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                    // Binary frames larger than 2 MiB (2097152 bytes) end the session without
                    // being read.
                    submit(bytes.size() > 2 * 1024 * 1024 ? HybridSession.this::fail : () -> message(bytes.toByteArray()));
                }
                @Override public void onMessage(WebSocket webSocket, String text) { submit(HybridSession.this::fail); }
                @Override public void onFailure(WebSocket webSocket, Throwable t, Response r) { submit(HybridSession.this::fail); }
                // A close from the peer is reported as a failure. After a successful result, close
                // has already set closed, so this fail does nothing.
                @Override public void onClosed(WebSocket webSocket, int code, String reason) { submit(HybridSession.this::fail); }
            });
            // Covers a close that ran before socket was assigned, when close had no socket to
            // cancel.
            if (closed) socket.cancel();
        } catch (Exception error) { fail(); }
    }

    private void send(byte[] payload) throws Exception {
        // OkHttp's send returns false when the socket is closing or its outgoing queue is full;
        // this is turned into an exception so the caller fails the session.
        if (closed || socket == null || !socket.send(ByteString.of(payload))) {
            throw new GeneralSecurityException("send");
        }
    }

    private void message(byte[] payload) {
        try {
            if (phase == 1) {
                handshake.finish(payload); phase = 2; return;
            }
            // Messages that arrive before the socket has opened (phase 0) are rejected.
            if (phase != 2 && phase != 3) throw new GeneralSecurityException("phase");
            byte[] plaintext = handshake.receive.decrypt(payload);
            if (phase == 2) {
                CBORObject post = CBORObject.DecodeFromBytes(plaintext);
                // The first decrypted message is a CBOR map. Key 3 must be an array holding the
                // text string "dc", or no request is sent.
                CBORObject supported = post.get(CBORObject.FromObject(3));
                boolean dc = false;
                if (supported != null && supported.getType() == CBORType.Array) {
                    for (CBORObject value : supported.getValues()) {
                        if (value.getType() == CBORType.TextString
                                && "dc".equals(value.AsString())) dc = true;
                    }
                }
                if (!dc) throw new GeneralSecurityException("dc unsupported");
                JSONObject frame = new JSONObject()
                        .put("origin", ORIGIN).put("requestType", "credential.get")
                        .put("request", new JSONObject().put("digital",
                                new JSONObject().put("requests", new JSONArray().put(session.getJSONObject("request")))));
                // The request JSON is sent with a leading type byte 3, the same type the response
                // frame must carry.
                byte[] encrypted = handshake.send.encrypt(HybridCrypto.join(new byte[]{3},
                        frame.toString().getBytes(StandardCharsets.UTF_8)));
                send(encrypted); phase = 3;
                status("Pieprasījums nosūtīts. Klienta telefonā apstiprini dokumentu kopīgošanu.");
                return;
            }
            if (plaintext.length == 0) throw new GeneralSecurityException("frame");
            // Frames of type 2 are skipped while waiting for the type 3 response.
            if (plaintext[0] == 2) return;
            if (plaintext[0] != 3) throw new GeneralSecurityException("frame type");
            JSONObject digital = new JSONObject(new String(plaintext, 1, plaintext.length - 1, StandardCharsets.UTF_8))
                    .getJSONObject("response").getJSONObject("digital");
            if (digital.has("error")) {
                String error = digital.optString("error");
                // A NO_CREDENTIAL error gets its own message; every other error is reported as the
                // client cancelling or declining.
                step = "NO_CREDENTIAL".equals(error)
                        ? "klienta makā nav pieprasītā dokumenta" : "klients atcēla vai noraidīja pieprasījumu";
                fail(); return;
            }
            JSONObject data = digital.getJSONObject("data");
            if (!session.getJSONObject("request").getString("protocol").equals(data.getString("protocol"))) {
                throw new GeneralSecurityException("response protocol");
            }
            status("Verifieris pārbauda dokumentu un sesijas parakstus…");
            JSONObject result = api("finish", new JSONObject().put("session", session.getString("session"))
                    .put("response", data.getJSONObject("data")));
            DocumentDisplay.enrichMdocResult(result);
            if (!ResultPolicy.isVerificationResult(result)) throw new GeneralSecurityException("invalid result");
            // close runs right after the result, so later socket callbacks see closed and report
            // nothing.
            if (!closed) { listener.result(result); close(); }
        } catch (Exception error) { terminalFailure(error); }
    }

    private JSONObject api(String operation, JSONObject request) throws Exception {
        // Stops backend calls from starting once the session has been cancelled.
        if (closed) throw new GeneralSecurityException("cancelled");
        return terminal.call(operation, request);
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Two uppercase hex digits per byte, using the root locale; for example {0x0A, 0xFF} gives
        // "0AFF".
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02X", item));
        return result.toString();
    }

    private void terminalFailure(Exception error) {
        // Only backend errors replace step with their own message. Other exceptions keep the stage
        // text already set.
        if (error instanceof TerminalClient.TerminalException) step = error.getMessage();
        fail();
    }

    private void fail() {
        // closed makes fail report at most once, however many callbacks fail.
        if (closed) return;
        listener.failed(step);
        close();
    }

    @Override
    public void close() {
        if (closed) return;
        // closed is set first, so queued tasks and later callbacks do nothing while the resources
        // below are released.
        closed = true;
        NdefService.clear();
        try { scanner.stopScan(scan); } catch (Exception ignored) {}
        if (socket != null) socket.cancel();
        http.dispatcher().cancelAll();
        terminal.cancel();
        worker.shutdown();
        // The wipe runs on a separate thread that first waits up to 30 seconds for the worker to
        // finish. This keeps a running task from seeing zeroed keys, and avoids waiting on the
        // worker from inside itself when close is called from a worker task.
        new Thread(() -> {
            try { worker.awaitTermination(30, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            Arrays.fill(secret, (byte) 0);
            if (handshake != null) handshake.clear();
            handshake = null; identity = null; session = null;
        }, "hybrid-cleanup").start();
    }
}
