/*
 * Serves as a Rhino scope object whose init call installs global functions for scripts. The
 * functions cover console output, the language version, loading more scripts, modal dialogs, a
 * timed wait and a fixed sample array. Each is a static method with Rhino's (Context, Scriptable,
 * Object[], Function) signature that checks its arguments and reports misuse through
 * Context.reportRuntimeError. The dialog functions take the current activity from App and cast it
 * to JsEval to get the script's file name. They return what the dialog's showWaitOnDismiss yields,
 * made into a JavaScript array where needed.
 */
package com.garrivan.scriptit.lang;

import android.os.Handler;
import android.os.Looper;

import com.garrivan.scriptit.dialog.Alert;
import com.garrivan.scriptit.dialog.Choice;
import com.garrivan.scriptit.dialog.Confirm;
import com.garrivan.scriptit.dialog.MultipleChoice;
import com.garrivan.scriptit.dialog.Prompt;
import com.garrivan.scriptit.utilities.App;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Utilities Module
 */
public class JsUtils extends ScriptableObject {
    private static final long serialVersionUID = -5947961475092322676L;

    /**
     * Rhino uses this as the JavaScript class name of the scope object.
     */
    public final String getClassName() {
        return "JsUtils";
    }

    // The zero-argument constructor used by Rhino runtime to create instances
    public JsUtils() {
    }

    /**
     * Each name must match a public static method of JsUtils with the Rhino function signature.
     * defineFunctionProperties finds the methods by name and installs them on this object, and
     * DONTENUM keeps them out of for-in loops over the scope. init must run before a script calls
     * any of them.
     */
    public final void init(Context cx) {
        String[] names = {
                "print",
                "version",
                "load",
                "alert",
                "confirm",
                "prompt",
                "choice",
                "multipleChoice",
                "wait",
                "xyzzy"
        };

        defineFunctionProperties(names, JsUtils.class,
                ScriptableObject.DONTENUM);
    }

