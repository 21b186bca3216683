/*
 * Pins down pure rule code with plain JUnit, without the Android runtime: the activation QR
 * parser, the gambling mode helpers, document display enrichment and the mapping of claim paths to
 * detail rows. Each test builds its input with org.json, calls one static method and asserts exact
 * strings. The expected labels are the Latvian texts the app shows, so changing a label, a default
 * or an order of precedence in those classes breaks these tests.
 */
package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of activation, gaming modes and document naming that the checks rest on. */
public class RulesTest {
    /**
     * Forty-three characters from the URL-safe base64 alphabet; the cases below show that parse
     * accepts this token and rejects it at 42 characters (substring(1) drops the leading a) or
     * with a trailing space.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123_-7";

    @Test
    public void activationLinkNeedsPrefixAndExactToken() {
        assertEquals(TOKEN, ActivationQr.parse("edim-terminal-pair:" + TOKEN));
        assertNull(ActivationQr.parse("edim-terminal-pair:" + TOKEN.substring(1)));
        assertNull(ActivationQr.parse("edim-terminal-pair:" + TOKEN + " "));
        // A prefix one letter longer, edim-terminal-pairs:, must not match the edim-terminal-pair:
        // prefix.
        assertNull(ActivationQr.parse("edim-terminal-pairs:" + TOKEN));
    }

    @Test
    public void gamingModes() {
        // These three modes need the server's decision, while pid and a null mode do not, so a
        // null mode must be handled without throwing.
        for (String mode : new String[] {"gaming_hall", "gaming_hall_pid", "player_document"}) {
            assertTrue(mode, GamblingModes.requiresOnlineDecision(mode));
        }
        assertFalse(GamblingModes.requiresOnlineDecision("pid"));
        assertFalse(GamblingModes.requiresOnlineDecision(null));
        // configuredMode folds the chosen document into gaming_hall: pid gives gaming_hall_pid,
        // player_document leaves gaming_hall, and a non-gaming mode such as mdl ignores the
        // document; parentMode undoes the fold.
        assertEquals("gaming_hall_pid", GamblingModes.configuredMode("gaming_hall", "pid"));
        assertEquals("gaming_hall", GamblingModes.configuredMode("gaming_hall", "player_document"));
        assertEquals("mdl", GamblingModes.configuredMode("mdl", "pid"));
        assertEquals("gaming_hall", GamblingModes.parentMode("gaming_hall_pid"));
        assertEquals("player_document", GamblingModes.parentMode("player_document"));
        assertEquals("Aktīva pašatteikšanās azartspēlēm", GamblingModes.denialReason("SELF_EXCLUDED"));
        // COUNTRY_NOT_LV and RESIDENCE_NOT_LV share one message, and an unlisted code such as
        // OTHER falls back to the generic text.
        assertEquals("Rezidences valsts nav Latvija (LV)", GamblingModes.denialReason("COUNTRY_NOT_LV"));
        assertEquals("Rezidences valsts nav Latvija (LV)", GamblingModes.denialReason("RESIDENCE_NOT_LV"));
        assertEquals("Nav apstiprināts 18+ vecums", GamblingModes.denialReason("UNDER_18"));
        assertEquals("Spēlētāja dokuments nav aktīvs vai nav atrasts reģistrā", GamblingModes.denialReason("PLAYER_DOCUMENT_NOT_ACTIVE"));
        assertEquals("Pašatteikšanās reģistra pārbaude nav pieejama", GamblingModes.denialReason("STATUS_UNAVAILABLE"));
        assertEquals("Ieejas nosacījumi nav izpildīti", GamblingModes.denialReason("OTHER"));
    }

    @Test
    public void enrichMdocResultKeepsPresentValuesAndFillsMissingOnes() throws Exception {
        // The pid entry already carries technical_name and format while mdl has only its id, so
        // one call checks both the keep path and the fill path; pid still gains a display name.
        JSONObject result = new JSONObject("{document_results: [{id: 'pid', technical_name: 'custom', format: 'dc+sd-jwt'}, {id: 'mdl'}]}");
        DocumentDisplay.enrichMdocResult(result);
        JSONObject pid = result.getJSONArray("document_results").getJSONObject(0);
        JSONObject mdl = result.getJSONArray("document_results").getJSONObject(1);
        assertEquals("Personas identitāte · PID", pid.getString("name"));
        assertEquals("custom", pid.getString("technical_name"));
        assertEquals("dc+sd-jwt", pid.getString("format"));
        // The missing mdl fields come from defaults chosen by id: the ISO mDL doctype and
        // mso_mdoc.
        assertEquals("org.iso.18013.5.1.mDL", mdl.getString("technical_name"));
        assertEquals("mso_mdoc", mdl.getString("format"));
    }

    @Test
    public void enrichFromCredentialPrefersDoctypeThenVctValuesThenVctThenId() throws Exception {
        // Each case removes the strongest source in turn: doctype_value D, then the first
        // vct_values entry, then vct once vct_values is empty, and with empty meta the default for
        // id mdl.
        String[][] cases = {{"{doctype_value: 'D', vct_values: ['V1'], vct: 'V'}", "D"}, {"{vct_values: ['V1'], vct: 'V'}", "V1"},
                {"{vct_values: [], vct: 'V'}", "V"}, {"{}", "org.iso.18013.5.1.mDL"}};
        for (String[] c : cases) {
            JSONObject document = new JSONObject().put("id", "mdl");
            DocumentDisplay.enrichFromCredential(document, new JSONObject().put("id", "mdl").put("meta", new JSONObject(c[0])));
            assertEquals(c[0], c[1], document.getString("technical_name"));
            // format stays mso_mdoc in all four cases, even when a vct supplied the name.
            assertEquals("mso_mdoc", document.getString("format"));
        }
    }

    @Test
    public void formatLabel() {
        // Matching ignores case, null counts as mDOC, and an unknown format such as ldp_VC comes
        // back unchanged.
        assertEquals("JWT", DocumentDisplay.formatLabel("dc+sd-JWT"));
        assertEquals("mDOC", DocumentDisplay.formatLabel("MSO_MDOC"));
        assertEquals("mDOC", DocumentDisplay.formatLabel(null));
        assertEquals("ldp_VC", DocumentDisplay.formatLabel("ldp_VC"));
    }

    @Test
    public void detailsRowsFollowTheClaimPaths() throws Exception {
        // Base64 image data that the mapper is expected to mark as image/png.
        String png = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mNwy1tAEmIY1TCqYfhqAABniFQQG2DVogAAAABJRU5ErkJggg==";
        JSONObject result = new JSONObject("{documents: [{id: 'other', docType: 'T', attributes: {ns: {given_name: {given_name: 'Anna'},"
                + " birth_date: '1990-04-12', issue_date: '2020-01-02T10:00', gone: null, driving_privileges: [{vehicle_category_code: 'B'}, 'C'],"
                + " ns: 'short', portrait: '" + png + "'}}}, {id: 'mdl', attributes: {ns: {portrait: 'AAAAAAAA'}}}]}");
        JSONArray claims = new JSONArray();
        for (String name : new String[] {"given_name", "birth_date", "issue_date", "gone", "absent", "driving_privileges", "portrait"}) {
            claims.put(new JSONObject().put("path", new JSONArray().put("ns").put(name)));
        }
        claims.put(new JSONObject().put("path", new JSONArray().put("ns")));
        // The id is pid but doctype_value T selects the document whose docType is T (id other), so
        // doctype takes precedence over id here.
        JSONObject match = new JSONObject().put("id", "pid").put("meta", new JSONObject().put("doctype_value", "T")).put("claims", claims);
        JSONArray rows = ResolvedFieldMapper.details(result, match);
        // Eight paths give five rows in claim order: gone (null), absent (no key) and the
        // namespace-only path add none.
        assertEquals(rows.toString(), 5, rows.length());
        assertEquals("Vārds", rows.getJSONObject(0).getString("label"));
        // given_name holds an object with a key of the same name, and that inner value is shown.
        assertEquals("Anna", rows.getJSONObject(0).getString("value"));
        // A plain date 1990-04-12 becomes 12.04.1990, while a value with a time part stays as
        // given.
        assertEquals("12.04.1990", rows.getJSONObject(1).getString("value"));
        assertEquals("2020-01-02T10:00", rows.getJSONObject(2).getString("value"));
        // A list mixing an object with vehicle_category_code and a bare string joins to B, C.
        assertEquals("B, C", rows.getJSONObject(3).getString("value"));
        assertEquals("image", rows.getJSONObject(4).getString("type"));
        assertEquals("image/png", rows.getJSONObject(4).getString("media_type"));
        JSONObject byId = new JSONObject().put("id", "mdl").put("claims", new JSONArray().put(claims.get(6)));
        JSONObject portrait = ResolvedFieldMapper.details(result, byId).getJSONObject(0);
        // With no meta the document is found by id (the second one), and its short AAAAAAAA
        // portrait is not taken as an image, so the row has no type.
        assertFalse(portrait.has("type"));
        assertEquals("AAAAAAAA", portrait.getString("value"));
        // put changes byId in place; with id pid and no doctype no document matches, so no rows
        // come back.
        assertEquals(0, ResolvedFieldMapper.details(result, byId.put("id", "pid")).length());
    }
}
