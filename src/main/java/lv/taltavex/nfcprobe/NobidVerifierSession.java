/*
 * Runs one credential presentation through a remote verifier on a single background thread. start
 * queues run, which gets a query from the terminal and posts it to the verifier. It then hands a
 * QR URI to the listener and polls the transaction's resolved endpoint until a final state, an
 * error or a 90-second deadline. resolvedResult turns the resolved payload into per-document
 * statuses, counts and optional driving or status fields, and some modes merge an online registry
 * decision before delivery. The volatile closed flag is shared between the worker and close, and
 * each delivery path checks it and then closes the session.
 */
package lv.taltavex.nfcprobe;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Document check through the NOBID verifier: the terminal builds the DCQL query; phone only displays QR and contacts verifier. */
final class NobidVerifierSession implements VerificationSession {
    /**
     * Default verifier endpoint; apiFor picks this or the next one per scenario, and the same base
     * serves both the initial post and the polling URLs.
     */
    private static final String API = "https://verifier-gateway.example/verifier-api/ui/presentations";
    private static final String GAMBLING_API = "https://verifier-gateway.example/verifier-hash-api/ui/presentations";
    /**
     * A single thread means sessions queue rather than overlap; shutdownNow in close interrupts
     * the sleeping poll loop, which then exits through the InterruptedException branch.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * callTimeout caps a whole call at 25 seconds. With redirects disabled a 3xx reply is not
     * successful, so post and the poll loop treat it as a failure.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).followRedirects(false).build();
    private final TerminalClient terminal;
    private final Listener listener;
    /**
     * Volatile because close may run on the caller's thread while run reads the flag on the worker
     * thread.
     */
    private volatile boolean closed;

    NobidVerifierSession(Context context, Listener listener) {
        // Each session owns its own TerminalClient, which close cancels.
        this.terminal = new TerminalClient(context);
        this.listener = listener;
    }

    @Override
    public void start(String scenario) {
        // Returns at once; after close the shut-down executor rejects new tasks, so a closed
        // session cannot be restarted.
        worker.execute(() -> run(scenario));
    }

