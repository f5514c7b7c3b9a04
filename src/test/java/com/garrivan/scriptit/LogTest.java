/*
 * Drives More > Log end to end: starts the editor, writes lines to android.util.Log, and reads
 * them back from the log dialog. The dump shows up only after a progress dialog, so each check
 * waits on the text view with poll instead of idling. The filter is typed in a different case from
 * the line it should match. The highlight must still be one ForegroundColorSpan starting at that
 * line. Copy is checked against the clipboard, and Clear against the next dump, which must be free
 * of both markers yet not empty.
 */
package com.garrivan.scriptit;

import static com.garrivan.scriptit.StartTest.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * More > Log: the dialog shows what "logcat -d" dumps (stubs/logcat here), highlights the filter,
 * refreshes, clears and copies.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** Waits until the log view shows text containing (or lacking) marker. */
    private static TextView awaitLog(Dialog log, String marker, boolean present) {
        // poll times out if the text never reaches the wanted state, for example a marker that
        // never shows up.
        TextView tv = log.findViewById(R.id.tvItem);
        poll(() -> tv.getText().toString().contains(marker) == present);
        return tv;
    }

    @Test
    public void logDumpsFiltersRefreshesClearsAndCopies() throws Exception {
        Editor editor = StartTest.start(StartTest.launch()).get();
        // Logged after start, so the first dump must include it.
        Log.i("scriptit", "first-marker");
        shadowOf(editor).clickMenuItem(R.id.more_log);
        // The read shows a progress dialog over the log dialog.
        Dialog log = null;
        // Both the log dialog and its progress dialog are shown, so the loop keeps the last dialog
        // holding the refresh button.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.bt_refresh) != null) {
                log = d;
            }
        }
        TextView tv = awaitLog(log, "first-marker", true);

        ((EditText) log.findViewById(R.id.etInput)).setText("SECOND-marker");
        Log.i("scriptit", "second-marker");
        log.findViewById(R.id.bt_refresh).performClick();
        tv = awaitLog(log, "second-marker", true);
        Spanned text = (Spanned) tv.getText();
        // Exactly one coloured span is expected, even though "first-marker" also contains
        // "-marker".
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The span starts where the lower-case "second-marker" begins in the text.
        assertEquals(text.toString().indexOf("second-marker"), text.getSpanStart(spans[0]));

        log.findViewById(R.id.bt_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the view's whole text, not just the highlighted part.
        assertEquals(tv.getText().toString(), clipboard.getText().toString());

        log.findViewById(R.id.bt_clear).performClick();
        tv = awaitLog(log, "first-marker", false);
        assertFalse(tv.getText().toString().contains("second-marker"));
        // After clearing, the view still holds some text, only without the earlier lines.
        assertTrue(tv.getText().length() > 0);
    }
}
