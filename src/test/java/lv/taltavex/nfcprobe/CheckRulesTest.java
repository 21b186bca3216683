/*
 * Plain JUnit tests of the helpers the checks depend on. They cover how NobidVerifierSession turns
 * a resolved presentation into the result JSON that MainActivity shows, how it builds the QR URI,
 * and the parts of HybridCrypto used by the hybrid session. Each test feeds fixed inputs and
 * compares with fixed outputs, so no device or server is involved.
 */
package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of the NOBID result and of the hybrid crypto that the checks rest on. */
public class CheckRulesTest {
    /**
     * Builds a DCQL query with one credential per id. Each credential has doctype 'type.' plus the
     * id and asks for age, birth_date and city under namespace 'ns', the same paths the resolved
     * documents carry.
     */
    private static JSONObject request(String... ids) throws Exception {
        JSONArray credentials = new JSONArray();
        for (String id : ids) {
            JSONArray claims = new JSONArray();
            for (String name : new String[] {"age", "birth_date", "city"}) claims.put(new JSONObject().put("path", new JSONArray().put("ns").put(name)));
            credentials.put(new JSONObject().put("id", id).put("meta", new JSONObject().put("doctype_value", "type." + id)).put("claims", claims));
        }
        return new JSONObject().put("dcql_query", new JSONObject().put("credentials", credentials));
    }

    @Test
    public void resolvedResultCountsEachStatusApartAndComparesExpectedByType() throws Exception {
        // Five ids are requested but four documents come back, so 'missing' shows as not_received;
        // statuses follow the request order.
        JSONObject resolved = new JSONObject("{descriptor_ids: ['good', 'revoked', 'text_age', 'late_date'], documents: ["
                + "{id: 'good', docType: 'type.good', attributes: {ns: {age: 18.0, birth_date: '1990-01-01', city: 'RIGA CITY'}}},"
                + "{id: 'revoked', docType: 'type.revoked', status: 'revoked'},"
                + "{id: 'text_age', docType: 'type.text_age', attributes: {ns: {age: '18', birth_date: '1990-01-01', city: 'Riga'}}},"
                + "{id: 'late_date', docType: 'type.late_date', attributes: {ns: {age: 18, birth_date: '1990-01-011', city: 'riga'}}}]}");
        // Against these expected values, text_age fails only on age, because '18' is a string
        // while 18 is a number, and late_date fails only on birth_date. good passes with the
        // number 18.0 and the city 'RIGA CITY'.
        JSONObject expected = new JSONObject("{age: 18, birth_date: '1990-01-01', city: 'riga'}");
        JSONObject result = NobidVerifierSession.resolvedResult(resolved,
                request("good", "revoked", "missing", "text_age", "late_date"), expected);
        JSONArray documents = result.getJSONArray("document_results");
        String[] statuses = {"verified", "revoked", "not_received", "condition_mismatch", "condition_mismatch"};
        for (int i = 0; i < statuses.length; i++) assertEquals(statuses[i], documents.getJSONObject(i).getString("status"));
        assertEquals("age", documents.getJSONObject(3).getJSONArray("mismatched_fields").getJSONObject(0).getString("id"));
        assertEquals("birth_date", documents.getJSONObject(4).getJSONArray("mismatched_fields").getJSONObject(0).getString("id"));
        // Revoked and mismatched documents are counted apart from verified ones; any failure makes
        // the result partial and not verified.
        assertEquals(1, result.getInt("documents_verified"));
        assertEquals(1, result.getInt("revoked_documents"));
        assertTrue(result.getBoolean("criteria_mismatch"));
        assertTrue(result.getBoolean("partial"));
        assertFalse(result.getBoolean("verified"));
    }

