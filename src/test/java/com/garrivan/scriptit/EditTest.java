/*
 * Robolectric tests that drive the Editor activity as a user would and check what LinedEditor and
 * the menus leave behind: the text, the selection, the tab title, the MODIFIED column of the cache
 * row, dialogs, toasts and text spans. Each test calls open() to start the editor and take the
 * selected tab's LinedEdit, changes the text through its Editable or through key events, clicks
 * menu items through the activity's shadow, and then asserts. The helpers share the fields
 * controller, editor and edit, and edit must be fetched again after a tab switch, a recreate or a
 * fresh open(), since each tab and each new activity has its own LinedEdit. Preferences are
 * committed and followed by App.Preference.Sequence.update() before the editor reads them.
 */
package com.garrivan.scriptit;

import static com.garrivan.scriptit.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Theme;
import com.garrivan.scriptit.widget.LinedEdit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The editor tab (LinedEditor) and the Edit and Navigate menus, run on text typed into a tab. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * Gives the reload test a real file whose time on disk can be set and compared with the time
     * the tab stored.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<Editor> controller;
    private Editor editor;
    /**
     * The LinedEdit of the tab under test; type(), key(), text() and the selection asserts all act
     * on it.
     */
    private LinedEdit edit;

    /** Starts the editor as the launcher does and takes the selected tab. */
    private void open() {
        controller = StartTest.start(StartTest.launch());
        editor = controller.get();
        // The tab at the selected navigation index is the one shown, and its editor's LinedEdit is
        // the one that receives typing.
        edit = StartTest.tab(editor, editor.getActionBar().getSelectedNavigationIndex()).getLinedEdit();
    }

    private void open(String text) {
        open();
        type(text);
    }

    /** Commits text at the cursor, over any selection, as an input method does. */
    private void type(String text) {
        // Going through the Editable fires LinedEditor's TextWatcher, so each call is recorded in
        // the ChangeStack and the first one marks the tab with "*"; with no selection, start
        // equals end and the text is simply inserted at the cursor.
        edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), text);
    }

    /** A key press on a hardware keyboard. */
    private void key(int keyCode, int meta) {
        // Both halves of a key press are sent: LinedEditor's key listener acts only on
        // ACTION_DOWN, and when an assist returns false the LinedEdit types the character itself.
        edit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        edit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
    }

    private void menu(int id) {
        // clickMenuItem must report the click as handled, so an unhandled item fails the test at
        // once.
        assertTrue(shadowOf(editor).clickMenuItem(id));
        idle();
    }

    private String text() {
        return edit.getText().toString();
    }

    private void assertSelection(int start, int end) {
        // Comparing "start-end" strings makes a failure show both ends of the selection together.
        assertEquals(start + "-" + end, edit.getSelectionStart() + "-" + edit.getSelectionEnd());
    }

    private String tabText() {
        ActionBar bar = editor.getActionBar();
        return bar.getTabAt(bar.getSelectedNavigationIndex()).getText().toString();
    }

    private long storedModified() {
        Long row = StartTest.tab(editor, editor.getActionBar().getSelectedNavigationIndex()).getRowID();
        // Reads MODIFIED from the cache rather than from the fragment, so it checks that
        // setChanged wrote the row through.
        return Cache.getAll(editor).get(row).getAsLong(Cache.Tab.MODIFIED);
    }

    private static SharedPreferences.Editor preferences() {
        // The default preferences are the store JsEval writes "script_errors" to, which the
        // highlighting test relies on.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    @Test
    public void firstEditMarksTheTabAndUndoRedoGoLineByLine() {
        open();
        assertEquals("untitled.js", tabText());
        assertEquals(0, storedModified());
        // The first change turns "untitled.js" into "*untitled.js" and writes MODIFIED 1; later
        // changes find the flag set and leave the title alone.
        type("var a = 1;");
        assertEquals("*untitled.js", tabText());
        assertEquals(1, storedModified());

        type("\nvar b = 2;");
        // Deletes the trailing ";" so that the second line holds more than one change.
        edit.getText().delete(edit.length() - 1, edit.length());
        // One undo takes back both the new line and the deletion, leaving "var a = 1;"; the second
        // empties the text, and the redos bring the lines back in the same steps, ending without
        // the deleted ";".
        menu(R.id.edit_undo);
        assertEquals("var a = 1;", text());
        menu(R.id.edit_undo);
        assertEquals("", text());
        menu(R.id.edit_redo);
        assertEquals("var a = 1;", text());
        menu(R.id.edit_redo);
        assertEquals("var a = 1;\nvar b = 2", text());
        assertEquals("*untitled.js", tabText());
    }

    @Test
    public void cutCopyAndPasteGoThroughTheClipboard() {
        open("alpha beta");
        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        edit.setSelection(0);
        // Nothing has been copied yet, so pasting at the start leaves the text as it was.
        menu(R.id.edit_paste);
        assertEquals("alpha beta", text());

        // A selection set backwards, from 10 down to 6, still copies "beta" and leaves the text
        // alone.
        edit.setSelection(10, 6);
        menu(R.id.edit_copy);
        assertEquals("beta", clipboard.getText().toString());
        assertEquals("alpha beta", text());
        edit.setSelection(0, 5);
        menu(R.id.edit_cut);
        assertEquals("alpha", clipboard.getText().toString());
        assertEquals(" beta", text());
        // Pasting at 5, the end of " beta", appends; pasting over 1-5 replaces "beta" with the
        // clipboard's "alpha".
        edit.setSelection(5);
        menu(R.id.edit_paste);
        assertEquals(" betaalpha", text());
        edit.setSelection(1, 5);
        menu(R.id.edit_paste);
        assertEquals(" alphaalpha", text());
    }

    @Test
    public void selectLineBlockAndAll() {
        String code = "function f() {\n  var x = 1;\n  return x;\n}\n";
        open(code);
        edit.setSelection(code.indexOf("var"));
        menu(R.id.edit_select_line);
        // The first line, "function f() {\n", is 15 characters, so the line holding "var" runs
        // from 15 to 28, its newline included.
        assertSelection(15, 28);
        // Select block widens to the braces of the enclosing function, both braces included.
        menu(R.id.edit_select_block);
        assertSelection(code.indexOf('{'), code.indexOf('}') + 1);
        menu(R.id.edit_select_all);
        assertSelection(0, code.length());

        // Select word, which no menu item calls, at the end of the text finds no word there.
        edit.setSelection(code.length());
        editor.onWord();
        assertSelection(code.length(), code.length());
    }

    @Test
    public void toggleCommentOnTheCursorLineAndOnSelectedLines() {
        open("var a;\nvar b;\nvar c;");
        edit.setSelection(9);
        // Commenting puts "//" at the start of the cursor's line and moves the cursor two places,
        // from 9 to 11; uncommenting takes both back.
        menu(R.id.edit_toggle_comment);
        assertEquals("var a;\n//var b;\nvar c;", text());
        assertSelection(11, 11);
        menu(R.id.edit_toggle_comment);
        assertEquals("var a;\nvar b;\nvar c;", text());
        assertSelection(9, 9);

        // Offset 2 is on the first line and 10 on the second, so both lines are commented;
        // afterwards the second line starts at 9, so 2-12 again spans both and uncommenting
        // restores the text.
        edit.setSelection(2, 10);
        menu(R.id.edit_toggle_comment);
        assertEquals("//var a;\n//var b;\nvar c;", text());
        edit.setSelection(2, 12);
        menu(R.id.edit_toggle_comment);
        assertEquals("var a;\nvar b;\nvar c;", text());
    }

    @Test
    public void deleteLineTakesTheCursorLineAndTheLastLineItsNewline() {
        open("a\nb\nc");
        edit.setSelection(2);
        // At 2 the cursor is on "b", whose line goes together with its newline.
        menu(R.id.edit_delete_line);
        assertEquals("a\nc", text());
        // Offset 3 is the end of "a\nc", on a last line with no newline of its own, so the newline
        // before it is taken and only "a" is left.
        edit.setSelection(3);
        menu(R.id.edit_delete_line);
        assertEquals("a", text());
    }

    @Test
    public void indentAndUndentToTabStopsAndSelectedLines() {
        open("ab\ny");
        edit.setSelection(1);
        // Indent inserts spaces up to the next tab stop, four columns apart: from column 1 that is
        // three spaces, giving "a   b"; from column 0, a full four.
        menu(R.id.edit_indent);
        assertEquals("a   b\ny", text());
        edit.setSelection(0);
        menu(R.id.edit_indent);
        assertEquals("    a   b\ny", text());
        // Undent takes the four spaces back.
        menu(R.id.edit_undent);
        assertEquals("a   b\ny", text());

        // With a selection, each line it touches gets four spaces at its start, and undent removes
        // them again.
        edit.setSelection(0, edit.length());
        menu(R.id.edit_indent);
        assertEquals("    a   b\n    y", text());
        edit.setSelection(0, edit.length());
        menu(R.id.edit_undent);
        assertEquals("a   b\ny", text());

        // Undent goes back to the previous tab stop, also from column 1 of the first line.
        edit.setText("     a");
        edit.setSelection(5);
        menu(R.id.edit_undent);
        assertEquals("    a", text());
        edit.setSelection(1);
        menu(R.id.edit_undent);
        assertEquals("   a", text());
    }

    @Test
    public void findReplaceDialogFindsWithWrapAndReplacesOneOrAll() {
        open("Foo foo FOO");
        edit.setSelection(0, 3);
        // The selected "Foo" is copied into the find box, and ignore case starts checked.
        menu(R.id.edit_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText find = (EditText) dialog.findViewById(R.id.et_find);
        CheckBox ignoreCase = (CheckBox) dialog.findViewById(R.id.cb_ignore_case);
        assertEquals("Foo", find.getText().toString());
        assertTrue(ignoreCase.isChecked());

        // Searching starts after the selection: 4-7, then 8-11, and the third search wraps round
        // to 0-3.
        dialog.findViewById(R.id.bt_find).performClick();
        assertSelection(4, 7);
        dialog.findViewById(R.id.bt_find).performClick();
        assertSelection(8, 11);
        dialog.findViewById(R.id.bt_find).performClick();
        assertSelection(0, 3);

        // Case-sensitive "foo" matches only 4-7, so the second find wraps round to the same match.
        ignoreCase.setChecked(false);
        find.setText("foo");
        dialog.findViewById(R.id.bt_find).performClick();
        assertSelection(4, 7);
        dialog.findViewById(R.id.bt_find).performClick();
        assertSelection(4, 7);

        ((EditText) dialog.findViewById(R.id.et_replace)).setText("bar");
        // Replace without replace all changes only the selected match at 4-7.
        dialog.findViewById(R.id.bt_replace).performClick();
        assertEquals("Foo bar FOO", text());
        ignoreCase.setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cb_replace_all)).setChecked(true);
        // Replace all with ignore case turns "Foo" and "FOO" into "bar", and the dialog stays open
        // for more.
        dialog.findViewById(R.id.bt_replace).performClick();
        assertEquals("bar bar bar", text());
        assertTrue(dialog.isShowing());

        // From mid-text, with a replacement that holds the found text: each one once.
        edit.setText("x x x");
        edit.setSelection(2);
        find.setText("x");
        ((EditText) dialog.findViewById(R.id.et_replace)).setText("xx");
        dialog.findViewById(R.id.bt_replace).performClick();
        assertEquals("xx xx xx", text());
    }

    @Test
    public void goToLineDialogMovesToTheTypedLine() {
        open("a\nb\nc");
        menu(R.id.navigate_line);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the input left as the dialog opened it, OK closes the dialog and puts the cursor at
        // 5, the end of the text.
        dialog.findViewById(R.id.bt_ok).performClick();
        assertFalse(dialog.isShowing());
        assertSelection(5, 5);

        menu(R.id.navigate_line);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("2");
        dialog.findViewById(R.id.bt_ok).performClick();
        assertFalse(dialog.isShowing());
        assertSelection(2, 2);
    }

    @Test
    public void previousAndNextFunctionSelectTheNameAndWrap() {
        String code = "var x;\nfunction alpha() {\n}\nfunction beta() {\n}\n";
        open(code);
        int alpha = code.indexOf("alpha");
        int beta = code.indexOf("beta");
        // From offset 0, next function selects the name of the first function, then the second,
        // then wraps back to the first; previous goes the other way round and wraps as well.
        edit.setSelection(0);
        menu(R.id.navigate_next_function);
        assertSelection(alpha, alpha + 5);
        menu(R.id.navigate_next_function);
        assertSelection(beta, beta + 4);
        menu(R.id.navigate_next_function);
        assertSelection(alpha, alpha + 5);
        menu(R.id.navigate_previous_function);
        assertSelection(beta, beta + 4);
        menu(R.id.navigate_previous_function);
        assertSelection(alpha, alpha + 5);
    }

    @Test
    public void functionListDialogListsNamedFunctionsAndSelectsTheChosenOne() {
        open("var a;");
        // With no named function there is no list: the latest dialog is still the one from before
        // the click.
        Dialog before = ShadowDialog.getLatestDialog();
        menu(R.id.navigate_function);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Of the three functions only the two named ones are listed, and "alpha" comes first
        // although "beta" comes first in the text; item 1 then selects "beta" in the text and
        // closes the dialog.
        String code = "function beta(b) {}\nvar f = function (x) {};\nfunction alpha() {}\n";
        edit.setText(code);
        menu(R.id.navigate_function);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        ListView list = (ListView) dialog.findViewById(R.id.lv);
        assertEquals(2, list.getCount());
        assertEquals("alpha", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(1);
        assertSelection(code.indexOf("beta"), code.indexOf("beta") + 4);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void matchBraceJumpsBothWaysAndToastsWhenUnmatched() {
        String code = "if (a) {\n  b();\n}";
        open(code);
        // With the cursor at "{", the match is the last character, which gets selected; from the
        // end of the text, just after "}", the jump goes back and selects the "{".
        edit.setSelection(code.indexOf('{'));
        menu(R.id.navigate_brace);
        assertSelection(code.length() - 1, code.length());
        edit.setSelection(code.length());
        menu(R.id.navigate_brace);
        assertSelection(code.indexOf('{'), code.indexOf('{') + 1);

        edit.setSelection(code.length());
        // The new "{" on its own line has no closing brace, so a toast reports it instead.
        type("\n{");
        menu(R.id.navigate_brace);
        assertEquals("Closing \"}\" not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAndEndOfFileAndLine() {
        open("ab\ncd\nef");
        // Offset 4 is on "cd", which spans 3-5, and start and end of line go there; end of file
        // lands on 6, the start of the last line, and end of line then moves to 8, the end of the
        // text.
        edit.setSelection(4);
        menu(R.id.navigate_bol);
        assertSelection(3, 3);
        menu(R.id.navigate_eol);
        assertSelection(5, 5);
        menu(R.id.navigate_eof);
        assertSelection(6, 6);
        menu(R.id.navigate_eol);
        assertSelection(8, 8);
        menu(R.id.navigate_bof);
        assertSelection(0, 0);
    }

    private void awaitText(String expected) throws InterruptedException {
        // Formatting finishes later, so the loop waits up to 300 times 50 ms, running idle() each
        // time, until the text matches; the assert afterwards reports the last text seen if it
        // never did.
        for (int i = 0; i < 300 && !expected.equals(text()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, text());
    }

    @Test
    public void formatRunsAtOnceOnAnUnmodifiedTabAsksFirstOnAModifiedOneAndUsesTheIndentSize() throws Exception {
        // A stored tab named "a.js" with no path and unformatted code, which the editor opens
        // without the "*".
        Cache.insert(RuntimeEnvironment.getApplication(),
                Cache.makeValues("a.js", "", "var a=1;if(a){a++}", 0L, "", 0L, ""));
        open();
        assertEquals("a.js", tabText());
        // The unmodified tab formats without asking, with the default four-space indent, and the
        // format counts as an edit: "*" and MODIFIED 1.
        menu(R.id.edit_format);
        awaitText("var a = 1;\nif (a) {\n    a++\n}");
        assertEquals("*a.js", tabText());
        assertEquals(1, storedModified());
        // One undo leaves the formatted text as it is.
        menu(R.id.edit_undo);
        assertEquals("var a = 1;\nif (a) {\n    a++\n}", text());

        edit.setSelection(edit.length());
        type("\nb(1,2)");
        // The tab now has unsaved typing, so format first asks in a dialog titled "Format"; its
        // neutral button leaves the text unformatted, and the positive one formats it, turning
        // "b(1,2)" into "b(1, 2)".
        menu(R.id.edit_format);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Format", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("var a = 1;\nif (a) {\n    a++\n}\nb(1,2)", text());
        menu(R.id.edit_format);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText("var a = 1;\nif (a) {\n    a++\n}\nb(1, 2)");

        // With IndentSize set to 2, the block body is indented by two spaces.
        preferences().putString(App.Preference.IndentSize.KEY, "2").commit();
        App.Preference.Sequence.update();
        menu(R.id.edit_format);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText("var a = 1;\nif (a) {\n  a++\n}\nb(1, 2)");
    }

    @Test
    public void typingAssistsIndentAndCloseBracketsAndStrings() {
        open("if (a)");
        // Enter after a line with no open brace adds only the newline.
        key(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("if (a)\n", text());
        key(KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.META_SHIFT_ON);
        assertEquals("if (a)\n{", text());
        // Enter after "{" indents the new line by the default four spaces; "}" typed on that blank
        // line takes the indent away again.
        key(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("if (a)\n{\n    ", text());
        key(KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.META_SHIFT_ON);
        assertEquals("if (a)\n{\n}", text());
        key(KeyEvent.KEYCODE_ENTER, 0);
        // "(", "[", "\"" and "'" each insert their closing partner after the cursor; "if
        // (a)\n{\n}\n" is 11 characters, so the openers sit at 11 to 14 and the cursor, at 15, is
        // between the two single quotes.
        key(KeyEvent.KEYCODE_9, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_LEFT_BRACKET, 0);
        key(KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_APOSTROPHE, 0);
        assertEquals("if (a)\n{\n}\n([\"''\"])", text());
        assertSelection(15, 15);

        edit.setSelection(edit.length());
        type("\n// ");
        // After "//" on its line, the quote is typed alone, without a closing one.
        key(KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.META_SHIFT_ON);
        assertEquals("if (a)\n{\n}\n([\"''\"])\n// \"", text());
    }

    @Test
    public void typingAssistsStayOutWhenTheirPreferencesAreOff() {
        // With all four assists switched off the keys come out as plain characters: Enter adds no
        // indent, "}" stays after the newline and no opener is closed.
        preferences().putBoolean(App.Preference.EnterAdjustsIndent.KEY, false)
                .putBoolean(App.Preference.CloseBraces.KEY, false)
                .putBoolean(App.Preference.CloseParenAndSquare.KEY, false)
                .putBoolean(App.Preference.CloseStrings.KEY, false).commit();
        App.Preference.Sequence.update();
        open("if (a) {");
        key(KeyEvent.KEYCODE_ENTER, 0);
        key(KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_9, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_LEFT_BRACKET, 0);
        key(KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.META_SHIFT_ON);
        key(KeyEvent.KEYCODE_APOSTROPHE, 0);
        assertEquals("if (a) {\n}([\"'", text());
    }

    @Test
    public void editsUndoHistoryAndCursorSurviveATabSwitchARotationAndARestart() {
        open("var a = 1;");
        type("\nvar b = 2;");
        edit.setSelection(3);
        // editor.onNew adds a second tab, at index 1, and shows it.
        editor.onNew();
        idle();
        edit = StartTest.tab(editor, 1).getLinedEdit();
        type("x();");
        edit.setSelection(1);
        // Selecting tab 0 again brings back its text and its cursor at 3, which were kept while
        // tab 1 was in front.
        editor.getActionBar().selectTab(editor.getActionBar().getTabAt(0));
        idle();
        edit = StartTest.tab(editor, 0).getLinedEdit();
        assertEquals("var a = 1;\nvar b = 2;", text());
        assertSelection(3, 3);
        // A touch screen: no view takes focus by itself when the window is first laid out.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // recreate rebuilds the activity as a rotation does, and the tab's text and cursor come
        // back from the cached row.
        controller.recreate();
        idle();
        editor = controller.get();
        edit = StartTest.tab(editor, 0).getLinedEdit();
        assertEquals("var a = 1;\nvar b = 2;", text());
        assertSelection(3, 3);
        controller.pause().stop().destroy();

        // A new activity after a full destroy selects tab 0 again, and its undo history, kept in
        // the row's CHANGESTACK, still undoes the second line.
        open();
        assertEquals(0, editor.getActionBar().getSelectedNavigationIndex());
        assertEquals("var a = 1;\nvar b = 2;", text());
        assertSelection(3, 3);
        menu(R.id.edit_undo);
        assertEquals("var a = 1;", text());

        editor.getActionBar().selectTab(editor.getActionBar().getTabAt(1));
        idle();
        edit = StartTest.tab(editor, 1).getLinedEdit();
        // Tab 1 keeps its "*" from MODIFIED, and its text, cursor and undo step come back too.
        assertEquals("*untitled.js", tabText());
        assertEquals("x();", text());
        assertSelection(1, 1);
        menu(R.id.edit_undo);
        assertEquals("", text());
    }

    @Test
    public void resumeOffersToReloadAFileChangedOnDiskAndPicksTheSoftInputMode() throws Exception {
        File file = folder.newFile("a.js");
        Files.write(file.toPath(), "var a = 1;".getBytes(StandardCharsets.UTF_8));
        // The row stores the file's own time on disk, so the first showing finds nothing changed
        // and offers no reload.
        Cache.insert(RuntimeEnvironment.getApplication(),
                Cache.makeValues("a.js", file.getParent(), "var a = 1;", file.lastModified(), "", 0L, ""));
        open();
        // The dialog shown at start, taken so that a later one can be told apart from it.
        Dialog greeting = ShadowDialog.getLatestDialog();
        // The short text lets the window resize above the keyboard.
        int adjust = WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                editor.getWindow().getAttributes().softInputMode & adjust);

        Files.write(file.toPath(), "var a = 2;".getBytes(StandardCharsets.UTF_8));
        // Moving the time 5000 ms forward makes it differ from the stored one even where the file
        // system keeps coarse times.
        assertTrue(file.setLastModified(file.lastModified() + 5000));
        // Pause and resume reach onShown, which sees the new time and asks through
        // editor.onReload.
        controller.pause().resume();
        idle();
        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(greeting, reload);
        assertEquals("Reload File", shadowOf(reload).getTitle().toString());
        // Accepting loads the new content and leaves the title without "*".
        reload.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("var a = 2;", text());
        assertEquals("a.js", tabText());

        // 30 * 1024 spaces make the text too long for resizing, so the next showing pans instead;
        // the latest dialog is still the reload one, so the reloaded file is not offered again.
        type(new String(new char[30 * 1024]).replace('\0', ' '));
        controller.pause().resume();
        idle();
        assertSame(reload, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                editor.getWindow().getAttributes().softInputMode & adjust);
    }

    private void assertColour(int colour, int start, int end) {
        // Exactly one foreground span may touch the range, in the given colour, starting and
        // ending exactly at its ends.
        ForegroundColorSpan[] found = edit.getText().getSpans(start, end, ForegroundColorSpan.class);
        assertEquals(1, found.length);
        assertEquals(colour, found[0].getForegroundColor());
        assertEquals(start + "-" + end, edit.getText().getSpanStart(found[0]) + "-" + edit.getText().getSpanEnd(found[0]));
    }

    @Test
    public void highlightingColoursTheFirstFramesCursorMovesAndTheErrorLinesOfARun() {
        Cache.insert(RuntimeEnvironment.getApplication(), Cache.makeValues("a.js", "", "var a = 1;\nb();", 0L,
                "ReferenceError: \"b\" is not defined. (a.js#2)", 0L, ""));
        open();
        // The view is drawn twice into a bitmap of its own size before the spans are checked:
        // "var" gets the keyword colour and the error line the error colour.
        Canvas frame = new Canvas(Bitmap.createBitmap(edit.getWidth(), edit.getHeight(), Bitmap.Config.ARGB_8888));
        edit.draw(frame);
        edit.draw(frame);
        assertColour(Theme.getSyntaxKeywordColor(), 0, 3);
        assertColour(Theme.getSyntaxErrorColor(), 11, 15);

        // Typing and drawing again leave the new "var" at 16-19 uncoloured; moving the cursor with
        // the start of file item colours it.
        edit.setSelection(edit.length());
        type("\nvar c;");
        edit.draw(frame);
        assertEquals(0, edit.getText().getSpans(16, 19, ForegroundColorSpan.class).length);
        menu(R.id.navigate_bof);
        assertColour(Theme.getSyntaxKeywordColor(), 16, 19);

        menu(R.id.menu_run);
        preferences().putString("script_errors", "ReferenceError: \"x\" is not defined. (a.js#1)").commit();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertColour(Theme.getSyntaxErrorColor(), 0, 11);
        assertEquals(0, edit.getText().getSpans(11, 15, ForegroundColorSpan.class).length);
    }

    @Test
    public void tabTakesItsFontSizeColoursAndUndoLevelFromThePreferences() {
        // Font size 20 and undo level 1, taken up by a tab created after the change.
        preferences().putString(App.Preference.FontSize.KEY, "20").putString(App.Preference.UndoLevel.KEY, "1").commit();
        App.Preference.Sequence.update();
        open();
        editor.onNew();
        idle();
        edit = StartTest.tab(editor, 1).getLinedEdit();
        type("var a;");
        // The font size is given in sp, so it is compared after conversion to pixels for this
        // display.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, editor.getResources().getDisplayMetrics()),
                edit.getTextSize(), 0.01f);
        assertEquals(Theme.getEditorTextColor(), edit.getCurrentTextColor());
        type("\nvar b;");
        type("\nvar c;");
        // An undo level of 1 keeps one change: the first undo removes the last line, and the
        // second finds nothing left to undo.
        menu(R.id.edit_undo);
        assertEquals("var a;\nvar b;", text());
        menu(R.id.edit_undo);
        assertEquals("var a;\nvar b;", text());
    }
}
