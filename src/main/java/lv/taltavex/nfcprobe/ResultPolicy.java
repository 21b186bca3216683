/*
 * Treats a JSON object as a verification result only when "verified", "documents_verified" and
 * "document_results" are all present.
 */
package lv.taltavex.nfcprobe;

import org.json.JSONObject;

final class ResultPolicy {
    private ResultPolicy() {
    }

    static boolean isVerificationResult(JSONObject result) {
        return result.has("verified")
                && result.has("documents_verified")
                && result.has("document_results");
    }

}
