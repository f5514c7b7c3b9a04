/*
 * Supplies Rhino's CommonJS require with modules read through JsUrl: each module id becomes a .js
 * file, compiled from a UTF-8 reader and wrapped with its file URI and the ScriptIt folder's URI.
 */
package com.garrivan.scriptit.lang;

import android.app.Activity;

import com.garrivan.scriptit.utilities.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;

public class JsScriptProvider implements ModuleScriptProvider {
    private Activity mActivity;

    JsScriptProvider(Activity activity) {
        mActivity = activity;
    }

    @Override
    public final ModuleScript getModuleScript(Context cx, String moduleId, URI uri,
                                              URI base, Scriptable paths) throws Exception {

        // The id gets a .js suffix here, so require("lib/a") opens lib/a.js; the uri and base
        // arguments passed in are ignored.
        InputStream input = JsUrl.openScriptItFileInputStream(mActivity, moduleId + ".js");

        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

        // Require refuses a module whose URI is not inside its base, so both are given: the
        // module's file and the ScriptIt folder.
        try {
            return new ModuleScript(cx.compileReader(reader, moduleId, 1, null),
                                    new File(FileUtils.getRootDirectory(), moduleId + ".js").toURI(),
                                    new File(FileUtils.getRootDirectory()).toURI());
        } finally {
            // Closing in finally releases the stream even when compilation throws.
            reader.close();
        }
    }
}