    /**
     * Print output to the Console. print('text')
     */
    @SuppressWarnings("unused")
    public static void print(Context cx, Scriptable thisObj,
                             Object[] args, Function funObj) {
        // Output builds up: the current console text is read, extended and stored back, so
        // print('a', 'b') adds the line "a b" after what is already there.
        StringBuilder builder = new StringBuilder(App.Console.get());

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "print() requires an argument");
        }
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                builder.append(" ");
            }
            builder.append(Context.toString(args[i]));
        }

        builder.append("\n");

        App.Console.set(builder.toString());
    }

    /**
     * Set the language version version(170).
     */
    @SuppressWarnings("unused")
    public static double version(Context cx, Scriptable thisObj,
                                 Object[] args, Function funObj) {
        // Returns the version in force before the call. version() only reads it, and version(170)
        // returns the old value while switching to 170; the int cast truncates a fraction.
        double result = cx.getLanguageVersion();

        if (args.length > 0) {
            double d = Context.toNumber(args[0]);

            cx.setLanguageVersion((int) d);
        }

        return result;
    }

    @SuppressWarnings("unused")
    public static void load(Context cx, Scriptable thisObj,
                            Object[] args, Function funObj)
            throws IOException {
        // The cast requires the top-level scope to be a JsUtils, so loaded scripts define their
        // globals in the same scope as the caller.
        JsUtils jsUtils = (JsUtils) ScriptableObject.getTopLevelScope(thisObj);

        for (int i = 0; i < args.length; i++) {
            String scriptname = JsUrl.toPath(Context.toString(args[i]));
            InputStreamReader reader = new InputStreamReader(new FileInputStream(scriptname), "UTF-8");

            try {
                // The path is passed as the source name for error messages, with line numbers
                // counted from 1.
                cx.evaluateReader(jsUtils, reader, scriptname, 1, null);
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Shows an Alert using: method('message')
     */
    @SuppressWarnings("unused")
    public static void alert(Context cx, Scriptable thisObj,
                             Object[] args, Function funObj) {
        String msg;

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "alert() requires a string argument");
        }

        msg = Context.toString(args[0]);

        // The activity context must be a JsEval, or this cast throws ClassCastException.
        String scriptFileName = ((JsEval) App.getActivityContext()).getScriptFileName();

        new Alert(App.getActivityContext(), scriptFileName, msg).showWaitOnDismiss();
    }

    /**
     * Shows a confirmation dialog using: method('message')
     */
    @SuppressWarnings("unused")
    public static boolean confirm(Context cx, Scriptable thisObj,
                                  Object[] args, Function funObj) throws IOException {
        String msg;

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "confirm() requires a string argument");
        }

        msg = Context.toString(args[0]);

        String scriptFileName = ((JsEval) App.getActivityContext()).getScriptFileName();

        return new Confirm(App.getActivityContext(), scriptFileName, msg).showWaitOnDismiss();
    }

    /**
     * Shows a prompt dialog using: prompt('message', default)
     */
    @SuppressWarnings("unused")
    public static String prompt(Context cx, Scriptable thisObj,
                                Object[] args, Function funObj) throws IOException {
        String msg = "";
        String reply = "";

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "prompt() requires a string argument");
        }

        // The optional second argument is the default reply; without it the reply starts as an
        // empty string.
        if (args.length >= 2) {
            reply = Context.toString(args[1]);
        }

        msg = Context.toString(args[0]);

        String scriptFileName = ((JsEval) App.getActivityContext()).getScriptFileName();

        return new Prompt(App.getActivityContext(), scriptFileName, msg, reply).showWaitOnDismiss();
    }

    /**
     * Shows a choice dialog using: choice('message', [ options ][, default])
     */
    @SuppressWarnings("unused")
    public static Integer choice(Context cx, Scriptable thisObj,
                                 Object[] args, Function funObj) throws IOException {
        String prompt  = null;
        String[] choices = null;
        int toBeSelected = -1;

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "choice(prompt, choices[]) requires a string prompt and an array of string choices");
        }

        if (args.length < 2) {
            throw Context.reportRuntimeError(
                    "choice(prompt, choices[]) requires an array of string choices");
        }

        if (!(args[1] instanceof NativeArray)) {
            throw Context.reportRuntimeError(
                    "choice(prompt, choices[]) requires an array of string choices");
        }

        if (((NativeArray) args[1]).getLength() == 0) {
            throw Context.reportRuntimeError(
                    "choice(prompt, choices[]) empty array of string choices");
        }

        prompt = Context.toString(args[0]);

        NativeArray nativeArray = (NativeArray) args[1];

        // Each element goes to the index it has in the script array and is turned into text with
        // its Java toString.
        choices = new String[(int) nativeArray.getLength()];
        for (Object o : nativeArray.getIds()) {
            int i = (Integer) o;

            choices[i] = nativeArray.get(i, null).toString();
        }

        if (args.length >= 3) {
            // The default index is parsed from its script string form, so 2 becomes "2" and is
            // passed as 2. A fraction such as 1.5 makes parseInt throw, and with no third argument
            // -1 is passed.
            toBeSelected = Integer.parseInt(Context.toString(args[2]));
        }

        String scriptFileName = ((JsEval) App.getActivityContext()).getScriptFileName();

        return new Choice(App.getActivityContext(), scriptFileName, prompt, choices, toBeSelected).showWaitOnDismiss();
    }

    /**
     * Shows a multiple choices dialog using: multipleChoice('message', [ options ][, [ defaults ]])
     */
    @SuppressWarnings("unused")
    public static Object multipleChoice(Context cx, Scriptable thisObj,
                                        Object[] args, Function funObj) throws IOException {
        String prompt  = null;
        String[] choices = null;
        List<Integer> toBeSelected = null;
        List<Integer> value    = null;

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "multipleChoice(prompt, choices[]) requires a string prompt and an array of string choices");
        }

        if (args.length < 2) {
            throw Context.reportRuntimeError(
                    "multipleChoices(prompt, choices[]) requires an array of string choices");
        }

        if (!(args[1] instanceof NativeArray)) {
            throw Context.reportRuntimeError(
                    "multipleChoices(prompt, choices[]) requires an array of string choices");
        }

        if (((NativeArray) args[1]).getLength() == 0) {
            throw Context.reportRuntimeError(
                    "multipleChoices(prompt, choices[]) empty array of string choices");
        }

        prompt = Context.toString(args[0]);

        NativeArray nativeArray = (NativeArray) args[1];

        choices = new String[(int) nativeArray.getLength()];
        for (Object o : nativeArray.getIds()) {
            int i = (Integer) o;

            choices[i] = nativeArray.get(i, null).toString();
        }

        // Stays empty when no defaults are given, so the dialog is always given a list and never
        // null.
        toBeSelected = new ArrayList<>();

        NativeArray defaultNativeArray;

        if (args.length >= 3) {
            if (!(args[2] instanceof NativeArray)) {
                throw Context.reportRuntimeError(
                        "multipleChoices(prompt, choices[], defaultChoices[]) requires an array of integer defaultChoices");
            }

            if (((NativeArray) args[2]).getLength() == 0) {
                throw Context.reportRuntimeError(
                        "multipleChoices(prompt, choices[], defaultChoices[]) empty array of integer defaultChoices");
            }

            defaultNativeArray = (NativeArray) args[2];

            for (Object o : defaultNativeArray.getIds()) {
                int i = (Integer) o;

                // Parsing as a float and then truncating accepts both "2" and "2.0", and 2.7 gives
                // index 2.
                toBeSelected.add((int) Float.parseFloat(defaultNativeArray.get(i).toString()));
            }
        }

        // The defaults are sorted ascending before the dialog gets them, so [3, 0] arrives as [0,
        // 3].
        Collections.sort(toBeSelected);

        String scriptFileName = ((JsEval) App.getActivityContext()).getScriptFileName();

        value =
                new MultipleChoice(App.getActivityContext(), scriptFileName, prompt, choices, toBeSelected).
                        showWaitOnDismiss();

        // Sorting the returned list in place gives the script the chosen indexes in ascending
        // order, whatever order the dialog used.
        Collections.sort(value);

        // The result is copied into a new JavaScript array made in the caller's scope, so the
        // script gets a real array and not a Java List.
        Scriptable choicesScriptable = cx.newArray(thisObj, 0);

        for (int i = 0; i < value.size(); i++) {
            choicesScriptable.put(i, choicesScriptable, value.get(i));
        }

        return choicesScriptable;
    }

    /**
     * Waits N milliseconds using: wait(milliseconds)
     */
    @SuppressWarnings("unused")
    public static void wait(Context cx, Scriptable thisObj,
                            Object[] args, Function funObj) {
        int interval = 0;

        if (args.length == 0) {
            throw Context.reportRuntimeError(
                    "wait(interval) requires an milliseconds value.");
        }

        // The interval must be a whole number: 1500 becomes "1500" and parses, while 1.5 makes
        // Integer.parseInt throw NumberFormatException.
        interval = Integer.parseInt(Context.toString(args[0]));

        final RuntimeException wakeUp = new RuntimeException();
        // The Handler binds to the calling thread's Looper, so wait needs a thread that has one,
        // and the delayed wake-up runs on that same thread.
        final Handler handler = new Handler();
        final Runnable wake = new Runnable(){
            public void run() {
                throw wakeUp;
            }
        };
        handler.postDelayed(wake, interval);

        try {
            // Runs a nested message loop on this thread, so other queued messages are still
            // handled during the wait. After the interval in milliseconds, the wake-up throws its
            // marker exception, which unwinds out of loop() and ends the wait.
            Looper.loop();
        } catch (RuntimeException e) {
            // A RuntimeException thrown by another message during the wait also ends it: the
            // wake-up still pending is removed, and the error goes on to the script.
            handler.removeCallbacks(wake);
            // Comparing by identity tells the marker, which each call creates new, apart from any
            // other RuntimeException.
            if (e != wakeUp) {
                throw e;
            }
        }
    }

    @SuppressWarnings("unused")
    public static Object xyzzy(Context cx, Scriptable thisObj,
                               Object[] args, Function funObj)
            throws IOException {
        // Returns the fixed array ["first", "second", 3], with two strings and a number, built in
        // the caller's scope.
        Scriptable choicesScriptable = cx.newArray(thisObj, 0);

        choicesScriptable.put(0, choicesScriptable, "first");
        choicesScriptable.put(1, choicesScriptable, "second");
        choicesScriptable.put(2, choicesScriptable, 3);

        return choicesScriptable;
    }
}
