/*
 * Shows the script errors saved in the default shared preferences under "script_errors" as a
 * numbered list, with the count in the title. The text is rebuilt in onResume, so it reflects the
 * stored errors each time the screen comes to the front.
 */
package com.garrivan.scriptit.lang;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.TextView;

public class JsAlert extends Activity {

    private TextView mTextView;

    /**
     * onCreate
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Script It");
        mTextView = new TextView(this);
        mTextView.setGravity(Gravity.TOP);
        mTextView.setTextSize(14);
        mTextView.setTextColor(Color.WHITE);
        setContentView(mTextView);
    }

    /**
     * onResume
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Errors are stored as one string joined by "__ERROR__"; for example "a__ERROR__b" becomes
        // "1: a", a blank line, "2: b", with the title "2 Errors". An empty or missing value still
        // splits into one empty entry, giving "1: " and "1 Error".
        final String[] errors = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("script_errors", "").split("__ERROR__");
        String text = "";
        for (int i = 0; i < errors.length; i++) {
            text = (i == 0) ? text : text + "\n\n";
            text = text + String.valueOf(i + 1) + ": " + errors[i];
        }
        text = "\nErrors:\n\n" + text;
        mTextView.setText(text);
        this.setTitle((errors.length > 1) ? String.valueOf(errors.length) + " Errors" : "1 Error");
    }
}
