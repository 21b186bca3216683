/*
 * Robolectric tests of how MainActivity handles activation links, and of the hybrid check when
 * Bluetooth cannot be used.
 */
package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void activationLinkIsStoredAndMalformedOneIsRefused() throws Exception {
        // A spoiled link must be refused without storing a token, which the failing query proves.
        // The valid link, delivered to the running activity through a new intent, then activates
        // the terminal, and the same client's query succeeds.
        try (Gateways gateways = new Gateways(ActivationQr.parse(CheckJobsTest.LINK),
                Gateways.read("stubs/data/terminal.json"), Gateways.read("stubs/data/registry.json"))) {
            Operator operator = new Operator(CheckJobsTest.LINK + "x");
            assertEquals("Aktivizācijas QR kods nav derīgs", operator.status());
            TerminalClient client = new TerminalClient(operator.controller.get());
            try {
                client.call("query", new JSONObject().put("mode", "pid"));
                fail("a refused link activated the terminal");
            } catch (TerminalClient.TerminalException e) {
                assertTrue(e.getMessage().startsWith("Terminālis nav aktivizēts"));
            }
            operator.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CheckJobsTest.LINK)));
            assertEquals("Terminālis aktivizēts", operator.status());
            assertEquals("pid", client.call("query", new JSONObject().put("mode", "pid")).getJSONObject("request")
                    .getJSONObject("dcql_query").getJSONArray("credentials").getJSONObject(0).getString("id"));
        }
    }

    @Test
    public void hybridCheckWithBluetoothOffShowsMessage() {
        // Granting the scan permission skips the permission request, so startCheck reaches the
        // hybrid session. The test expects that session to refuse to start and the screen to show
        // the Bluetooth message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Operator operator = new Operator(CheckJobsTest.LINK);
        operator.startCheck("hybrid", "pid", "pid");
        assertEquals("Ieslēdz Bluetooth, lai pārbaudītu ar FIDO hybrid", operator.status());
    }
}
