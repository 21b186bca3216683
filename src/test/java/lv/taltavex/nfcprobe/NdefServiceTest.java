package lv.taltavex.nfcprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.NdefMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdefServiceTest {
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /** Reads the tag as a reader does and returns the NDEF file's message, empty when it holds none. */
    private static byte[] readNdef(NdefService tag) {
        assertArrayEquals(OK, tag.processCommandApdu(hex("00A4040007D276000085010100"), null));
        assertArrayEquals(OK, tag.processCommandApdu(hex("00A4000C02E103"), null));
        byte[] cc = tag.processCommandApdu(hex("00B000000F"), null);
        assertEquals(17, cc.length);
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x04}, Arrays.copyOfRange(cc, 9, 11));
        assertArrayEquals(OK, tag.processCommandApdu(hex("00A4000C02E104"), null));
        byte[] nlen = tag.processCommandApdu(hex("00B0000002"), null);
        int length = ((nlen[0] & 255) << 8) | (nlen[1] & 255);
        byte[] message = new byte[length];
        for (int offset = 0; offset < length; offset += 0x3B) {
            int chunk = Math.min(0x3B, length - offset);
            byte[] answer = tag.processCommandApdu(new byte[] {0, (byte) 0xB0, (byte) ((offset + 2) >> 8), (byte) (offset + 2), (byte) chunk}, null);
            assertArrayEquals(OK, Arrays.copyOfRange(answer, chunk, chunk + 2));
            System.arraycopy(answer, 0, message, offset, chunk);
        }
        return message;
    }

    static byte[] hex(String value) {
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    @Test
    public void tapReadsThePublishedLinkUntilCleared() throws Exception {
        NdefService tag = Robolectric.buildService(NdefService.class).create().get();
        String link = "openid4vp://?client_id=verifier&request_uri=https%3A%2F%2Fverifier-gateway.example%2Frequest%2F" + "x".repeat(80);
        NdefService.publish(link);
        assertEquals(link, new NdefMessage(readNdef(tag)).getRecords()[0].toUri().toString());
        NdefService.clear();
        assertEquals(0, readNdef(tag).length);
    }

    @Test
    public void otherApplicationsFilesAndCommandsAreRefused() {
        NdefService tag = Robolectric.buildService(NdefService.class).create().get();
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, tag.processCommandApdu(hex("00A4040007A000000003101000"), null));
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, tag.processCommandApdu(hex("00A4000C02E105"), null));
        assertArrayEquals(new byte[] {0x6D, 0x00}, tag.processCommandApdu(hex("00D6000001FF"), null));
    }
}
