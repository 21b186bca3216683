/*
 * Runs the terminal's only screen, which is built in code. An activation link that arrives by
 * intent is parsed and its token stored. Each document button starts a check through a NOBID QR
 * session or a FIDO hybrid session, as the radio buttons choose. The session reports back through
 * a listener that posts to the UI thread: the offered link is shown as a QR image and published to
 * NdefService for NFC taps, and the final JSON is written out as lines and portraits. The
 * generation counter ties each listener to one check, so only the latest check can change the
 * screen.
 */
package lv.taltavex.nfcprobe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/** The terminal's screen: activation by QR link, the choice of a check, its QR and its result. */
public final class MainActivity extends Activity {
    /**
     * Each id becomes one button, in this order, and is passed unchanged to startCheck and to
     * DocumentDisplay for its label.
     */
    private static final String[] DOCUMENTS = {"pid", "mdl", "vehicle", "age", "photo_id", "diploma", "ehic",
            "gaming_hall", "player_document", "student", "employee", "authentication", "account", "insurance_policy",
            "municipal_residence", "municipal_fee", "municipal_student", "admission_ticket", "hotel_stay",
            "rauna_ticket", "social", "card_issuance_pid", "fishing"};
    private TextView statusLine;
    private RadioButton hybridWay;
    private RadioButton playerDocument;
    private ImageView qr;
    private LinearLayout resultView;
    private VerificationSession session;
    /**
     * Mode of the latest started check; showResult reads it later to title the result and to
     * decide whether an entry decision line is shown.
     */
    private String mode;
    /**
     * Document id held while the Bluetooth scan permission is being asked for;
     * onRequestPermissionsResult takes it and starts that check again.
     */
    private String pendingHybridCheck;
    /** Counts the checks started, so that calls from a closed session are not shown. */
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code: status line, the two radio groups, one button per document,
        // cancel, the hidden QR image and the result list. All of it sits inside a ScrollView so
        // the long button list can scroll.
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(32, 32, 32, 32);
        statusLine = new TextView(this);
        statusLine.setTextSize(18);
        screen.addView(statusLine);
        RadioGroup way = new RadioGroup(this);
        RadioButton nobidWay = radio(way, "NOBID QR");
        hybridWay = radio(way, "FIDO hybrid (Bluetooth)");
        // NOBID QR is the default way and PID the default document, so a check started without
        // touching the radios uses those.
        nobidWay.setChecked(true);
        screen.addView(way);
        TextView gamingHall = new TextView(this);
        gamingHall.setText("Spēļu zālē spēlētājs uzrāda:");
        screen.addView(gamingHall);
        RadioGroup document = new RadioGroup(this);
        radio(document, "PID").setChecked(true);
        playerDocument = radio(document, DocumentDisplay.localizedName("player_document", null));
        screen.addView(document);
        for (String id : DOCUMENTS) {
            Button button = new Button(this);
            button.setText(DocumentDisplay.localizedName(id, null));
            button.setOnClickListener(view -> startCheck(id));
            screen.addView(button);
        }
        Button cancel = new Button(this);
        cancel.setText("Atcelt");
        cancel.setOnClickListener(view -> {
            closeSession();
            statusLine.setText("Pārbaude atcelta");
        });
        screen.addView(cancel);
        qr = new ImageView(this);
        qr.setVisibility(View.GONE);
        screen.addView(qr);
        resultView = new LinearLayout(this);
        resultView.setOrientation(LinearLayout.VERTICAL);
        screen.addView(resultView);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        // A launch through an activation link is handled here; a plain launch has no data, and
        // activate returns at once.
        activate(getIntent());
    }

    private RadioButton radio(RadioGroup group, String text) {
        RadioButton button = new RadioButton(this);
        button.setText(text);
        group.addView(button);
        return button;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the link just received before that link is
        // processed.
        setIntent(intent);
        activate(intent);
    }

    private void activate(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        // With no link there is nothing to activate, so the status line is left as it is.
        if (link == null) return;
        String token = ActivationQr.parse(link.toString());
        if (token == null) {
            statusLine.setText("Aktivizācijas QR kods nav derīgs");
            return;
        }
        // The token is stored before the status says activated; TerminalClient.call reads it from
        // the same preferences on every request.
        TerminalClient.activate(this, token);
        statusLine.setText("Terminālis aktivizēts");
    }

    private void startCheck(String id) {
        // Closing first moves the generation on and clears the old QR and NFC link, even when the
        // check then waits for a permission.
        closeSession();
        resultView.removeAllViews();
        // The scan permission is asked for at run time only on API 31 and above; if it is granted,
        // onRequestPermissionsResult starts the check again.
        if (hybridWay.isChecked() && Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            pendingHybridCheck = id;
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN}, 1);
            return;
        }
        mode = GamblingModes.configuredMode(id, playerDocument.isChecked() ? "player_document" : "pid");
        // The listener gets the new generation number; any later closeSession or startCheck moves
        // generation on, and from then on this listener's callbacks are dropped.
        VerificationSession.Listener listener = listener(++generation);
        try {
            // A session that cannot start here signals it with IllegalStateException and leaves
            // session null after the earlier closeSession, so cancel and destroy have nothing to
            // close.
            session = hybridWay.isChecked() ? new HybridSession(this, listener) : new NobidVerifierSession(this, listener);
        } catch (IllegalStateException e) {
            statusLine.setText("Ieslēdz Bluetooth, lai pārbaudītu ar FIDO hybrid");
            return;
        }
        session.start(mode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending id is cleared before use, so a repeated or unrelated result cannot start a
        // check again; the request code is not checked.
        String id = pendingHybridCheck;
        pendingHybridCheck = null;
        if (id == null) return;
        // An empty grantResults, as when the request is interrupted, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCheck(id);
        else statusLine.setText("Bez Bluetooth skenēšanas atļaujas FIDO hybrid pārbaude nav iespējama");
    }

    /**
     * Example: a check started with generation 4 gets a listener for 4. Pressing cancel raises
     * generation to 5, so a result the session posts afterwards is ignored on the UI thread.
     */
    private VerificationSession.Listener listener(int check) {
        return new VerificationSession.Listener() {
            @Override public void status(String text) {
                show(() -> statusLine.setText(text));
            }

            @Override public void ready(String url) {
                show(() -> {
                    qr.setImageBitmap(qrImage(url));
                    qr.setVisibility(View.VISIBLE);
                    // The same URL goes to NdefService, so a wallet tapping the terminal reads the
                    // link that the QR shows.
                    NdefService.publish(url);
                });
            }

            @Override public void result(JSONObject result) {
                show(() -> {
                    // Both the result path and the failure path take down the QR and the NFC link,
                    // so a finished check cannot be tapped again.
                    hideQr();
                    statusLine.setText("Pārbaude pabeigta");
                    showResult(result);
                });
            }

            @Override public void failed(String message) {
                show(() -> {
                    hideQr();
                    statusLine.setText(message);
                });
            }

            // The generation test runs on the UI thread, the same thread that changes generation,
            // so it sees the current value when the posted action runs.
            private void show(Runnable action) {
                runOnUiThread(() -> {
                    if (check == generation) action.run();
                });
            }
        };
    }

    /**
     * Encodes the URL at 480 by 480 and copies each module into ARGB pixels, black where the
     * module is set and white where it is clear; any encoder exception is rethrown unchecked.
     */
    private static Bitmap qrImage(String url) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 480, 480);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // The index y * width + x gives the row-by-row layout that Bitmap.createBitmap
                    // expects for the given width.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void hideQr() {
        qr.setVisibility(View.GONE);
        NdefService.clear();
    }

    private void showResult(JSONObject result) {
        // The title names the parent mode, with the mode itself as the second argument, and says
        // whether the verified flag is true; a missing flag reads as false.
        line(DocumentDisplay.localizedName(GamblingModes.parentMode(mode), mode) + ": "
                + (result.optBoolean("verified") ? "dokumenti pārbaudīti" : "dokumenti nav pārbaudīti"));
        // Only modes that need an online decision get an entry line; a denial shows the reason
        // that GamblingModes maps from eligibility_result, which may be absent.
        if (GamblingModes.requiresOnlineDecision(mode)) {
            line(result.optBoolean("eligible") ? "Ieeja atļauta"
                    : "Ieeja liegta: " + GamblingModes.denialReason(result.optString("eligibility_result", null)));
        }
        JSONArray documents = result.optJSONArray("document_results");
        // Each per-document entry gives a line with name, format and status, then an optional
        // reason, one line per mismatched field and its detail rows; null entries are skipped.
        for (int i = 0; documents != null && i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            if (document == null) continue;
            line(document.optString("name") + " · " + DocumentDisplay.formatLabel(document.optString("format"))
                    + " · " + document.optString("status"));
            if (document.has("reason")) line(document.optString("reason"));
            JSONArray mismatched = document.optJSONArray("mismatched_fields");
            for (int m = 0; mismatched != null && m < mismatched.length(); m++) {
                line("Neatbilst: " + mismatched.optJSONObject(m).optString("label"));
            }
            JSONArray details = document.optJSONArray("details");
            for (int d = 0; details != null && d < details.length(); d++) {
                JSONObject row = details.optJSONObject(d);
                // Image rows carry Base64 bytes, which are decoded into a portrait view labelled
                // for accessibility; every other row becomes a label and value line.
                if ("image".equals(row.optString("type"))) {
                    byte[] image = Base64.getDecoder().decode(row.optString("value"));
                    ImageView portrait = new ImageView(this);
                    portrait.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                    portrait.setContentDescription(row.optString("label"));
                    resultView.addView(portrait);
                } else {
                    line(row.optString("label") + ": " + row.optString("value"));
                }
            }
        }
        // When per-document details exist, the summary fields below would repeat them, so those
        // fields are shown only for results without such details.
        if (ResolvedFieldMapper.hasPerDocumentDetails(result)) return;
        if (result.has("age_over_18")) {
            line(ResolvedFieldMapper.label("age_over_18") + ": " + ResolvedFieldMapper.localizedValue(result.opt("age_over_18")));
        }
        JSONObject mdl = result.optJSONObject("mdl");
        if (mdl != null) {
            line(DocumentDisplay.localizedName("mdl", null) + ": " + mdl.optString("given_name") + " " + mdl.optString("family_name")
                    + ", " + ResolvedFieldMapper.label("driving_privileges") + ": "
                    + ResolvedFieldMapper.categoryCodes(mdl.optJSONArray("driving_privileges")));
        }
        // Example: a result holding fishing_status 'active' gives a line with the localized
        // fishing name and the localized 'active'. For document_status the line uses the
        // document_status label instead of a document name.
        for (String document : new String[] {"fishing", "social", "document"}) {
            if (!result.has(document + "_status")) continue;
            line(("document".equals(document) ? ResolvedFieldMapper.label("document_status") : DocumentDisplay.localizedName(document, null))
                    + ": " + ResolvedFieldMapper.localizedValue(result.opt(document + "_status")));
        }
    }

    private void line(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        resultView.addView(view);
    }

    private void closeSession() {
        // The generation moves on before closing, so callbacks already queued from this session
        // are dropped; hideQr also withdraws the NFC link.
        generation++;
        if (session != null) session.close();
        session = null;
        hideQr();
    }

    @Override
    protected void onDestroy() {
        // Closing here stops the session and clears the NDEF file, which is static state in
        // NdefService and outlives the activity.
        closeSession();
        super.onDestroy();
    }
}
