/*
 * Stand-in for the operator at the terminal's screen, on Robolectric (the Android host): opens the
 * real MainActivity with a link, presses its buttons by their text, reads what the screen shows, and
 * holds the phone's reader against the terminal's NdefService.
 */
package lv.taltavex.nfcprobe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Operator {
    final ActivityController<MainActivity> controller;
    final NdefService tag = Robolectric.buildService(NdefService.class).create().get();

    Operator(String link) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).setup();
    }

    /** Starts a check as the operator does: the way, for gaming_hall the player's document, then the document's button. */
    void startCheck(String way, String mode, String document) {
        choose("hybrid".equals(way) ? "FIDO hybrid (Bluetooth)" : "NOBID QR");
        choose("player_document".equals(document) ? DocumentDisplay.localizedName("player_document", null) : "PID");
        press(DocumentDisplay.localizedName(mode, null));
    }

    void press(String text) {
        find(controller.get().findViewById(android.R.id.content), text, false).performClick();
        idle();
    }

    void choose(String text) {
        find(controller.get().findViewById(android.R.id.content), text, true).performClick();
        idle();
    }

    private static View find(View view, String text, boolean radio) {
        if (view instanceof TextView && (view instanceof RadioButton) == radio && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, radio);
            if (found != null) return found;
        }
        if (view.getId() == android.R.id.content) throw new AssertionError("no view shows " + text);
        return null;
    }

    /** The texts on the screen, in order; the first is the status line. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(controller.get().findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    String status() {
        return texts().get(0);
    }

    /** The link a phone reads by tapping the terminal now, or null. */
    String tap() {
        return Wallet.tap(tag);
    }

    /** Lets the app's UI thread run until the condition holds or the seconds pass; whether it holds. */
    boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            Thread.sleep(20);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
