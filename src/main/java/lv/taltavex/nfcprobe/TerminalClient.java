/*
 * Talks to the terminal server. activate stores the activation token in private preferences, and
 * call posts a JSON body to the API path named by the operation, with that token as a Bearer
 * credential. A call returns the parsed JSON of a successful answer; otherwise it throws
 * TerminalException with the server's error text when there is one. cancel aborts every call still
 * running on this client's HTTP dispatcher.
 */
package lv.taltavex.nfcprobe;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Client of the terminal server: begin, finish and query, authorised by the activation token. */
final class TerminalClient {
    private static final String API = "https://terminal-gateway.example/terminal-api/";
    private static final String PREFERENCES = "terminal";
    private static final String TOKEN = "activation_token";
    /**
     * With redirects off, a 3xx answer does not count as successful and ends in TerminalException;
     * the call timeout caps a whole request at 25 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).followRedirects(false).build();
    private final SharedPreferences preferences;

    TerminalClient(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Stores the token that ActivationQr.parse took from an activation link. */
    static void activate(Context context, String token) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    }

    JSONObject call(String operation, JSONObject request) throws Exception {
        String token = preferences.getString(TOKEN, null);
        // Without a stored token nothing is sent, and the message tells the operator to scan the
        // activation QR.
        if (token == null) throw new TerminalException("Terminālis nav aktivizēts. Noskenē aktivizācijas QR kodu.");
        Request call = new Request.Builder().url(API + operation).header("Cache-Control", "no-store")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(request.toString(), MediaType.get("application/json"))).build();
        try (Response response = http.newCall(call).execute()) {
            byte[] data = NobidVerifierSession.read(response);
            if (!response.isSuccessful()) {
                String error = "";
                // An error body that is not JSON, or that has no error field, leaves the text
                // empty, so the generic message is used.
                try { error = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("error"); } catch (Exception ignored) {}
                throw new TerminalException(error.isEmpty() ? "Termināļa servera pieprasījums neizdevās." : error);
            }
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        }
    }

    void cancel() {
        http.dispatcher().cancelAll();
    }

    static final class TerminalException extends Exception {
        TerminalException(String message) {
            super(message);
        }
    }
}