    @Test
    public void documentStatusGoesToTheReceivedCardOrStaysGeneral() throws Exception {
        // The two-argument resolvedResult takes no expected values. The general document_status is
        // renamed after the received card for fishing and social, which are the keys
        // MainActivity.showResult reads.
        JSONObject fishing = NobidVerifierSession.resolvedResult(
                new JSONObject("{descriptor_ids: ['fishing'], document_status: 'active'}"), request("fishing"));
        assertEquals("active", fishing.getString("fishing_status"));
        assertFalse(fishing.has("document_status"));
        JSONObject social = NobidVerifierSession.resolvedResult(
                new JSONObject("{descriptor_ids: ['social'], document_status: 'active'}"), request("social"));
        assertEquals("active", social.getString("social_status"));
        JSONObject other = NobidVerifierSession.resolvedResult(
                new JSONObject("{descriptor_ids: ['pid'], document_status: 'active'}"), request("pid"));
        assertEquals("active", other.getString("document_status"));
        assertFalse(other.has("fishing_status") || other.has("social_status"));
    }

    @Test
    public void qrUriEncodesSpacesAsPercentTwenty() {
        // Both parameters are fully percent-encoded: the space becomes %20 rather than a plus, and
        // the plus in the request URI becomes %2B.
        assertEquals("openid4vp://?client_id=a%20b&request_uri=https%3A%2F%2Fx%2Fy%3Fz%3D1%2B2",
                NobidVerifierSession.qrUri("a b", "https://x/y?z=1+2"));
    }

    @Test
    public void digitsOfKnownBytes() {
        // A fixed input and a fixed output pin the conversion from bytes to the decimal string.
        assertEquals("0197694344888371302312", HybridCrypto.digits(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}));
    }

    @Test
    public void advertNeedsItsTagAndAZeroFirstByte() throws Exception {
        // The advert opens only with an intact tag and a first plaintext byte of zero. Flipping
        // one bit at index 19 of the sealed bytes, or setting byte 0 of the plaintext to 1, makes
        // advert return null.
        byte[] secret = new byte[16];
        byte[] plain = new byte[16];
        plain[11] = 7;
        assertArrayEquals(plain, HybridCrypto.advert(secret, HybridPhone.seal(secret, plain)));
        byte[] forged = HybridPhone.seal(secret, plain);
        forged[19] ^= 1;
        assertNull(HybridCrypto.advert(secret, forged));
        plain[0] = 1;
        assertNull(HybridCrypto.advert(secret, HybridPhone.seal(secret, plain)));
    }

    @Test
    public void cipherStatePaddingRoundTripsAndRefusesBadLength() throws Exception {
        byte[] key = new byte[32];
        HybridCrypto.CipherState sender = new HybridCrypto.CipherState(key, false);
        HybridCrypto.CipherState receiver = new HybridCrypto.CipherState(key, false);
        for (int length : new int[] {0, 10, 32}) {
            byte[] plain = new byte[length];
            byte[] sealed = sender.encrypt(plain);
            // Sealed length pads up to the next multiple of 32, always adding at least one byte,
            // then adds 16: 0 and 10 bytes both give 48, and 32 bytes gives 80.
            assertEquals(length + 32 - length % 32 + 16, sealed.length);
            assertArrayEquals(plain, receiver.decrypt(sealed));
        }
        // Sealing 32 raw bytes directly skips encrypt's padding. With the last byte set to 32, the
        // data claims more padding than it can hold, and decrypt must refuse it.
        byte[] badPad = new byte[32];
        badPad[31] = 32;
        byte[] sealed = sender.crypt(true, HybridCrypto.EMPTY, badPad);
        try {
            receiver.decrypt(sealed);
            fail("a pad longer than the plaintext was accepted");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void handshakeFinishNeedsStartAndEightyOneBytes() throws Exception {
        // The first handshake calls finish without start and gets 81 bytes. The second calls start
        // first, whose message is 81 bytes, and then gets only 80. Both finishes must throw.
        HybridCrypto.Handshake early = new HybridCrypto.Handshake(HybridCrypto.key(), new byte[32]);
        for (HybridCrypto.Handshake handshake : new HybridCrypto.Handshake[] {early, new HybridCrypto.Handshake(HybridCrypto.key(), new byte[32])}) {
            if (handshake != early) assertEquals(81, handshake.start().length);
            try {
                handshake.finish(new byte[handshake == early ? 81 : 80]);
                fail("finish accepted");
            } catch (GeneralSecurityException expected) {
            }
        }
    }
}