    private void run(String scenario) {
        try {
            String baseUrl = apiFor(scenario);
            listener.status("Izveido NOBID verifiera QR…");
            // The terminal builds the query; a reply without a "request" object makes
            // getJSONObject throw, which ends in the generic failure message.
            JSONObject request = terminal.call("query", new JSONObject().put("mode", scenario));
            JSONObject expected = request.optJSONObject("expected");
            // With no expected criteria the empty object makes expectedMismatches report nothing,
            // so only received and revoked states decide the outcome.
            if (expected == null) expected = new JSONObject();
            // put mutates and returns the same object, so the body sent to the verifier is also
            // the dcqlRequest later read by resolvedResult.
            JSONObject queryBody = request.getJSONObject("request").put("report_revoked_documents", true);
            JSONObject begin = post(baseUrl, queryBody);
            String transactionId = begin.getString("transaction_id");
            // The QR is published before polling starts, so the 90-second window is counted from
            // roughly when it is shown.
            listener.ready(qrUri(begin.getString("client_id"), begin.getString("request_uri")));
            // nanoTime is used because it is monotonic; wall-clock changes cannot stretch or cut
            // the deadline.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            while (!closed && System.nanoTime() < deadline) {
                // Sleeping before each poll spaces requests 1.5 seconds apart plus call time, so
                // at most about 60 polls fit in the window.
                Thread.sleep(1500);
                try (Response response = http.newCall(new Request.Builder().url(baseUrl + "/" + transactionId + "/resolved")
                        .header("Cache-Control", "no-store").build()).execute()) {
                    // 400 and 404 mean the transaction is not resolved yet, so polling continues
                    // instead of failing.
                    if (response.code() == 400 || response.code() == 404) continue;
                    if (!response.isSuccessful()) throw new Exception("verifier_response");
                    JSONObject resolved = new JSONObject(new String(read(response), StandardCharsets.UTF_8));
                    String state = resolved.optString("state");
                    // Any other state, including a missing one, counts as still pending.
                    if (!"submitted".equals(state) && !"resolved".equals(state) && !"verified".equals(state)) continue;
                    // An error field that is present, non-null and non-empty means the verifier
                    // rejected the presentation even though the state looked final.
                    if (!resolved.isNull("error") && !resolved.optString("error").isEmpty()) throw new Exception("verifier_rejected");
                    JSONObject result = resolvedResult(resolved, queryBody, expected);
                    if (GamblingModes.requiresOnlineDecision(scenario)) mergeGamblingDecision(result, scenario, transactionId);
                    // Re-checked because close may have run during the network calls above; a
                    // closed session reports nothing.
                    if (!closed) { listener.result(result); close(); }
                    return;
                }
            }
            // Reached on timeout or after close; only the timeout case is reported.
            if (!closed) { listener.failed("NOBID verifiera QR sesija beigusies"); close(); }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Only TerminalException messages reach the listener, so internal codes such as
            // "verifier_begin" or "large" are replaced with the generic text.
            if (!closed) { listener.failed(e instanceof TerminalClient.TerminalException ? e.getMessage() : "NOBID verifiera QR pārbaude neizdevās"); close(); }
        }
    }

    static String apiFor(String mode) {
        return GamblingModes.requiresOnlineDecision(mode) ? GAMBLING_API : API;
    }

    private JSONObject post(String baseUrl, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(baseUrl).header("Cache-Control", "no-store")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new Exception("verifier_begin");
            return new JSONObject(new String(read(response), StandardCharsets.UTF_8));
        }
    }

    private void mergeGamblingDecision(JSONObject result, String mode, String transactionId) throws Exception {
        // PID modes use the operator check and other gambling modes the player check, both keyed
        // by the verifier transaction id.
        String endpoint = GamblingModes.isPidMode(mode) ? "operator-check" : "player-check";
        JSONObject body = new JSONObject().put("presentation_id", transactionId).put("identify_person", false);
        Request request = new Request.Builder().url("https://registry-gateway.example/ticket-api/gambling/" + endpoint)
                .header("Cache-Control", "no-store").post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new TerminalClient.TerminalException("Pašatteikšanās reģistra pārbaude neizdevās.");
            JSONObject decision = new JSONObject(new String(read(response), StandardCharsets.UTF_8));
            boolean eligible = decision.optBoolean("eligible");
            // When the registry omits "result", the reason defaults from eligible: ALLOWED if
            // true, STATUS_UNAVAILABLE if false or absent.
            String reason = decision.optString("result", eligible ? "ALLOWED" : "STATUS_UNAVAILABLE");
            if ("DOCUMENT_INVALID".equals(reason)) reason = "PLAYER_DOCUMENT_NOT_ACTIVE";
            // eligibility_denied is always the negation of eligible. self_exclusion_active is true
            // only when a self_exclusion object exists and its active flag is true.
            result.put("eligible", eligible).put("eligibility_denied", !eligible)
                    .put("eligibility_result", reason).put("registry_status_checked", true)
                    .put("self_exclusion_active", decision.optJSONObject("self_exclusion") != null
                            && decision.optJSONObject("self_exclusion").optBoolean("active"));
        }
    }

    static byte[] read(Response response) throws Exception {
        // A missing body is an error, not an empty document.
        if (response.body() == null) throw new Exception("empty");
        byte[] data = response.body().bytes();
        // The whole body is read before this check, so the 2 MiB limit (2,097,152 bytes) bounds
        // what is parsed, not what is downloaded.
        if (data.length > 2 * 1024 * 1024) throw new Exception("large");
        return data;
    }

    /**
     * Overload with no expected criteria, so no document can end up as condition_mismatch.
     */
    static JSONObject resolvedResult(JSONObject resolved, JSONObject dcqlRequest) throws JSONException {
        return resolvedResult(resolved, dcqlRequest, new JSONObject());
    }

    static JSONObject resolvedResult(JSONObject resolved, JSONObject dcqlRequest, JSONObject expected) throws JSONException {
        JSONArray requested = dcqlRequest.getJSONObject("dcql_query").getJSONArray("credentials");
        // Received ids go into a set, so duplicates collapse and documents_received counts
        // distinct ids, including any that were never requested.
        JSONArray received = resolved.optJSONArray("descriptor_ids");
        if (received == null) received = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < received.length(); i++) ids.add(received.optString(i));
        JSONArray documentResults = new JSONArray();
        JSONArray mismatchedFields = new JSONArray();
        int verified = 0;
        int revoked = 0;
        int missing = 0;
        int criteriaMismatch = 0;
        for (int i = 0; i < requested.length(); i++) {
            JSONObject credential = requested.getJSONObject(i);
            String id = credential.getString("id");
            boolean wasReceived = ids.contains(id);
            JSONObject resolvedDoc = ResolvedFieldMapper.document(resolved, id,
                    credential.optJSONObject("meta") == null ? "" : credential.optJSONObject("meta").optString("doctype_value"));
            // A received id with no mapped document counts as verified; a requested id absent from
            // descriptor_ids is not_received whatever the mapper returns.
            String status = wasReceived ? (resolvedDoc == null ? "verified" : resolvedDoc.optString("status", "verified")) : "not_received";
            JSONArray credentialMismatches = new JSONArray();
            // Only otherwise verified documents are checked against the expected criteria, so a
            // revoked document never becomes condition_mismatch.
            if ("verified".equals(status)) {
                credentialMismatches = expectedMismatches(resolvedDoc, credential, expected);
                if (credentialMismatches.length() > 0) status = "condition_mismatch";
            }
            if ("verified".equals(status)) {
                verified++;
            } else if ("revoked".equals(status)) {
                revoked++;
            } else if ("condition_mismatch".equals(status)) {
                criteriaMismatch++;
            } else {
                missing++;
            }
            JSONObject item = new JSONObject().put("id", id).put("name", documentName(id)).put("status", status);
            DocumentDisplay.enrichFromCredential(item, credential);
            if ("condition_mismatch".equals(status)) {
                item.put("reason", "Dokumenta dati neatbilst iestādes kritērijiem")
                        .put("mismatched_fields", credentialMismatches);
                for (int m = 0; m < credentialMismatches.length(); m++) {
                    mismatchedFields.put(credentialMismatches.get(m));
                }
            } else if (resolvedDoc != null && !resolvedDoc.isNull("reason")) item.put("reason", resolvedDoc.getString("reason"));
            if (wasReceived) {
                JSONArray details = ResolvedFieldMapper.details(resolved, credential);
                if (details.length() > 0) item.put("details", details);
            }
            documentResults.put(item);
        }
        // verified and complete carry the same value. Example: 3 requested, 2 verified, 1
        // not_received gives verified false, partial true, documents_verified 2; an empty
        // credentials array gives 0 == 0 and verified true.
        JSONObject result = new JSONObject()
                .put("verified", verified == requested.length())
                .put("documents_verified", verified)
                .put("documents_received", ids.size())
                .put("documents_expected", requested.length())
                .put("revoked_documents", revoked)
                .put("criteria_mismatch", criteriaMismatch > 0)
                .put("mismatched_fields", mismatchedFields)
                .put("complete", verified == requested.length())
                .put("partial", missing > 0)
                .put("document_results", documentResults)
                .put("verification_method", "NOBID verifier QR + NFC");
        if (!resolved.isNull("age_over_18")) result.put("age_over_18", resolved.getBoolean("age_over_18"));
        JSONArray drivingPrivileges = resolved.optJSONArray("driving_privileges");
        // Privileges arrive as plain category strings and are wrapped as objects under
        // vehicle_category_code.
        if (drivingPrivileges != null && drivingPrivileges.length() > 0) {
            JSONObject mdl = new JSONObject();
            if (!resolved.isNull("given_name")) mdl.put("given_name", resolved.getString("given_name"));
            if (!resolved.isNull("family_name")) mdl.put("family_name", resolved.getString("family_name"));
            JSONArray privileges = new JSONArray();
            for (int i = 0; i < drivingPrivileges.length(); i++) {
                privileges.put(new JSONObject().put("vehicle_category_code", drivingPrivileges.optString(i)));
            }
            mdl.put("driving_privileges", privileges);
            result.put("mdl", mdl);
        }
        // One shared document_status is filed under fishing_status and/or social_status when those
        // ids were received, otherwise under document_status.
        if (!resolved.isNull("document_status")) {
            String status = resolved.getString("document_status");
            if (ids.contains("fishing")) result.put("fishing_status", status);
            if (ids.contains("social")) result.put("social_status", status);
            if (!ids.contains("fishing") && !ids.contains("social")) result.put("document_status", status);
        }
        return result;
    }

    private static JSONArray expectedMismatches(JSONObject resolved, JSONObject credential, JSONObject expected) throws JSONException {
        JSONArray mismatched = new JSONArray();
        // No criteria means no mismatches, whatever was received.
        if (expected.length() == 0) return mismatched;
        JSONObject attributes = resolved == null ? null : resolved.optJSONObject("attributes");
        JSONArray claims = credential.optJSONArray("claims");
        Iterator<String> keys = expected.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object wanted = expected.opt(key);
            Object actual = null;
            if (attributes != null && claims != null) {
                for (int i = 0; i < claims.length(); i++) {
                    JSONObject claim = claims.optJSONObject(i);
                    JSONArray path = claim == null ? null : claim.optJSONArray("path");
                    // A claim matches when its path has at least two parts and ends with the key;
                    // for path ["ns","birth_date"] the value is read from
                    // attributes.ns.birth_date.
                    if (path == null || path.length() < 2 || !key.equals(path.optString(path.length() - 1))) continue;
                    JSONObject namespace = attributes.optJSONObject(path.optString(0));
                    if (namespace != null && !namespace.isNull(key)) actual = namespace.opt(key);
                    // Stops at the first matching claim even if its namespace lacks the value,
                    // leaving actual null and the key reported as mismatched.
                    break;
                }
            }
            if (actual == null || !expectedValueMatches(key, actual, wanted)) {
                mismatched.put(new JSONObject().put("id", key).put("label", ResolvedFieldMapper.label(key)));
            }
        }
        return mismatched;
    }

    private static boolean expectedValueMatches(String key, Object actual, Object wanted) {
        // Booleans and numbers need the same type, so the string "18" never matches the number 18;
        // numbers compare as doubles, so 18 matches 18.0.
        if (wanted instanceof Boolean) return actual instanceof Boolean && actual.equals(wanted);
        if (wanted instanceof Number) return actual instanceof Number
                && Double.compare(((Number) actual).doubleValue(), ((Number) wanted).doubleValue()) == 0;
        if (actual instanceof String && wanted instanceof String) {
            String actualText = (String) actual;
            String wantedText = (String) wanted;
            // Keys containing "date" or ending in "_until" need an exact string match; other
            // strings match by case-insensitive substring, e.g. actual "Category B" matches wanted
            // "b".
            if (key.contains("date") || key.endsWith("_until")) return actualText.equals(wantedText);
            return actualText.toLowerCase(Locale.ROOT).contains(wantedText.toLowerCase(Locale.ROOT));
        }
        return false;
    }

    private static String documentName(String id) {
        return DocumentDisplay.localizedName(id, id);
    }

    static String qrUri(String clientId, String requestUri) {
        return "openid4vp://?client_id=" + encode(clientId) + "&request_uri=" + encode(requestUri);
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as "+"; a literal plus is already "%2B", so the replace turns
        // only spaces into "%20".
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    @Override
    public void close() {
        // Repeated calls return early, so listener-driven and external closes can both call this.
        if (closed) return;
        closed = true;
        terminal.cancel();
        // Cancelling all calls makes any blocking execute on the worker fail, which the run loop
        // then sees together with closed set.
        http.dispatcher().cancelAll();
        worker.shutdownNow();
    }
}
