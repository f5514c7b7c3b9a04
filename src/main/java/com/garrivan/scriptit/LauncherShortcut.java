package com.garrivan.scriptit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivan.scriptit.dialog.ConsoleViewer;
import com.garrivan.scriptit.dialog.CreateShortcut;
import com.garrivan.scriptit.lang.JsEval;
import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Assist;
import com.garrivan.scriptit.utilities.Constants;
import com.garrivan.scriptit.utilities.FileUtils;
import com.garrivan.scriptit.utilities.Theme;

import java.io.File;

/**
 * Handles two launches: the launcher asking to create a shortcut, and a tap on such a shortcut
 * carrying a script Url extra.
 */
public class LauncherShortcut extends Activity {

    private CreateShortcut mCreateShortcutDialog = null;
	private String mWorkPath = null;
	// The Url is passed via the extra data
	private String mUrlScriptname = null;

	// The console length at the time the script is started
	private int mConsoleLength;
	/**
	 * Set when the script text contains "onCreate" anywhere, which is a plain substring match, so
	 * a comment or name also counts.
	 */
	private boolean mHasOnCreate = false;

	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Theme.prep();
		
		setTheme((App.Preference.DarkTheme.get()) ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light);
		setContentView(new TextView(this));

		// Figure out what we should do based on the intent
		final Intent intent = getIntent();
		final String action = intent.getAction();

		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			createShortcut();
		} else {
			// This key must match the one written into the shortcut intent in setupShortcut.
			String scriptname = intent.getStringExtra("com.garrivan.scriptit.LauncherShortcut");
			mUrlScriptname = scriptname;
			
			// does it contain the string "onCreate"?
			try {
				// A failed read is swallowed and leaves mHasOnCreate false, so the completion
				// toast is still shown.
				String js = JsUrl.readString(mUrlScriptname);
				if (js.indexOf("onCreate") != -1) {
					mHasOnCreate = true;
				}
			} catch (Throwable t) {
			}

			// record the console length so a change can be detected afterwards
			mConsoleLength = App.Console.get().length();
			// The console length is recorded before the script starts so onActivityResult can
			// detect output.
			onRunScriptAsActivity(scriptname);
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SCRIPT_END is the request code used in onRunScriptAsActivity; any other result leaves
		// this activity open.
		if (requestCode == Constants.RequestCode.SCRIPT_END) {
			// only show this if the user doesn't have an onCreate()
			if (!mHasOnCreate) {
				// An empty "script_errors" preference is reported as success.
				String errors = PreferenceManager.getDefaultSharedPreferences(this).getString("script_errors", "");
				String notice = mUrlScriptname + " completed " + ((errors.length() == 0) ? "successfully." : "with errors.");
				Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
			}

			// show the console if it changed and the user wants that
			if (App.Preference.ShowConsoleOnChange.get() && mConsoleLength != App.Console.get().length()) {
				(new ConsoleViewer(this)).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The activity finishes only once the console is dismissed, so the dialog
						// stays up until the user closes it.
						finish();
					}
				});
			} else {
				finish();
			}
		}
	}

	/**
	 * Runs the script as an Activity.
	 */
	public final void onRunScriptAsActivity(String url) {
		Intent intent = new Intent(this, JsEval.class);

		if (intent != null) {
			intent.putExtra("Url", url);	// note: NOT "com.garrivan..."
			startActivityForResult(intent, Constants.RequestCode.SCRIPT_END);
		}
	}

	/**
	 * Start the process of adding a new shortcut by having the user choose a file.
	 */
	public final void createShortcut() {
		mWorkPath = FileUtils.getRootDirectory();

		mCreateShortcutDialog = new CreateShortcut(this, mWorkPath);
		mCreateShortcutDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// An empty file name means nothing was chosen; the activity then finishes without
				// setting a result.
				if (mCreateShortcutDialog.getFileName().length() > 0) {
					try {
						mWorkPath = mCreateShortcutDialog.getPath();
						String fileName = mCreateShortcutDialog.getFileName();
						String js = JsUrl.readString("file://" + mWorkPath + File.separator + fileName);

						if (!Assist.isJavaScript(js)) {
							Toast.makeText(	getBaseContext(), 
											getResources().getString(R.string.dlg_create_shortcut_error_bad_javascript).replace("%s", mWorkPath + File.separator + fileName),
											Toast.LENGTH_LONG).show();
						} else {
							// The launcher label is the file name without its extension.
							setupShortcut("file://" + mWorkPath + File.separator + fileName, FileUtils.stripFileExtension(fileName));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getBaseContext(), "The shortcut could not be created: " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}

				// This runs on every dismissal; a result set in setupShortcut goes back to the
				// launcher when the activity finishes.
				finish();
			}
		});
	}

	/**
	 * Sets up the shortcut intent
	 * 
	 * @param shortcutUrl	the string for the Url
	 * @param shortcutName the string for the name of the shortcut.
	 */
	private void setupShortcut(String shortcutUrl, String shortcutName) {
		// First, set up the shortcut intent: it brings us directly back to
		// this activity with the script Url as extra data.

		// NB: this is the KEY for getIntent().getStringExtra()
		//	we're getting back at last
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		// The shortcut reopens this activity with ACTION_MAIN, so onCreate takes the
		// script-running branch.
		shortcutIntent.setClassName(this, getClass().getName());
		shortcutIntent.putExtra("com.garrivan.scriptit.LauncherShortcut", shortcutUrl);

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_shortcut);
     	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher
		setResult(RESULT_OK, intent);
	}
}
