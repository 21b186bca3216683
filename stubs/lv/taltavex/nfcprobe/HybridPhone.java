/*
 * Stand-in for the client's phone in a FIDO hybrid check and for the tunnel service
 * (cable.ua5v.com, cable.auth.com). It reads the FIDO:/ link by tapping the terminal, turns the
 * digits back into the CBOR map, sends an encrypted Bluetooth LE advert through Robolectric's scanner
 * shadow to the callback that HybridSession registered, answers the WebSocket upgrade on the tunnel
 * hosts with the fido.cable subprotocol, plays the Noise KNpsk0 responder with the project's
 * HybridCrypto pieces, and answers the request frame with its wallet's claims.
 */
package lv.taltavex.nfcprobe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class HybridPhone extends WebSocketListener {
    private static final int[] SIZES = {0, 3, 5, 8, 10, 13, 15, 17};
    private final Wallet wallet;
    private final BluetoothAdapter bluetooth;
    private byte[] secret;
    private byte[] eid;
    private ECPublicKey identity;
    private String path;
    private HybridCrypto.CipherState send;
    private HybridCrypto.CipherState receive;

    HybridPhone(Wallet wallet, Gateways gateways) {
        this.wallet = wallet;
        gateways.route("cable.ua5v.com", this::upgrade);
        gateways.route("cable.auth.com", this::upgrade);
        // The host's state: Bluetooth on, and the terminal allowed to scan.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        bluetooth = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
    }

    /** Takes the identity key and secret from the tapped link and sends the advert to the terminal's scan. */
    void advertise(String link) throws Exception {
        send = null;
        receive = null;
        CBORObject qr = CBORObject.DecodeFromBytes(bytes(link.substring(link.indexOf(":/") + 2)));
        secret = qr.get(CBORObject.FromObject(1)).GetByteString();
        identity = decompress(qr.get(CBORObject.FromObject(0)).GetByteString());
        eid = new byte[16];
        new SecureRandom().nextBytes(eid);
        eid[0] = 0;
        eid[14] = 0;
        eid[15] = 0;
        path = "/cable/connect/" + HybridSession.hex(HybridCrypto.part(eid, 11, 3)) + "/" + HybridSession.hex(HybridCrypto.derive(secret, HybridCrypto.EMPTY, 2, 16));
        ScanRecord record = ScanRecord.parseFromBytes(HybridCrypto.join(new byte[] {2, 1, 6, 0x17, 0x16, (byte) 0xF9, (byte) 0xFF}, seal(secret, eid)));
        ScanResult result = new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), record, -50, 0L);
        // The advert reaches every callback registered on the shadow scanner, whatever its scan
        // filters, with a fixed device address and signal strength, whereas Android reports only
        // over-the-air results that match the scan's filters.
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The advert as HybridCrypto.advert reads one: the AES-encrypted block and a 4-byte tag, keyed from the secret. */
    static byte[] seal(byte[] secret, byte[] plain) throws Exception {
        byte[] keys = HybridCrypto.derive(secret, HybridCrypto.EMPTY, 1, 64);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HybridCrypto.part(keys, 0, 32), "AES"));
        byte[] block = aes.doFinal(plain);
        return HybridCrypto.join(block, HybridCrypto.part(HybridCrypto.mac(HybridCrypto.part(keys, 32, 32), block), 0, 4));
    }

    /** The inverse of HybridCrypto.digits: 17 digits per 7 bytes, little-endian. */
    private static byte[] bytes(String digits) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < digits.length(); offset += 17) {
            String chunk = digits.substring(offset, Math.min(digits.length(), offset + 17));
            long value = Long.parseLong(chunk);
            for (int size = 0; size < SIZES.length; size++) {
                if (SIZES[size] != chunk.length()) continue;
                for (int i = 0; i < size; i++) out.write((int) (value >>> (8 * i)) & 255);
            }
        }
        return out.toByteArray();
    }

    private static ECPublicKey decompress(byte[] compressed) throws Exception {
        ECParameterSpec params = ((ECPublicKey) HybridCrypto.key().getPublic()).getParams();
        BigInteger p = ((ECFieldFp) params.getCurve().getField()).getP();
        BigInteger x = new BigInteger(1, HybridCrypto.part(compressed, 1, 32));
        BigInteger y = x.pow(3).add(params.getCurve().getA().multiply(x)).add(params.getCurve().getB()).mod(p)
                .modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        if (y.testBit(0) != (compressed[0] == 3)) y = p.subtract(y);
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), params));
    }

    private MockResponse upgrade(RecordedRequest request) {
        if (path == null || !path.equals(request.getPath())) return Gateways.error(404, "no such tunnel");
        // The phone object is itself the WebSocket peer on the connect path, whereas the real
        // tunnel service relays that connection to a phone that joined separately.
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "fido.cable").withWebSocketUpgrade(this);
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
        try {
            byte[] message = bytes.toByteArray();
            if (send == null) {
                respond(socket, message);
                return;
            }
            byte[] frame = receive.decrypt(message);
            if (frame[0] != 3) throw new GeneralSecurityException("frame type");
            JSONObject request = new JSONObject(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8))
                    .getJSONObject("request").getJSONObject("digital").getJSONArray("requests").getJSONObject(0);
            JSONObject token = wallet.vpToken(request.getJSONObject("data").getJSONObject("dcql_query"));
            // The wallet answers at once, without the consent step of a real phone, and an empty
            // token becomes a NO_CREDENTIAL error.
            JSONObject digital = token.length() == 0 ? new JSONObject().put("error", "NO_CREDENTIAL")
                    : new JSONObject().put("data", new JSONObject().put("protocol", request.getString("protocol"))
                            .put("data", new JSONObject().put("vp_token", token)));
            byte[] answer = new JSONObject().put("response", new JSONObject().put("digital", digital)).toString().getBytes(StandardCharsets.UTF_8);
            socket.send(ByteString.of(send.encrypt(HybridCrypto.join(new byte[] {3}, answer))));
        } catch (Exception e) {
            e.printStackTrace();
            socket.close(1011, "phone");
        }
    }

    /** The Noise KNpsk0 responder: checks the terminal's message, answers with its own ephemeral key, then lists "dc". */
    private void respond(WebSocket socket, byte[] message) throws Exception {
        if (message.length != 81) throw new GeneralSecurityException("handshake");
        KeyPair ephemeral = HybridCrypto.key();
        HybridCrypto.Handshake noise = new HybridCrypto.Handshake(new KeyPair(identity, null), ephemeral,
                HybridCrypto.derive(secret, eid, 3, 32));
        byte[] remote = HybridCrypto.part(message, 0, 65);
        noise.hash(remote);
        noise.mix(remote);
        byte[] sealed = HybridCrypto.part(message, 65, 16);
        if (noise.cipher.crypt(false, noise.handshakeHash, sealed).length != 0) throw new GeneralSecurityException("payload");
        noise.hash(sealed);
        byte[] own = HybridCrypto.pub(ephemeral, false);
        noise.hash(own);
        noise.mix(own);
        noise.mix(HybridCrypto.dh(ephemeral, remote));
        noise.mix(HybridCrypto.dh(ephemeral, HybridCrypto.pub(new KeyPair(identity, null), false)));
        byte[] tag = noise.cipher.crypt(true, noise.handshakeHash, HybridCrypto.EMPTY);
        byte[] keys = HybridCrypto.hkdf(noise.chainingKey, HybridCrypto.EMPTY, HybridCrypto.EMPTY, 64);
        receive = new HybridCrypto.CipherState(HybridCrypto.part(keys, 0, 32), false);
        send = new HybridCrypto.CipherState(HybridCrypto.part(keys, 32, 32), false);
        socket.send(ByteString.of(HybridCrypto.join(own, tag)));
        socket.send(ByteString.of(send.encrypt(CBORObject.NewMap().Add(3, CBORObject.NewArray().Add("dc")).EncodeToBytes())));
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
    }
}
