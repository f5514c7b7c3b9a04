package com.garrivan.scriptit.lang;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.dialog.ImageToast;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.RequireBuilder;

/**
 * Runs a script from the extras "Code" and "Alias", or from the file that "Url" names. A script
 * that defines onCreate(bundle) stays open as this activity; any other ends once it has run. The
 * errors go to the default preference "script_errors", joined by "__ERROR__".
 */
public class JsEval extends Activity {

    private static final String ERROR_CHANNEL = "script_errors";

    private String mScriptFileName = "";
    private JsUtils mScope = null;
    private final List<String> mErrors = new ArrayList<String>();

    /**
     * Every call into the script from Java, the script itself included, is a top call: an error
     * that escapes one is recorded here instead of ending the app.
     */
    private final ContextFactory mContextFactory = new ContextFactory() {
        @Override
        protected Object doTopCall(Callable callable, Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args) {
            try {
                return super.doTopCall(callable, cx, scope, thisObj, args);
            } catch (RhinoException e) {
                onScriptError(e.getMessage());
                return Context.getUndefinedValue();
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setTheme(App.Preference.DarkTheme.get() ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light);
        super.onCreate(savedInstanceState);
        App.setActivityContext(this);
        setResult(Constants.RequestCode.SCRIPT_END);
        storeErrors();

        Intent intent = getIntent();
        String code = intent.getStringExtra("Code");
        mScriptFileName = String.valueOf(intent.getCharSequenceExtra("Alias"));
        String url = intent.getStringExtra("Url");
        if (url != null) {
            mScriptFileName = new File(JsUrl.toPath(url)).getName();
            try {
                code = JsUrl.readString(url);
            } catch (Exception e) {
                code = "";
                onScriptError(e.toString());
            }
        }

        Context cx = enterContext();
        try {
            mScope = new JsUtils();
            cx.initStandardObjects(mScope);
            mScope.init(cx);
            ScriptableObject.putProperty(mScope, "Activity", Context.javaToJS(this, mScope));
            ScriptableObject.putProperty(mScope, "global", Context.javaToJS(App.GlobalHash.get(), mScope));
            new RequireBuilder().setModuleScriptProvider(new JsScriptProvider(this))
                    .createRequire(cx, mScope).install(mScope);
        } finally {
            Context.exit();
        }

        evaluate(code);

        if (ScriptableObject.getProperty(mScope, "onCreate") instanceof Function) {
            callFunction("onCreate", savedInstanceState);
        } else {
            finish();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        App.setActivityContext(this);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callFunction("onActivityResult", requestCode, resultCode, data);
    }

    /**
     * The name the script runs under: the tab's text, or the file name of its Url.
     */
    public final String getScriptFileName() {
        return mScriptFileName;
    }

    /**
     * Evaluates code in the script's scope on the calling thread. The blocking built-ins need a
     * Looper on that thread, which the main thread has.
     */
    final void evaluate(String code) {
        Context cx = enterContext();
        try {
            cx.evaluateString(mScope, code, mScriptFileName, 1, null);
        } catch (RhinoException e) {
            // A syntax error is found before the script runs, so no top call catches it.
            onScriptError(e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls the script's function of that name, if it defines one.
     */
    private void callFunction(String name, Object... args) {
        Object function = ScriptableObject.getProperty(mScope, name);
        if (function instanceof Function) {
            Context cx = enterContext();
            try {
                for (int i = 0; i < args.length; i++) {
                    args[i] = Context.javaToJS(args[i], mScope);
                }
                ((Function) function).call(cx, mScope, mScope, args);
            } finally {
                Context.exit();
            }
        }
    }

    private Context enterContext() {
        Context cx = mContextFactory.enterContext();
        // Android loads no generated bytecode, so Rhino interprets.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /**
     * Keeps at most MaxErrors errors, each reported as the preferences say. Reaching MaxErrors
     * ends the script.
     */
    private void onScriptError(String error) {
        int maxErrors = Integer.parseInt(App.Preference.MaxErrors.get());
        if (mErrors.size() < maxErrors) {
            mErrors.add(error);
            storeErrors();
            if (App.Preference.ToastErrors.get()) {
                new ImageToast(this, "JavaScript Error:\n" + error);
            }
            if (App.Preference.NotificationErrors.get()) {
                notifyError(error);
            }
        }
        if (mErrors.size() >= maxErrors) {
            finish();
        }
    }

    private void storeErrors() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("script_errors", TextUtils.join("__ERROR__", mErrors)).commit();
    }

    /**
     * Posts the latest error; the notification opens JsAlert, which lists them all.
     */
    private void notifyError(String error) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(ERROR_CHANNEL, "Script errors",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, ERROR_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent alert = PendingIntent.getActivity(this, 0, new Intent(this, JsAlert.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.stat_notify_error)
                .setContentTitle(mScriptFileName)
                .setContentText(error)
                .setContentIntent(alert)
                .setAutoCancel(true);
        manager.notify(Constants.Notification.JS_ERROR, builder.build());
    }
}
