/*
 * Stand-in for the client's phone and its wallet: holds credentials from a JSON data file
 * (stubs/data/wallet.json: per document id its doctype, namespace, claims, optional status and
 * portrait), reads the terminal's link by tapping it (a reader's APDUs to NdefService), fetches the
 * NOBID request from request_uri and posts the claims asked for of the credentials it holds.
 */
package lv.taltavex.nfcprobe;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;

import java.util.Arrays;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class Wallet {
    private final JSONObject credentials;

    Wallet(JSONObject credentials) {
        this.credentials = credentials;
    }

    /** Reads the NDEF file of the tag as a reader does; the link of its URI record, or null when it holds none. */
    static String tap(NdefService terminal) {
        command(terminal, "00A4040007D276000085010100");
        command(terminal, "00A4000C02E103");
        int chunk = command(terminal, "00B000000F")[4] & 255;
        command(terminal, "00A4000C02E104");
        byte[] length = command(terminal, "00B0000002");
        byte[] message = new byte[((length[0] & 255) << 8) | (length[1] & 255)];
        for (int offset = 0; offset < message.length; offset += chunk) {
            int size = Math.min(chunk, message.length - offset);
            byte[] part = command(terminal, String.format("00B0%04X%02X", offset + 2, size));
            System.arraycopy(part, 0, message, offset, size);
        }
        try {
            return message.length == 0 ? null : new NdefMessage(message).getRecords()[0].toUri().toString();
        } catch (FormatException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] apdu(String hex) {
        byte[] apdu = new byte[hex.length() / 2];
        for (int i = 0; i < apdu.length; i++) apdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return apdu;
    }

    private static byte[] command(NdefService terminal, String hex) {
        byte[] answer = terminal.processCommandApdu(apdu(hex), null);
        if (answer.length < 2 || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0) {
            throw new IllegalStateException("tag refused " + hex);
        }
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** Answers an openid4vp:// link: fetches the request and posts the presentation to its response_uri. */
    void present(String link) throws Exception {
        // Built here, after the gateways set the JVM's proxy and trust store.
        OkHttpClient http = new OkHttpClient();
        JSONObject request = new JSONObject(fetch(http, new Request.Builder().url(Uri.parse(link).getQueryParameter("request_uri")).build()));
        JSONObject body = new JSONObject().put("vp_token", vpToken(request.getJSONObject("dcql_query")));
        fetch(http, new Request.Builder().url(request.getString("response_uri"))
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build());
    }

    private static String fetch(OkHttpClient http, Request request) throws Exception {
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IllegalStateException(request.url() + " " + response.code());
            return response.body().string();
        }
    }

    /** Per requested credential that the wallet holds (by doctype): its docType, status and the claims asked for. */
    JSONObject vpToken(JSONObject dcqlQuery) throws Exception {
        JSONObject token = new JSONObject();
        JSONArray requested = dcqlQuery.getJSONArray("credentials");
        for (int i = 0; i < requested.length(); i++) {
            JSONObject wanted = requested.getJSONObject(i);
            JSONObject held = holding(wanted.getJSONObject("meta").getString("doctype_value"));
            if (held == null) continue;
            JSONObject claims = new JSONObject();
            JSONArray paths = wanted.getJSONArray("claims");
            for (int c = 0; c < paths.length(); c++) {
                JSONArray path = paths.getJSONObject(c).getJSONArray("path");
                String name = path.getString(path.length() - 1);
                if (!held.getString("namespace").equals(path.getString(0))) continue;
                if (held.getJSONObject("claims").has(name)) claims.put(name, held.getJSONObject("claims").get(name));
                else if ("portrait".equals(name) && held.has("portrait")) claims.put(name, held.get("portrait"));
            }
            JSONObject credential = new JSONObject().put("docType", held.getString("doctype"))
                    .put("attributes", new JSONObject().put(held.getString("namespace"), claims));
            if (held.has("status")) credential.put("status", held.getString("status"));
            token.put(wanted.getString("id"), credential);
        }
        return token;
    }

    private JSONObject holding(String doctype) {
        for (Iterator<String> ids = credentials.keys(); ids.hasNext(); ) {
            JSONObject credential = credentials.optJSONObject(ids.next());
            if (credential != null && doctype.equals(credential.optString("doctype"))) return credential;
        }
        return null;
    }
}
