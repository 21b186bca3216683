/*
 * Stand-in for the gambling registry (registry-gateway.example/ticket-api/gambling/): operator-check
 * and player-check decide from the claims presented in that NOBID transaction and from the
 * registry's data file (stubs/data/registry.json: self-excluded personal codes, player documents and
 * their state).
 */
package lv.taltavex.nfcprobe;

import java.time.LocalDate;
import java.util.Iterator;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GamblingRegistry {
    private final JSONObject data;
    private final NobidVerifier verifier;

    GamblingRegistry(JSONObject data, NobidVerifier verifier) {
        this.data = data;
        this.verifier = verifier;
    }

    MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        boolean player = path.endsWith("/gambling/player-check");
        if (!player && !path.endsWith("/gambling/operator-check")) return Gateways.error(404, "not found");
        try {
            JSONObject presented = verifier.presentations.get(new JSONObject(request.getBody().readUtf8()).optString("presentation_id"));
            if (presented == null) return Gateways.error(404, "Prezentācija nav atrasta");
            JSONObject claims = new JSONObject();
            for (Iterator<String> ids = presented.keys(); ids.hasNext(); ) {
                JSONObject attributes = presented.getJSONObject(ids.next()).getJSONObject("attributes");
                for (Iterator<String> namespaces = attributes.keys(); namespaces.hasNext(); ) {
                    JSONObject group = attributes.getJSONObject(namespaces.next());
                    for (Iterator<String> names = group.keys(); names.hasNext(); ) {
                        String name = names.next();
                        claims.put(name, group.get(name));
                    }
                }
            }
            String result = "ALLOWED";
            boolean selfExcluded = false;
            JSONArray excluded = data.getJSONArray("self_excluded");
            for (int i = 0; i < excluded.length(); i++) {
                selfExcluded |= excluded.getString(i).equals(claims.optString("personal_administrative_number"));
            }
            if (selfExcluded) result = "SELF_EXCLUDED";
            else if (!adult(claims)) result = "UNDER_18";
            else if (!"LV".equals(claims.optString("resident_country"))) result = "RESIDENCE_NOT_LV";
            else if (player && !"active".equals(data.getJSONObject("player_documents").optString(claims.optString("document_number")))) {
                result = "DOCUMENT_INVALID";
            }
            return Gateways.json(200, new JSONObject().put("eligible", "ALLOWED".equals(result)).put("result", result)
                    .put("self_exclusion", new JSONObject().put("active", selfExcluded)));
        } catch (JSONException e) {
            return Gateways.error(400, "invalid request");
        }
    }

    private static boolean adult(JSONObject claims) {
        if (claims.has("age_over_18")) return claims.optBoolean("age_over_18");
        String birth = claims.optString("birth_date");
        return birth.matches("\\d{4}-\\d{2}-\\d{2}") && !LocalDate.parse(birth).plusYears(18).isAfter(LocalDate.now());
    }
}
