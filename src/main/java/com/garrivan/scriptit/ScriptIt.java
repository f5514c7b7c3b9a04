/*
 * Prepares process-wide state when the application starts. It registers this application with App
 * first, then resets the preference sequence, refreshes the tab cache, empties the console and
 * initializes the global hash.
 */
package com.garrivan.scriptit;

import android.app.Application;
import android.util.Log;

import com.garrivan.scriptit.utilities.App;

public class ScriptIt extends Application {

	@Override
	public final void onCreate() {
		super.onCreate();
		Log.i("scriptit", "Application.onCreate() ----------------------");

		App.setApplication(this);
		App.Preference.Sequence.reset();
		
		// initialize the cache
		App.TabCache.refresh();

		// clear the console
		App.Console.set("");

		// initialize the global hash
		App.GlobalHash.init();
	}
	
	@Override
	public final void  onTerminate() {
		Log.i("scriptit", "Application.onTerminate() ----------------------");
	}
}
