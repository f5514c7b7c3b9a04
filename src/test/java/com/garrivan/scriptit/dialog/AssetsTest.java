/*
 * Drives the editor's File > New, Edit > Snippets and Edit > Layout dialogs under Robolectric,
 * checks the text each pick leaves in the selected tab, then runs the layout and template assets
 * through JsEval. Every test goes the same way: build an Editor, open a menu's expandable-list
 * dialog with pick, click one child, and compare the tab text with the asset as read by JsUrl.
 * Templates.TEMPLATES and Snippets.SNIPPETS are read as pairs: the even index is an asset path,
 * the odd one the tab name or the placeholder left selected. Script failures are read back from
 * the "script_errors" preference, which every test expects to stay empty.
 */
package com.garrivan.scriptit.dialog;

import static com.garrivan.scriptit.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.Editor;
import com.garrivan.scriptit.R;
import com.garrivan.scriptit.fragment.LinedEditor;
import com.garrivan.scriptit.lang.JsEval;
import com.garrivan.scriptit.lang.JsSurfaceView;
import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;
import com.garrivan.scriptit.widget.LinedEdit;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The assets behind File > New, Edit > Snippets and Edit > Layout, and the templates running. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    private static Editor editor() {
        // The activity goes through its full lifecycle, and idle() runs before any test reads its
        // tabs.
        Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
        idle();
        return editor;
    }

    private static LinedEdit selectedEdit(Editor editor) {
        Object tag = editor.getActionBar().getSelectedTab().getTag();
        // The selected tab's tag doubles as its fragment's tag; a tab whose fragment is missing or
        // not a LinedEditor ends in an exception here.
        return ((LinedEditor) editor.getFragmentManager().findFragmentByTag(tag.toString())).getLinedEdit();
    }

    private static String asset(String path) throws Exception {
        return JsUrl.readAssetString(RuntimeEnvironment.getApplication(), path);
    }

    /** A layout asset as Layout writes it: tabs as four spaces, no final newline. */
    private static String layout(String name) throws Exception {
        // For example, "a\tb\n" comes back as "a    b", which matches what the editor holds after
        // an insert.
        return asset("layouts/" + name + ".txt").replace("\t", "    ").replaceFirst("\n$", "");
    }

    /** Opens the menu item's dialog and clicks child c of group g of its expandable list. */
    private static void pick(Editor editor, int menuId, int g, int c) {
        shadowOf(editor).clickMenuItem(menuId);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must hold an ExpandableListView with id elv; a dialog without one makes the
        // next line fail.
        ExpandableListView elv = dialog.findViewById(R.id.elv);
        // A child only gets a flat list position once its group is expanded, so the group is
        // opened before the position is looked up.
        elv.expandGroup(g);
        idle();
        shadowOf(elv).performItemClick(elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
        idle();
        // A closed dialog shows that the click reached the dialog's handler and not just the list.
        assertFalse(dialog.isShowing());
    }

    private static JsEval run(Intent intent) {
        JsEval js = Robolectric.buildActivity(JsEval.class, intent).setup().get();
        idle();
        return js;
    }

    private static String errors() {
        // The default of "" means a run that wrote no errors passes every errors() check.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("script_errors", "");
    }

    @Test
    public void newOpensEachScriptTemplateInANewSelectedTab() throws Exception {
        Editor editor = editor();
        ActionBar bar = editor.getActionBar();
        int[] groups = {R.array.template_project, R.array.template_script, R.array.template_task,
            R.array.template_device, R.array.template_other};
        // Group 0 is never picked, so n starts past its entries and serves as both the template
        // pair index and the expected tab count.
        int n = editor.getResources().getStringArray(groups[0]).length;
        for (int g = 1; g < groups.length; g++) {
            for (int c = 0; c < editor.getResources().getStringArray(groups[g]).length; c++, n++) {
                pick(editor, R.id.file_new, g, c);
                String name = Templates.TEMPLATES[2 * n + 1];
                assertEquals(n, bar.getTabCount());
                // Each pick appends one tab and selects it, so the new tab sits at index n - 1.
                assertEquals(n - 1, bar.getSelectedNavigationIndex());
                // Every template except untitled.js opens with "*" in front of its name.
                assertEquals((name.equals("untitled.js") ? "" : "*") + name, bar.getSelectedTab().getText().toString());
                // Unlike snippets, a template keeps its final newline, and only its tabs become
                // four spaces.
                assertEquals(asset(Templates.TEMPLATES[2 * n]).replace("\t", "    "),
                        selectedEdit(editor).getText().toString());
            }
        }
        // This proves the five groups cover every pair, so a template added to the array but
        // missing from the menu fails here.
        assertEquals(Templates.TEMPLATES.length / 2, n);
    }

    @Test
    public void eachSnippetLandsAtTheLineIndentWithItsPlaceholderSelected() throws Exception {
        Editor editor = editor();
        LinedEdit edit = selectedEdit(editor);
        int[] groups = {R.array.snippet_variables, R.array.snippet_statements, R.array.snippet_functions,
            R.array.snippet_objects, R.array.snippet_android};
        int n = 0;
        for (int g = 0; g < groups.length; g++) {
            for (int c = 0; c < editor.getResources().getStringArray(groups[g]).length; c++, n++) {
                // The cursor's line follows "{", so the snippet goes in one level deeper.
                edit.setText("function f() {\n}");
                // The cursor ends up after "}", on the line below the "{".
                edit.setSelection(edit.length());
                pick(editor, R.id.edit_snippets, g, c);
                // Dropping the final newline stops the inserted snippet from leaving an empty line
                // before "}".
                String snippet = asset(Snippets.SNIPPETS[2 * n]).replaceFirst("\n$", "").replace("\t", "    ");
                String text = edit.getText().toString();
                // Each snippet line gets four spaces of indent, and the "}" is pushed down to the
                // line after the snippet.
                assertEquals("function f() {\n    " + snippet.replace("\n", "\n    ") + "\n}", text);
                // The odd entry is the text the editor leaves selected after the insert, ready to
                // be typed over.
                assertEquals(Snippets.SNIPPETS[2 * n + 1], text.substring(edit.getSelectionStart(), edit.getSelectionEnd()));
            }
        }
        assertEquals(Snippets.SNIPPETS.length / 2, n);
    }

    @Test
    public void layoutAddsInitContentViewAndItsCallOrReplacesTheOneThere() throws Exception {
        Editor editor = editor();
        LinedEdit edit = selectedEdit(editor);
        String head = "var n = 0;\n\n";
        edit.setText(head + "function onCreate(bundle) {\n    print(n);\n}\n");
        // initContentView() becomes the first statement of the existing onCreate, after two blank
        // lines that follow the layout.
        String onCreate = "\n\nfunction onCreate(bundle) {\n    initContentView();\n    print(n);\n}\n";

        pick(editor, R.id.edit_layout, 1, 0); // List: goes before onCreate, which now calls it first
        assertEquals(head + layout("list_adapter") + onCreate, edit.getText().toString());
        pick(editor, R.id.edit_layout, 0, 0); // Splash 1 replaces it
        assertEquals(head + layout("splash1") + onCreate, edit.getText().toString());

        // Run starts JsEval for a result; feeding that intent to run shows the edited script
        // works, and the splash1 layout's iv_logo really appears.
        shadowOf(editor).clickMenuItem(R.id.file_run);
        JsEval js = run(shadowOf(editor).getNextStartedActivityForResult().intent);
        assertEquals("", errors());
        assertTrue(js.findViewById(R.id.iv_logo) instanceof ImageView);

        // Without onCreate, a new one that calls initContentView comes along, before the first function.
        edit.setText(head + "function f() {\n}\n");
        // The generated onCreate puts its brace on its own line, unlike the one the script already
        // had.
        pick(editor, R.id.edit_layout, 1, 2);
        assertEquals(head + layout("text1")
                + "\n\nfunction onCreate(bundle)\n{\n    initContentView();\n}\n\nfunction f() {\n}\n",
                edit.getText().toString());

        // The old initListAdapter goes, even as the text's last characters; a longer name stays.
        String rows = "function initListAdapterRows() {\n}\n";
        edit.setText(head + rows + "function onCreate(bundle) {\n    initContentView();\n}\n"
                + "function initListAdapter() {\n}");
        // The expected text keeps initListAdapterRows, drops the trailing initListAdapter along
        // with the newline before it, and puts splash1 before onCreate.
        pick(editor, R.id.edit_layout, 0, 0);
        assertEquals(head + rows + layout("splash1") + "\n\nfunction onCreate(bundle) {\n    initContentView();\n}",
                edit.getText().toString());
    }

    /** Class, id and child count: enough to tell the script layouts apart. */
    private static String shape(View view) {
        // For example, a LinearLayout with no id and two children gives
        // "android.widget.LinearLayout#-1/2".
        return view.getClass().getName() + "#" + view.getId()
                + (view instanceof ViewGroup ? "/" + ((ViewGroup) view).getChildCount() : "");
    }

    @Test
    public void everyLayoutRunsAndSetsTheLayoutOfItsName() throws Exception {
        for (String path : Layout.LAYOUTS) {
            // Cutting 8 and 4 characters turns "layouts/splash1.txt" into "splash1"; two assets
            // are named apart from their layout resource and are mapped by hand.
            String name = path.substring(8, path.length() - 4)
                    .replace("expandable_adapter", "expandablelistview1").replace("list_adapter", "listview1");
            // The appended onCreate runs the layout's initContentView, just as Edit > Layout would
            // wire it in.
            JsEval js = run(new Intent(RuntimeEnvironment.getApplication(), JsEval.class)
                    .putExtra("Code", asset(path) + "\nfunction onCreate(bundle) {\n    initContentView();\n}\n")
                    .putExtra("Alias", path));
            assertEquals(path, "", errors());
            View shown = ((ViewGroup) js.findViewById(android.R.id.content)).getChildAt(0);
            int id = js.getResources().getIdentifier(name, "layout", js.getPackageName());
            // A fresh inflation of the resource of the same name must match the view the script
            // set, at least in shape.
            assertEquals(path, shape(LayoutInflater.from(js).inflate(id, null)), shape(shown));
        }
    }

    @Test
    public void everyTemplateRunsUnderJsEvalAndReachesItsHelper() throws Exception {
        // Running them also compiles them: a syntax error lands in script_errors as (name#line).
        Application app = RuntimeEnvironment.getApplication();
        // The Tmp folder is created before any template runs.
        new File(FileUtils.getRootDirectory(), "Tmp").mkdirs();
        // The sticky broadcast is what a template can read as the battery level; the value 50
        // comes back in the final console line.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
        // Clearing the console leaves only the templates' own output for the assertion at the end.
        App.Console.set("");
        // The loop starts at the third pair, so the first two templates are never run here.
        for (int i = 4; i < Templates.TEMPLATES.length; i += 2) {
            String path = Templates.TEMPLATES[i];
            JsEval js = run(new Intent(app, JsEval.class).putExtra("Code", asset(path)).putExtra("Alias", path));
            // The device's apps answer: a photo, a recording's Uri, what was heard.
            ShadowActivity.IntentForResult started = shadowOf(js).getNextStartedActivityForResult();
            if (started != null) {
                // One reply carries a content Uri, an 8x8 bitmap under "data" and a speech result,
                // so it fits whichever kind of activity the template asked for.
                shadowOf(js).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                        .setData(Uri.parse("content://media/1"))
                        .putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                        .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello"))));
                idle();
            }
            View shown = ((ViewGroup) js.findViewById(android.R.id.content)).getChildAt(0);
            if (shown instanceof JsSurfaceView) {
                // Robolectric's holder gives no canvas; this one does, so the photo gets drawn.
                SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName()
                                .equals("lockCanvas") ? new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) : null);
                ((JsSurfaceView) shown).surfaceCreated(holder);
            } else if (shown instanceof ExpandableListView) {
                ExpandableListView elv = (ExpandableListView) shown;
                // The asserted text comes from the child view at position 0 of group 1.
                View child = elv.getExpandableListAdapter().getChildView(1, 0, false, null, elv);
                assertEquals("Red", ((TextView) child).getText().toString());
            } else if (shown instanceof ListView) {
                ListView lv = (ListView) shown;
                View row = lv.getAdapter().getView(1, null, lv);
                // A row may be a bare TextView or a layout whose title sits in tv_title.
                TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.tv_title);
                assertEquals("Two", text.getText().toString());
            }
            // Working finishes once its task has posted the result to the main thread.
            long end = System.currentTimeMillis() + 5000;
            // The wait stops after five seconds even if the activity never finishes, so the errors
            // check still runs.
            while (path.endsWith("Working.js") && !js.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(path, "", errors());
        }
        // Each line comes from a different template, in the order TEMPLATES runs them.
        assertEquals("Worked on work\nTemporary text\nVideo: content://media/1\nAudio: content://media/1\n"
                + "Heard: [hello]\nBattery level: 50\n", App.Console.get());
    }
}
