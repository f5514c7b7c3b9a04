package com.garrivan.scriptit.lang;

import android.app.Activity;
import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Formats JavaScript by running the bundled beautify.js in Rhino.
 */
public final class JsBeautify {

    /**
     * Private constructor
     */
    private JsBeautify() {
    }

    /**
     * Formats code by running beautify.js from the assets
     *
     * @param activity activity
     * @param uglyCode uglyCode
     * @param indentSize indentSize
     * @return result
     */
    public static String beautify(final Activity activity, final String uglyCode,
                                  final Integer indentSize) {
        String sweetCode = "";
        Context cx = Context.enter();
        // -1 selects Rhino's interpreter, since generated JVM bytecode cannot be loaded on
        // Android.
        cx.setOptimizationLevel(-1);
        try {
            Scriptable scope = cx.initStandardObjects();
            // Copy over our data
            ScriptableObject.putProperty(scope, "Activity",
                    Context.javaToJS(activity, scope));
            ScriptableObject.putProperty(scope, "UglyCode",
                    Context.javaToJS(uglyCode, scope));
            ScriptableObject.putProperty(scope, "IndentSize",
                    Context.javaToJS(indentSize, scope));

            // Read the js file from assets
            String beautifyCode = JsUrl.readAssetString(activity, "beautify.js");

            // Execute js to generate formatted code
            cx.evaluateString(scope, beautifyCode, "string.txt", 1, null);

            // Read value of SweetCode
            sweetCode = (String)
                    Context.jsToJava(ScriptableObject.getProperty(scope, "SweetCode"), String.class);
        } catch (Exception e) {
            // On any failure the method returns "", not the original code.
            Log.i("scriptit", "JsBeautify exception " + e);
        } finally {
            // Exiting in finally balances Context.enter() for this thread even when evaluation
            // throws.
            Context.exit();
        }
        return sweetCode;
    }
}
