/*
 * Runs TerminalClient under Robolectric on a fresh application that holds no activation token, and
 * expects call to throw TerminalException with the prompt to scan the activation QR code.
 */
package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalClientTest {
    @Test
    public void callWithoutActivationAsksToActivate() throws Exception {
        try {
            new TerminalClient(RuntimeEnvironment.getApplication()).call("query", new JSONObject().put("mode", "pid"));
            fail("no token, yet the call went out");
        } catch (TerminalClient.TerminalException e) {
            assertEquals("Terminālis nav aktivizēts. Noskenē aktivizācijas QR kodu.", e.getMessage());
        }
    }
}
