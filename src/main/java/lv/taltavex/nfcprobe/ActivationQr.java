package lv.taltavex.nfcprobe;

/**
 * Accepts only an edim-terminal-pair: value and returns the part after the prefix, or null.
 */
final class ActivationQr {
    /**
     * Needs the exact prefix plus exactly 43 characters from A-Z, a-z, 0-9, '_' and '-'.
     */
    static String parse(String qr) {
        // matches() tests the whole string, so a shorter token or extra text returns null.
        return (qr != null && qr.matches("edim-terminal-pair:[A-Za-z0-9_-]{43}") ? qr.substring("edim-terminal-pair:".length()) : null);
    }
}
