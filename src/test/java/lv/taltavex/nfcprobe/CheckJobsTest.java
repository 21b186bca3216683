/*
 * Runs whole checks through MainActivity under Robolectric. An Operator drives the screen,
 * Gateways answers terminal and registry calls from JSON data, and a Wallet or HybridPhone
 * presents the holdings. Each test starts from fresh gateways and fresh holdings, edits the
 * holdings to steer the outcome, then reads the status line and the result lines.
 */
package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks through MainActivity, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CheckJobsTest {
    /**
     * Activation link shared with MainActivityTest; its parsed token is handed to Gateways, and
     * MainActivityTest spoils the link by appending a character.
     */
    static final String LINK = "edim-terminal-pair:Jobs-0123456789_abcdefghijklmnopqrstuvwxyzA";
    private Gateways gateways;
    private JSONObject holdings;

    @Before
    public void start() throws Exception {
        gateways = new Gateways(ActivationQr.parse(LINK), Gateways.read("stubs/data/terminal.json"), Gateways.read("stubs/data/registry.json"));
        // Holdings are read again before each test, so edits one test makes do not carry into the
        // next.
        holdings = Gateways.read("stubs/data/wallet.json");
    }

    @After
    public void stop() throws Exception {
        gateways.close();
    }

    /** Starts a check, lets the wallet read the link over NFC and present, and waits for the result screen. */
    private static List<String> check(Operator operator, JSONObject holdings, String mode, String document) throws Exception {
        // A NOBID check: wait until a link is published over NFC, have the wallet present against
        // it, then wait for the finished status.
        operator.startCheck("nobid", mode, document);
        assertTrue(operator.await(() -> operator.tap() != null, 30));
        new Wallet(holdings).present(operator.tap());
        assertTrue(operator.await(() -> "Pārbaude pabeigta".equals(operator.status()), 30));
        // After the result the link must be gone from NFC, because MainActivity's hideQr clears
        // NdefService.
        assertNull("the link stays readable after the result", operator.tap());
        return operator.texts();
    }

    @Test
    public void nobidCheckShowsDetailsAndCriteriaMismatch() throws Exception {
        // A non-matching issuing country should fail the mDL's conditions, while its details, such
        // as categories and expiry, are still listed.
        holdings.getJSONObject("mdl").getJSONObject("claims").put("issuing_country", "EE");
        List<String> texts = check(new Operator(LINK), holdings, "mdl", "pid");
        assertTrue(texts.toString(), texts.contains("Vadītāja apliecība: dokumenti nav pārbaudīti"));
        assertTrue(texts.toString(), texts.contains("Vadītāja apliecība · mDOC · condition_mismatch"));
        assertTrue(texts.toString(), texts.contains("Neatbilst: Izdevējvalsts"));
        assertTrue(texts.toString(), texts.contains("Kategorijas: B, AM"));
        assertTrue(texts.toString(), texts.contains("Derīgs līdz: 01.05.2031"));
    }

    @Test
    public void gamingHallAllowsOnePlayerAndDeniesAnother() throws Exception {
        Operator operator = new Operator(LINK);
        List<String> texts = check(operator, holdings, "gaming_hall", "player_document");
        assertTrue(texts.toString(), texts.contains("Ieeja atļauta"));
        // The second check uses PID as the player's document, with a personal number that the test
        // expects to be denied as self-excluded. Reusing the operator also shows a second result
        // replacing the first.
        holdings.getJSONObject("pid").getJSONObject("claims").put("personal_administrative_number", "010170-11111");
        texts = check(operator, holdings, "gaming_hall", "pid");
        assertTrue(texts.toString(), texts.contains("Ieeja liegta: " + GamblingModes.denialReason("SELF_EXCLUDED")));
        assertTrue(texts.toString(), texts.contains("Personas identitāte · PID · mDOC · verified"));
    }

    @Test
    public void cancelStopsTheCheckAndShowsNoResult() throws Exception {
        Operator operator = new Operator(LINK);
        operator.startCheck("nobid", "pid", "pid");
        assertTrue(operator.await(() -> operator.tap() != null, 30));
        // The link is kept before cancel because cancel clears it from NFC; the wallet still
        // presents with it afterwards.
        String link = operator.tap();
        operator.press("Atcelt");
        assertNull(operator.tap());
        new Wallet(holdings).present(link);
        Thread.sleep(300);
        // Polls are counted after a short pause and again after waiting; equal counts mean the
        // closed session stopped polling.
        int polls = gateways.verifier.polls.get();
        operator.await(() -> false, 3);
        assertEquals("the check still polls the verifier", polls, gateways.verifier.polls.get());
        // The generation guard keeps any late callback from overwriting the cancel status or
        // adding result lines.
        assertEquals("Pārbaude atcelta", operator.status());
        assertFalse(operator.texts().toString(), operator.texts().contains("Personas identitāte · PID · mDOC · verified"));
    }

    @Test
    public void hybridCheckShowsHeldDocumentAndReportsMissingOne() throws Exception {
        // With the fishing card gone from the wallet, the second hybrid check ends with the
        // missing-document message instead of a result.
        holdings.remove("fishing");
        HybridPhone phone = new HybridPhone(new Wallet(holdings), gateways);
        Operator operator = new Operator(LINK);
        String[][] checks = {{"pid", "Pārbaude pabeigta"}, {"fishing", "klienta makā nav pieprasītā dokumenta"}};
        for (String[] check : checks) {
            operator.startCheck("hybrid", check[0], "pid");
            assertTrue(operator.await(() -> operator.tap() != null, 30));
            phone.advertise(operator.tap());
            assertTrue(operator.status(), operator.await(() -> check[1].equals(operator.status()), 30));
            if ("pid".equals(check[0])) assertTrue(operator.texts().toString(), operator.texts().contains("Personas identitāte · PID · mDOC · verified"));
        }
    }
}
