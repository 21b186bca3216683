/*
 * Stand-in for the terminal's own server (terminal-gateway.example/terminal-api/): query, begin and
 * finish for the one activation token it is started with. The DCQL queries and their criteria come
 * from its data file (stubs/data/terminal.json: per mode, the credentials and any expected values).
 */
package lv.taltavex.nfcprobe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TerminalServer {
    private final String token;
    private final JSONObject modes;
    private final Map<String, JSONArray> sessions = new ConcurrentHashMap<>();

    TerminalServer(String token, JSONObject modes) {
        this.token = token;
        this.modes = modes;
    }

    MockResponse answer(RecordedRequest request) {
        if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
            return Gateways.error(401, "Termināļa aktivizācija nav derīga. Aktivizē termināli vēlreiz.");
        }
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            switch (request.getPath()) {
                case "/terminal-api/query": {
                    JSONObject mode = mode(body.optString("mode"));
                    if (mode == null) return Gateways.error(400, "Pārbaudes veids nav pieejams");
                    return Gateways.json(200, new JSONObject().put("request", query(mode))
                            .put("expected", mode.has("expected") ? mode.getJSONObject("expected") : new JSONObject()));
                }
                case "/terminal-api/begin": {
                    JSONObject mode = mode(body.optString("mode"));
                    if (mode == null) return Gateways.error(400, "Pārbaudes veids nav pieejams");
                    String session = UUID.randomUUID().toString();
                    JSONObject query = query(mode);
                    sessions.put(session, query.getJSONObject("dcql_query").getJSONArray("credentials"));
                    return Gateways.json(200, new JSONObject().put("session", session).put("request", new JSONObject()
                            .put("protocol", "openid4vp-v1-unsigned")
                            .put("data", query.put("nonce", UUID.randomUUID().toString()).put("response_mode", "dc_api"))));
                }
                case "/terminal-api/finish": {
                    JSONArray requested = sessions.remove(body.optString("session"));
                    if (requested == null) return Gateways.error(404, "Pārbaudes sesija nav atrasta");
                    JSONObject presented = body.getJSONObject("response").optJSONObject("vp_token");
                    JSONArray results = new JSONArray();
                    int verified = 0;
                    for (int i = 0; i < requested.length(); i++) {
                        String id = requested.getJSONObject(i).getString("id");
                        boolean held = presented != null && presented.has(id);
                        if (held) verified++;
                        results.put(new JSONObject().put("id", id).put("status", held ? "verified" : "not_received"));
                    }
                    return Gateways.json(200, new JSONObject().put("verified", verified == requested.length())
                            .put("documents_verified", verified).put("document_results", results));
                }
                default:
                    return Gateways.error(404, "Nezināma darbība");
            }
        } catch (JSONException e) {
            return Gateways.error(400, "Nederīgs pieprasījums");
        }
    }

    private JSONObject mode(String name) {
        return modes.optJSONObject(name);
    }

    /** The DCQL query of a mode: id, format, meta.doctype_value and claims with paths [namespace, claim]. */
    private static JSONObject query(JSONObject mode) throws JSONException {
        JSONArray credentials = new JSONArray();
        JSONArray wanted = mode.getJSONArray("credentials");
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject credential = wanted.getJSONObject(i);
            JSONArray claims = new JSONArray();
            JSONArray names = credential.getJSONArray("claims");
            for (int c = 0; c < names.length(); c++) {
                claims.put(new JSONObject().put("path", new JSONArray().put(credential.getString("namespace")).put(names.getString(c))));
            }
            credentials.put(new JSONObject().put("id", credential.getString("id"))
                    .put("format", credential.optString("format", "mso_mdoc"))
                    .put("meta", new JSONObject().put("doctype_value", credential.getString("doctype")))
                    .put("claims", claims));
        }
        return new JSONObject().put("dcql_query", new JSONObject().put("credentials", credentials));
    }
}
