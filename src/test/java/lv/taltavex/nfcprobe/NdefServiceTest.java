/*
 * Drives NdefService's APDU handler directly under Robolectric. The tests read the published link
 * the way a wallet tap does and check the status words returned for refused commands.
 */
package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefServiceTest {
    @Test
    public void tapReadsThePublishedLinkUntilCleared() {
        NdefService tag = Robolectric.buildService(NdefService.class).create().get();
        // Longer than one READ BINARY, so the reader reads the file in parts.
        String link = "openid4vp://?client_id=verifier&request_uri=https%3A%2F%2Fverifier-gateway.example%2Frequest%2F" + "x".repeat(80);
        NdefService.publish(link);
        // Wallet.tap selects the application, reads the capability container, then the NDEF file, each answered 9000.
        assertEquals(link, Wallet.tap(tag));
        // clear leaves a two-byte file of length zero, so the tap reads no link.
        NdefService.clear();
        assertNull(Wallet.tap(tag));
    }

    @Test
    public void otherApplicationsFilesAndCommandsAreRefused() {
        NdefService tag = Robolectric.buildService(NdefService.class).create().get();
        // Selecting another application or another file gives 6A82, which matches NOT_FOUND. An
        // instruction that is neither select nor read binary gives 6D00.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, tag.processCommandApdu(Wallet.apdu("00A4040007A000000003101000"), null));
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, tag.processCommandApdu(Wallet.apdu("00A4000C02E105"), null));
        assertArrayEquals(new byte[] {0x6D, 0x00}, tag.processCommandApdu(Wallet.apdu("00D6000001FF"), null));
    }
}
