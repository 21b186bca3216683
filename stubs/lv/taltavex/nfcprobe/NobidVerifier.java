/*
 * Stand-in for the NOBID verifier (verifier-gateway.example, under verifier-api and verifier-hash-api):
 * a POST of a DCQL query opens a transaction, its request_uri serves the request to the wallet, the
 * wallet posts its presentation to response_uri, and {base}/{transaction_id}/resolved answers 404
 * until then and the resolved documents afterwards. A credential the wallet holds as revoked or
 * suspended resolves as revoked.
 */
package lv.taltavex.nfcprobe;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NobidVerifier {
    private static final String SITE = "https://verifier-gateway.example";
    private final Map<String, JSONObject> queries = new ConcurrentHashMap<>();
    /** The wallets' vp_token per transaction, also read by the gambling registry. */
    final Map<String, JSONObject> presentations = new ConcurrentHashMap<>();
    /** How often the terminal asked for a result. */
    final AtomicInteger polls = new AtomicInteger();

    MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        String[] parts = path.split("/");
        try {
            if ("POST".equals(request.getMethod()) && path.matches("/verifier(-hash)?-api/ui/presentations")) {
                String transaction = UUID.randomUUID().toString();
                queries.put(transaction, new JSONObject(request.getBody().readUtf8()));
                return Gateways.json(200, new JSONObject().put("transaction_id", transaction)
                        .put("client_id", "verifier-gateway.example").put("request_uri", SITE + "/wallet/request/" + transaction));
            }
            if (path.startsWith("/wallet/request/") && queries.containsKey(parts[3])) {
                // The request is served as plain JSON, whereas under OpenID4VP a request_uri
                // returns a signed request object.
                return Gateways.json(200, new JSONObject().put("client_id", "verifier-gateway.example")
                        .put("response_uri", SITE + "/wallet/direct_post/" + parts[3]).put("nonce", UUID.randomUUID().toString())
                        .put("dcql_query", queries.get(parts[3]).getJSONObject("dcql_query")));
            }
            if (path.startsWith("/wallet/direct_post/") && queries.containsKey(parts[3])) {
                // The posted vp_token is stored as sent, with no check of its signature or of the
                // nonce handed out, unlike an OpenID4VP verifier, which validates a presentation
                // before accepting it.
                presentations.put(parts[3], new JSONObject(request.getBody().readUtf8()).getJSONObject("vp_token"));
                return Gateways.json(200, new JSONObject());
            }
            if (path.endsWith("/resolved") && "GET".equals(request.getMethod())) {
                polls.incrementAndGet();
                JSONObject presented = presentations.get(parts[parts.length - 2]);
                if (presented != null) return Gateways.json(200, resolved(presented));
            }
            return Gateways.error(404, "not found");
        } catch (JSONException e) {
            return Gateways.error(400, "invalid request");
        }
    }

    private static JSONObject resolved(JSONObject presented) throws JSONException {
        JSONObject result = new JSONObject().put("state", "submitted");
        JSONArray ids = new JSONArray();
        JSONArray documents = new JSONArray();
        for (Iterator<String> keys = presented.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject credential = presented.getJSONObject(id);
            String status = credential.optString("status", "valid");
            ids.put(id);
            documents.put(new JSONObject().put("id", id).put("docType", credential.getString("docType"))
                    .put("status", "revoked".equals(status) || "suspended".equals(status) ? "revoked" : "verified")
                    .put("attributes", credential.getJSONObject("attributes")));
            JSONObject attributes = credential.getJSONObject("attributes");
            for (Iterator<String> namespaces = attributes.keys(); namespaces.hasNext(); ) {
                JSONObject claims = attributes.getJSONObject(namespaces.next());
                for (String name : new String[] {"age_over_18", "given_name", "family_name", "document_status"}) {
                    if (claims.has(name)) result.put(name, claims.get(name));
                }
                JSONArray privileges = claims.optJSONArray("driving_privileges");
                if (privileges == null) continue;
                JSONArray codes = new JSONArray();
                for (int i = 0; i < privileges.length(); i++) {
                    JSONObject privilege = privileges.optJSONObject(i);
                    codes.put(privilege == null ? privileges.optString(i) : privilege.optString("vehicle_category_code"));
                }
                result.put("driving_privileges", codes);
            }
        }
        return result.put("descriptor_ids", ids).put("documents", documents);
    }
}
