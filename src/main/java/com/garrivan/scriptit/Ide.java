package com.garrivan.scriptit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Constants;
import com.garrivan.scriptit.utilities.Theme;

public class Ide extends Activity {

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title request has to come before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Theme.prep();
		
		// The theme is set before setContentView so the splash layout is inflated with the chosen
		// theme.
		setTheme((App.Preference.DarkTheme.get()) ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light);
		setContentView(R.layout.splash);

		delayThenToIde();
	}
	
	/**
	 * Shows the splash screen briefly, then opens the editor.
	 */
	private void delayThenToIde() {
		/* New Handler to start the Editor and close this Splash-Screen after a short delay */
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// hide the splash, and show the editor
				Intent toActivity = new Intent(Ide.this, Editor.class);
				// The splash is finished after the editor starts, so Back from the editor does not
				// return to it.
				startActivity(toActivity);

				// overriding pending transition
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

				// finish our splash
				finish();
			}
		}, Constants.Time.HALF_SECOND_IN_MS);
	}
}
