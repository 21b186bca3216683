package lv.taltavex.nfcprobe;

import org.json.JSONObject;

/** One document check; the listener hears from the session's worker thread. */
interface VerificationSession {
    void start(String mode);

    void close();

    interface Listener {
        void status(String text);

        void ready(String url);

        void result(JSONObject result);

        void failed(String message);
    }
}
