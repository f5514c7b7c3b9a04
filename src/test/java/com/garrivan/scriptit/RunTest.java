/*
 * Robolectric tests that drive the Editor's script running, error navigation, console and shortcut
 * features from end to end. The helpers build an Editor through StartTest's launcher path and then
 * act as the system does for activity results. A menu click leaves a pending start of JsEval with
 * request code 2. eval builds that activity from the recorded Intent, and end hands its result
 * back to the caller, which then shows toasts and the console and reads stored errors from default
 * preferences. Each step idles the main looper so that posted work lands before the assertions
 * run.
 */
package com.garrivan.scriptit;

import static com.garrivan.scriptit.StartTest.errors;
import static com.garrivan.scriptit.StartTest.idle;
import static com.garrivan.scriptit.StartTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.lang.JsEval;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;
import com.garrivan.scriptit.utilities.Theme;
import com.garrivan.scriptit.widget.LinedEdit;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunTest {

    /**
     * Starts from a fresh Editor, puts text into the first tab, and idles so that work posted in
     * reaction to the text change runs before the test acts.
     */
    static Editor editor(String text) {
        Editor editor = StartTest.start(StartTest.launch()).get();
        StartTest.tab(editor, 0).getLinedEdit().setText(text);
        idle();
        return editor;
    }

    /** Starts the JsEval that an activity asked for with request code 2, as the system would. */
    static JsEval eval(Activity caller) {
        // This call consumes the recorded start, so a test that wants to inspect the Intent first
        // has to peek at it and leave it for this helper.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(JsEval.class.getName(), started.intent.getComponent().getClassName());
        // setup runs the activity up to resume, and idling lets its posted work finish, so end can
        // expect JsEval to have finished itself.
        JsEval js = Robolectric.buildActivity(JsEval.class, started.intent).setup().get();
        idle();
        return js;
    }

    /** Hands a finished JsEval's result back to its caller. */
    static void end(Activity caller, JsEval js) {
        // The result is delivered only after JsEval has finished with code 2. receiveResult
        // matches it to the request through js.getIntent(), which is the very Intent the caller
        // started.
        assertTrue(js.isFinishing());
        assertEquals(2, shadowOf(js).getResultCode());
        shadowOf(caller).receiveResult(js.getIntent(), shadowOf(js).getResultCode(),
                shadowOf(js).getResultIntent());
        idle();
    }

    /**
     * Covers one full run: the menu click, then JsEval starting, then its result reaching the
     * Editor. JsEval is returned so a test can inspect it.
     */
    static JsEval run(Editor editor, int menuId) {
        shadowOf(editor).clickMenuItem(menuId);
        JsEval js = eval(editor);
        end(editor, js);
        return js;
    }

    /**
     * The console and list dialogs show their content in tvItem.
     */
    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvItem)).getText().toString();
    }

    /**
     * Some toasts use a custom layout, and their message is read from its tv_title view.
     */
    static String toastView() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_title)).getText().toString();
    }

    /** Clicks the list item that reads item (a file name or an error) in the latest dialog. */
    static void pick(String item) {
        // Idling first makes sure a dialog posted by the previous click is the latest one before
        // it is looked up.
        idle();
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items must match exactly, so an error can be picked by the very string split from
            // errors().
            if (lv.getAdapter().getItem(i).equals(item)) {
                shadowOf(lv).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    static void open(Editor editor, String name) {
        shadowOf(editor).clickMenuItem(R.id.file_open);
        pick(name);
    }

    static boolean errorColoured(LinedEdit edit, int line) {
        Editable e = edit.getEditableText();
        int start = edit.getLayout().getLineStart(line);
        for (ForegroundColorSpan span : e.getSpans(start, start + 1, ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Theme.getSyntaxErrorColor() && e.getSpanStart(span) == start) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void runFromFileAndBarToastsShowsTheConsoleAndColoursTheErrorLine() {
        Editor editor = editor("print('hi');");
        shadowOf(editor).clickMenuItem(R.id.file_run);
        Intent started = shadowOf(editor).peekNextStartedActivityForResult().intent;
        // file_run passes the tab's text as the Code extra and the selected tab's title as the
        // Alias extra.
        assertEquals("print('hi');", started.getStringExtra("Code"));
        assertEquals(editor.getActionBar().getSelectedTab().getText().toString(),
                started.getCharSequenceExtra("Alias").toString());
        JsEval js = eval(editor);
        end(editor, js);
        // A clean run stores an empty string, not null.
        assertEquals("", errors());
        assertEquals("untitled.js completed successfully.", ShadowToast.getTextOfLatestToast());
        Dialog console = ShadowDialog.getLatestDialog();
        assertTrue(console.isShowing());
        assertEquals("hi\n", text(console));
        console.dismiss();

        LinedEdit edit = StartTest.tab(editor, 0).getLinedEdit();
        edit.setText("var a = 1;\nmissing();\nvar b = 2;");
        idle();
        run(editor, R.id.menu_run);
        assertTrue(errors(), errors().matches("ReferenceError: \"missing\" is not defined\\. \\(\\*?untitled\\.js#2\\)"));
        assertEquals("untitled.js completed with errors.", ShadowToast.getTextOfLatestToast());
        // A run that prints nothing shows no console, so the latest dialog is still the one
        // dismissed above.
        assertFalse("no print, no console", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(errorColoured(edit, 1));
        assertFalse(errorColoured(edit, 0));
    }

    @Test
    public void gotoErrorJumpsToOneErrorOrListsSeveral() {
        // nope() sits on the third line. The error reports #3, and the jump lands on getLine() 2.
        Editor editor = editor("var a = 1;\n\nnope();\n");
        LinedEdit edit = StartTest.tab(editor, 0).getLinedEdit();
        run(editor, R.id.file_run);
        edit.setSelection(0);
        shadowOf(editor).clickMenuItem(R.id.navigate_error);
        assertEquals(2, edit.getLine());
        assertEquals("JavaScript Error:\n" + errors(), toastView());

        // Callbacks that fail after onCreate add errors while MaxErrors allows them.
        PreferenceManager.getDefaultSharedPreferences(editor).edit().putString("si_max_errors", "5").commit();
        App.Preference.MaxErrors.refresh();
        edit.setText("function onCreate(bundle) {\n"
                + "  Activity.startActivityForResult(new Packages.android.content.Intent(), 7);\n"
                + "  first();\n"
                + "}\n"
                + "function onActivityResult(request, result, data) {\n"
                + "  Activity.finish();\n"
                + "  second(request);\n"
                + "}\n");
        idle();
        shadowOf(editor).clickMenuItem(R.id.menu_run);
        JsEval js = eval(editor);
        // The pending request from onCreate keeps JsEval open until its result arrives.
        assertFalse("onCreate keeps it open", js.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(js).getNextStartedActivityForResult();
        assertEquals(7, asked.requestCode);
        // An OK result with no data calls the script's onActivityResult, which finishes JsEval so
        // that end can deliver its result.
        shadowOf(js).receiveResult(asked.intent, Activity.RESULT_OK, null);
        end(editor, js);
        // Stored errors are joined by the "__ERROR__" separator.
        String[] both = errors().split("__ERROR__");
        assertEquals(2, both.length);
        assertTrue(both[0], both[0].startsWith("ReferenceError: \"first\"") && both[0].endsWith("#3)"));
        assertTrue(both[1], both[1].startsWith("ReferenceError: \"second\"") && both[1].endsWith("#7)"));

        // With more than one error, navigate_error lists them instead of jumping.
        shadowOf(editor).clickMenuItem(R.id.navigate_error);
        Dialog list = ShadowDialog.getLatestDialog();
        pick(both[1]);
        assertEquals(6, edit.getLine());
        assertFalse(list.isShowing());
    }

    @Test
    public void consoleShowsClearsAndCopies() {
        Editor editor = editor("print('one', 2);");
        run(editor, R.id.file_run);
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(editor).clickMenuItem(R.id.more_console);
        Dialog console = ShadowDialog.getLatestDialog();
        // print joins its arguments with a space and ends with a newline, and more_console reopens
        // the stored output.
        assertEquals("one 2\n", text(console));
        ClipboardManager clip = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        console.findViewById(R.id.bt_copy).performClick();
        assertEquals("one 2\n", clip.getText().toString());
        console.findViewById(R.id.bt_clear).performClick();
        // Clearing empties App.Console and also switches the dialog to its empty-console text.
        assertEquals("", App.Console.get());
        assertEquals(editor.getString(R.string.dlg_console_empty), text(console));
    }

    @Test
    public void shortcutFromEditorNeedsASavedJavaScriptFile() throws Exception {
        File js = write("hello.js", "print('hello');");
        write("notes.txt", "plain words; nothing else");
        Editor editor = editor("");
        shadowOf(editor).clickMenuItem(R.id.file_shortcut);
        // The fresh untitled tab has never been saved, so only a toast appears and nothing is
        // broadcast.
        assertEquals(editor.getString(R.string.dlg_create_shortcut_error_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(editor.getApplication()).getBroadcastIntents().isEmpty());

        open(editor, "notes.txt");
        shadowOf(editor).clickMenuItem(R.id.file_shortcut);
        // The toast names the full path of the refused file.
        assertEquals(FileUtils.getRootDirectory() + "/notes.txt does not look like JavaScript.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(editor.getApplication()).getBroadcastIntents().isEmpty());

        open(editor, "hello.js");
        shadowOf(editor).clickMenuItem(R.id.file_shortcut);
        List<Intent> sent = shadowOf(editor.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("hello", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LauncherShortcut.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("file://" + js.getPath(), shortcut.getStringExtra("com.garrivan.scriptit.LauncherShortcut"));
        assertEquals("hello.js shortcut created.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherCreatesAShortcutForAJavaScriptFileAndATapRunsIt() throws Exception {
        File js = write("hello.js", "print('hello');");
        write("notes.txt", "plain words; nothing else");
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        // ACTION_CREATE_SHORTCUT opens a file browser dialog, which pick then answers.
        LauncherShortcut refused = Robolectric.buildActivity(LauncherShortcut.class, create).setup().get();
        pick("notes.txt");
        assertEquals(FileUtils.getRootDirectory() + "/notes.txt does not look like JavaScript.",
                ShadowToast.getTextOfLatestToast());
        // A refused file cancels the request and finishes the activity.
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        LauncherShortcut launcher = Robolectric.buildActivity(LauncherShortcut.class, create).setup().get();
        pick("hello.js");
        assertTrue(launcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        Intent result = shadowOf(launcher).getResultIntent();
        assertEquals("hello", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("file://" + js.getPath(), shortcut.getStringExtra("com.garrivan.scriptit.LauncherShortcut"));

        // The tap.
        LauncherShortcut tap = Robolectric.buildActivity(LauncherShortcut.class, shortcut).setup().get();
        JsEval eval = eval(tap);
        assertEquals("hello.js", eval.getScriptFileName());
        end(tap, eval);
        assertEquals("file://" + js.getPath() + " completed successfully.", ShadowToast.getTextOfLatestToast());
        Dialog console = ShadowDialog.getLatestDialog();
        assertEquals("hello\n", text(console));
        // The activity stays open while the console shows, and it finishes once the console is
        // dismissed.
        assertFalse(tap.isFinishing());
        console.dismiss();
        idle();
        assertTrue(tap.isFinishing());

        // With the sandbox off, "<..>" leads up to "/", which offers none.
        FilesTest.sandbox(false);
        Robolectric.buildActivity(LauncherShortcut.class, create).setup();
        Dialog browse = ShadowDialog.getLatestDialog();
        // The cap of 30 steps fails the test rather than looping if the header never reaches "/".
        for (int up = 0; !((TextView) browse.findViewById(R.id.tvHeader)).getText().toString().equals("/"); up++) {
            assertTrue(up < 30);
            pick("<..>");
        }
        ListView lv = browse.findViewById(R.id.lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            assertFalse("/ lists no parent", lv.getAdapter().getItem(i).equals("<..>"));
        }
    }
}
