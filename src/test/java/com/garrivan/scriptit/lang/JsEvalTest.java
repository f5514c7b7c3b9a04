/*
 * Robolectric tests run inline JavaScript through the JsEval activity and check what it printed to
 * App.Console, the errors it stored, and the toast, notification and JsAlert screen raised for
 * those errors. Helpers start the activity with the code and the alias "t.js", set the error
 * limit, open JsAlert from the error notification's intent, and run code on a separate Looper
 * thread so that blocking dialogs can be answered from the test. The tests share state through
 * StartTest's errors, write and idle helpers and through App.Console, which accumulates output
 * until ask or a test resets it.
 */
package com.garrivan.scriptit.lang;

import static com.garrivan.scriptit.StartTest.errors;
import static com.garrivan.scriptit.StartTest.idle;
import static com.garrivan.scriptit.StartTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Constants;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JsEvalTest {

    /**
     * Starts JsEval with the code and the alias, which later shows up in error locations and
     * dialog titles. setup() drives the activity through its start-up lifecycle, and idle() then
     * drains pending work so that console output and errors are settled before the test inspects
     * them.
     */
    static JsEval eval(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JsEval.class)
                .putExtra("Code", code).putExtra("Alias", "t.js");
        JsEval js = Robolectric.buildActivity(JsEval.class, intent).setup().get();
        idle();
        return js;
    }

    /**
     * The limit is stored as a string preference. commit() writes it synchronously, and refresh()
     * is called afterwards so the cached limit picks up the new value.
     */
    static void maxErrors(int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(App.Preference.MaxErrors.KEY, String.valueOf(value)).commit();
        App.Preference.MaxErrors.refresh();
    }

    /** JsAlert as the error notification opens it. */
    static JsAlert alert() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // assertNotNull fails the test when no error notification was posted under the JS_ERROR
        // id.
        Notification n = shadowOf(nm).getNotification(Constants.Notification.JS_ERROR);
        assertNotNull(n);
        // The pending intent must target JsAlert, and the activity is built from that same intent,
        // so the alert sees exactly what a tap on the notification would deliver.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(JsAlert.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(JsAlert.class, open).setup().get();
    }

    /**
     * Runs code in the open script on a Looper.prepare()d thread, as a script's own thread would,
     * and answers the dialog it shows on that thread. Returns what the code printed.
     */
    static String ask(JsEval js, String code, Consumer<Dialog> answer) throws Exception {
        App.Console.set("");
        // The current dialog is remembered so the poll waits for a new one rather than a dialog
        // left over from an earlier call.
        Dialog before = ShadowDialog.getLatestDialog();
        AtomicReference<Looper> looper = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            // The thread prepares a Looper because the script's dialog is created on this thread.
            // The looper is saved so the answer can later be posted to the same thread.
            Looper.prepare();
            looper.set(Looper.myLooper());
            js.evaluate(code);
        });
        thread.start();
        // Polls every 5 ms, for up to 10 s, until a new dialog is showing. If none appears, the
        // assertion message includes the stored errors.
        long deadline = System.currentTimeMillis() + 10_000;
        while ((ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog: " + errors(), dialog != before && dialog.isShowing());
        // Its views belong to that thread, so the answer runs there.
        new Handler(looper.get()).post(() -> answer.accept(dialog));
        // join returns once evaluate finishes after the answer unblocks it. A thread that is still
        // alive means the built-in never returned.
        thread.join(10_000);
        assertFalse("still blocked", thread.isAlive());
        return App.Console.get();
    }

    static Consumer<Dialog> click(int id) {
        return d -> d.findViewById(id).performClick();
    }

    static Consumer<Dialog> check(int... indexes) {
        return d -> {
            // choice puts its buttons in R.id.rg and multipleChoice puts them in
            // R.id.ll_container, so whichever group exists is used. Each index is clicked in order
            // before OK.
            ViewGroup group = (ViewGroup) d.findViewById(d.findViewById(R.id.rg) != null ? R.id.rg : R.id.ll_container);
            for (int i : indexes) {
                ((CompoundButton) group.getChildAt(i)).performClick();
            }
            d.findViewById(R.id.bt_ok).performClick();
        };
    }

    static String text(Dialog d) {
        return ((TextView) d.findViewById(R.id.tvItem)).getText().toString();
    }

    @Test
    public void builtInsGlobalAndRequireRunAndEndWithTheResult() throws Exception {
        write("Modules/twice.js", "exports.twice = function (n) { return 2 * n; };");
        write("Tmp/part.js", "var loaded = 'yes';");
        JsEval js = eval("print('a', 1);\n"
                + "var v = version(180);\n"
                + "print(v, version(), Activity.getScriptFileName());\n"
                + "load('tmp://part.js');\n"
                + "print(loaded, xyzzy().join());\n"
                + "print(require('Modules/twice').twice(21));\n"
                + "global.put('k', 'v' + 1);\n");
        assertEquals("", errors());
        // With no onCreate defined, the script finishes after one run and returns SCRIPT_END.
        assertTrue(js.isFinishing());
        assertEquals(Constants.RequestCode.SCRIPT_END, shadowOf(js).getResultCode());
        assertEquals(js, App.getActivityContext());

        // A second activity reads the value the first one put in global. The console was not
        // cleared between the runs, so the expected text holds both runs' output.
        eval("print(global.get('k'));");
        assertEquals("a 1\n0 180 t.js\nyes first,second,3\n42\nv1\n", App.Console.get());
    }

    @Test
    public void errorsAreStoredToastedNotifiedAndListedByJsAlert() {
        eval("var ok = 1;\nvar = 2;");
        String error = errors();
        assertTrue(error, error.matches("[^_]+ \\(t\\.js#2\\)"));
        assertEquals("JavaScript Error:\n" + error,
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_title)).getText().toString());
        JsAlert alert = alert();
        assertEquals("1 Error", alert.getTitle().toString());
        assertEquals("\nErrors:\n\n1: " + error, textOf(alert));

        // Up to MaxErrors are kept; reaching it ends the script.
        maxErrors(2);
        JsEval js = eval("function onCreate(bundle) {\n  print();\n}\n");
        assertFalse(js.isFinishing());
        js.evaluate("\n\nundefinedCall();");
        assertTrue(js.isFinishing());
        js.evaluate("again();");
        String[] kept = errors().split("__ERROR__");
        assertEquals(2, kept.length);
        assertEquals("print() requires an argument (t.js#2)", kept[0]);
        assertEquals("ReferenceError: \"undefinedCall\" is not defined. (t.js#3)", kept[1]);
        alert = alert();
        assertEquals("2 Errors", alert.getTitle().toString());
        assertEquals("\nErrors:\n\n1: " + kept[0] + "\n\n2: " + kept[1], textOf(alert));

        // Off switches, then a clean run clears the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(App.Preference.ToastErrors.KEY, false)
                .putBoolean(App.Preference.NotificationErrors.KEY, false).commit();
        // update() runs after the commit, just as refresh() does in maxErrors, so the next run
        // reads the two disabled switches.
        App.Preference.Sequence.update();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the earlier notification and toast means the null and zero checks below see
        // only this run.
        nm.cancelAll();
        ShadowToast.reset();
        eval("oops();");
        assertTrue(errors().startsWith("ReferenceError: \"oops\""));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, shadowOf(nm).size());
        // A run without errors empties the stored list.
        eval("var fine = 1;");
        assertEquals("", errors());
    }

    static String textOf(JsAlert alert) {
        // Reads the first child of the content view, which holds the error listing.
        return ((TextView) ((ViewGroup) alert.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void blockingBuiltInsReturnWhatTheUserAnswers() throws Exception {
        // The empty onCreate keeps the activity open for the repeated ask calls.
        JsEval js = eval("function onCreate(bundle) {}");
        assertFalse(js.isFinishing());

        assertEquals("after\n", ask(js, "alert('Hi'); print('after');", click(R.id.bt_ok)));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Hi", text(alert));
        // The alert's title is the script alias.
        assertEquals("t.js", shadowOf((AlertDialog) alert).getTitle().toString());
        assertEquals("true\n", ask(js, "print(confirm('Go?'));", click(R.id.bt_ok)));
        assertEquals("false\n", ask(js, "print(confirm('Go?'));", click(R.id.bt_cancel)));
        assertEquals("Bo\n", ask(js, "print(prompt('Name?', 'Bo'));", click(R.id.bt_ok)));
        assertEquals("Al\n", ask(js, "print(prompt('Name?'));", d -> {
            ((EditText) d.findViewById(R.id.etInput)).setText("Al");
            d.findViewById(R.id.bt_ok).performClick();
        }));
        // Cancel returns null even when a default was given. For choice, cancel gives -1 and OK
        // with no click keeps the default index. For multipleChoice, cancel gives an empty array,
        // which prints an empty line.
        assertEquals("null\n", ask(js, "print(prompt('Name?', 'Bo'));", click(R.id.bt_cancel)));
        assertEquals("1\n", ask(js, "print(choice('Pick', ['x', 'y', 'z'], 1));", click(R.id.bt_ok)));
        assertEquals("2\n", ask(js, "print(choice('Pick', ['x', 'y', 'z']));", check(2)));
        assertEquals("-1\n", ask(js, "print(choice('Pick', ['x', 'y'], 0));", click(R.id.bt_cancel)));
        // Defaults 0 and 2 start checked; 0 is unchecked and 1 checked.
        assertEquals("1,2\n", ask(js, "print(multipleChoice('Some', ['x', 'y', 'z'], [2, 0]).join());", check(0, 1)));
        assertEquals("\n", ask(js, "print(multipleChoice('Some', ['x', 'y'], [1]).join());", click(R.id.bt_cancel)));
        assertEquals("", errors());

        // wait() returns once the clock has passed the interval.
        App.Console.set("");
        // wait() blocks its own Looper thread while the test advances the main looper by 100 ms
        // per pass. About ten passes move Robolectric's clock past 1000 ms, so the SystemClock
        // difference the script reads reaches the interval.
        Thread thread = new Thread(() -> {
            Looper.prepare();
            js.evaluate("var clock = Packages.android.os.SystemClock, t0 = clock.uptimeMillis();\n"
                    + "wait(1000);\nprint(clock.uptimeMillis() - t0 >= 1000);");
        });
        thread.start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // If the deadline passes with the thread still blocked, "true" is never printed and this
        // check fails.
        assertEquals("true\n", App.Console.get());
    }
}
