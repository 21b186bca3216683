/*
 * The start: runs one whole check on Robolectric, the Android host, with every stand-in: the local
 * gateways, terminal server, NOBID verifier, gambling registry, wallet and hybrid phone. It opens the
 * real MainActivity with the activation link, presses the buttons for the way, the mode and (for
 * gaming_hall) the player's document, lets the phone tap and present, and prints each status line
 * as it comes and the finished screen's texts.
 *
 *   mvn -B test -Dtest=TerminalRun -Dsurefire.failIfNoSpecifiedTests=false -Dmode=pid -Dway=nobid
 *
 * Properties: link, mode, way (nobid or hybrid), document (pid or player_document, for gaming_hall),
 * wallet, terminal, registry (data files, by default those in stubs/data).
 */
package lv.taltavex.nfcprobe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TerminalRun {
    static final String LINK = "edim-terminal-pair:Run-0123456789_abcdefghijklmnopqrstuvwxyzAB";

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", LINK);
        String way = System.getProperty("way", "nobid");
        Wallet wallet = new Wallet(Gateways.read(System.getProperty("wallet", "stubs/data/wallet.json")));
        try (Gateways gateways = new Gateways(String.valueOf(ActivationQr.parse(link)),
                Gateways.read(System.getProperty("terminal", "stubs/data/terminal.json")),
                Gateways.read(System.getProperty("registry", "stubs/data/registry.json")))) {
            HybridPhone phone = "hybrid".equals(way) ? new HybridPhone(wallet, gateways) : null;
            Operator operator = new Operator(link);
            String shown = operator.status();
            System.out.println("statuss: " + shown);
            operator.startCheck(way, System.getProperty("mode", "pid"), System.getProperty("document", "pid"));
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            String read = null;
            long changed = System.nanoTime();
            for (long end = changed + 150_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
                // One task of the UI thread at a time, so that no status line is skipped.
                do {
                    if (!looper.isIdle()) looper.runOneTask();
                    if (!operator.status().equals(shown)) {
                        shown = operator.status();
                        System.out.println("statuss: " + shown);
                        changed = System.nanoTime();
                    }
                } while (!looper.isIdle());
                String status = shown;
                String link0 = operator.tap();
                if (read == null && link0 != null) {
                    read = link0;
                    System.out.println("NFC: " + read);
                    if (phone != null) phone.advertise(read);
                    else wallet.present(read);
                }
                // Done when the result shows, or when the status has not moved for 10 s.
                if ("Pārbaude pabeigta".equals(status) || System.nanoTime() - changed > 10_000_000_000L) break;
            }
            operator.idle();
            List<String> texts = operator.texts();
            for (String text : texts.subList(texts.indexOf("Atcelt") + 1, texts.size())) System.out.println("  " + text);
        }
    }
}
