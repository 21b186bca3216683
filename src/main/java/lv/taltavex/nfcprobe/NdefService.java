package lv.taltavex.nfcprobe;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;

/** Emulates an NFC Forum Type 4 tag whose NDEF file holds the link shown as the QR. */
public final class NdefService extends HostApduService {
    private static final byte[] AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] WRONG_OFFSET = {0x6B, 0x00};
    private static final byte[] UNSUPPORTED = {0x6D, 0x00};
    /** Capability container: mapping 2.0, read up to 0x3B and write up to 0x34 bytes, NDEF file E104 of at most 0x7FFF bytes, read only. */
    private static final byte[] CAPABILITY_CONTAINER = {0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34,
            0x04, 0x06, (byte) 0xE1, 0x04, 0x7F, (byte) 0xFF, 0x00, (byte) 0xFF};
    /** The NDEF file: a 2-byte length followed by the message; length 0 holds no link. */
    private static volatile byte[] ndefFile = new byte[2];
    private int selectedFile;

    static void publish(String link) {
        byte[] message = new NdefMessage(NdefRecord.createUri(Uri.parse(link))).toByteArray();
        byte[] file = new byte[message.length + 2];
        file[0] = (byte) (message.length >> 8);
        file[1] = (byte) message.length;
        System.arraycopy(message, 0, file, 2, message.length);
        ndefFile = file;
    }

    static void clear() {
        ndefFile = new byte[2];
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (apdu.length < 4 || apdu[0] != 0) return UNSUPPORTED;
        if (apdu[1] == (byte) 0xA4 && apdu[2] == 0x04 && apdu.length >= 5 + AID.length
                && Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + AID.length), AID)) {
            selectedFile = 0;
            return OK;
        }
        if (apdu[1] == (byte) 0xA4 && apdu[2] == 0x00 && apdu.length >= 7 && apdu[4] == 2) {
            int file = ((apdu[5] & 255) << 8) | (apdu[6] & 255);
            if (file != 0xE103 && file != 0xE104) return NOT_FOUND;
            selectedFile = file;
            return OK;
        }
        if (apdu[1] == (byte) 0xB0 && apdu.length >= 5 && selectedFile != 0) {
            byte[] file = selectedFile == 0xE103 ? CAPABILITY_CONTAINER : ndefFile;
            int offset = ((apdu[2] & 255) << 8) | (apdu[3] & 255);
            if (offset > file.length) return WRONG_OFFSET;
            // Le 0 asks for up to 256 bytes.
            int length = Math.min(apdu[4] == 0 ? 256 : apdu[4] & 255, file.length - offset);
            byte[] answer = Arrays.copyOfRange(file, offset, offset + length + 2);
            answer[length] = OK[0];
            answer[length + 1] = OK[1];
            return answer;
        }
        return apdu[1] == (byte) 0xA4 ? NOT_FOUND : UNSUPPORTED;
    }

    @Override
    public void onDeactivated(int reason) {
        selectedFile = 0;
    }
}
