/*
 * Robolectric tests drive the Editor through its Archive and File menus and check what lands on
 * disk under FileUtils.getRootDirectory(), in the action bar tabs, and in the App.TabCache rows
 * behind them. Each test writes its fixture files first, then calls start(), and steers the
 * dialogs with the helpers below. Every helper that clicks also runs idle(), so dialogs, list
 * refreshes and tab changes have settled before the next assertion. Work that reports through a
 * toast is awaited with toastAfter, which polls the shown-toast count. Each test uses its own
 * folder prefix (BkA, RsA, OpA and so on), so fixture files of one test never show up in the lists
 * of another.
 */
package com.garrivan.scriptit;

import static com.garrivan.scriptit.StartTest.idle;
import static com.garrivan.scriptit.StartTest.poll;
import static com.garrivan.scriptit.StartTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.fragment.LinedEditor;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Archive;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The activity is built afresh by start() in each test, which also fills both fields below.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Kept so a test can drive the lifecycle, for example pause().resume() to make the editor
     * check its open files again.
     */
    private ActivityController<Editor> controller;
    private Editor editor;

    // ---- helpers ---------------------------------------------------------------------------

    /** Starts the Editor and waits for its worker thread to set up the ScriptIt folder. */
    private Editor start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // menu and action bar tabs exist when this returns.
        controller = Robolectric.buildActivity(Editor.class).setup();
        editor = controller.get();
        // Tmp is the folder used as the signal that set-up is finished; tests that list folders or
        // restore archives depend on that set-up.
        poll(() -> new File(FileUtils.getRootDirectory(), "Tmp").isDirectory());
        return editor;
    }

    /** Runs action and waits for the toast it leads to. */
    private static String toastAfter(Runnable action) {
        // The count is taken before the action runs, so a toast shown earlier cannot satisfy the
        // poll.
        int before = ShadowToast.shownToastCount();
        action.run();
        poll(() -> ShadowToast.shownToastCount() > before);
        // If the action leads to several toasts, only the latest text is returned.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a menu item and returns the dialog it shows. */
    private Dialog menu(int id) {
        shadowOf(editor).clickMenuItem(id);
        idle();
        // When the item shows only a toast, this still returns whichever dialog was shown last, so
        // callers may ignore the result.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the view with that id inside the dialog, for example bt_ok, then drains the main
     * looper.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. It always
     * acts on the latest dialog, which must be an AlertDialog or the cast fails.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static List<String> items(Dialog dialog) {
        // Idling first lets a pending list refresh reach the adapter before it is read.
        idle();
        ListView lv = dialog.findViewById(R.id.lv);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            items.add((String) lv.getAdapter().getItem(i));
        }
        return items;
    }

    /** Clicks the list item that reads item ("<folder>", "[archive]" or a file name). */
    private static void pick(Dialog dialog, String item) {
        int position = items(dialog).indexOf(item);
        // The message lists everything shown, so a failed lookup says what the list held instead.
        assertTrue(item + " in " + items(dialog), position >= 0);
        // Goes through the ListView's item-click listener, the same path as a tap.
        shadowOf((ListView) dialog.findViewById(R.id.lv)).performItemClick(position);
        idle();
    }

    /**
     * Only fills the input field; the caller presses OK separately.
     */
    private static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
    }

    /** Clicks child of File > New's first group (0 New Project, 1 Copy Project). */
    private Dialog newProject(int child) {
        ExpandableListView elv = menu(R.id.file_new).findViewById(R.id.elv);
        // The group is expanded first, because the flat position of a child row is looked up among
        // the rows currently listed.
        elv.expandGroup(0);
        elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Paths are relative to the ScriptIt root, for example file("SvA/s.js").
     */
    private static File file(String path) {
        return new File(FileUtils.getRootDirectory(), path);
    }

    private static String read(File f) throws Exception {
        // Reads the whole file and decodes it as UTF-8.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A cached row for a file on disk, as a tab that opened it leaves behind. */
    private static File cached(String path, String text) throws Exception {
        // The file is written first, so its lastModified is the time stored in the row; the reload
        // and revert tests compare the file's later times against that stored time.
        File f = write(path, text);
        // After start() the editor shows this row as tab 0; the revert and reload tests read
        // text(0) straight after starting.
        Cache.insert(RuntimeEnvironment.getApplication(),
                Cache.makeValues(f.getName(), f.getParent(), text, f.lastModified(), "", 0L, ""));
        return f;
    }

    private LinedEditor tab(int i) {
        return StartTest.tab(editor, i);
    }

    private String text(int i) {
        return tab(i).getLinedEdit().getText().toString();
    }

    private String title(int i) {
        // A modified tab shows a leading "*", as in "*untitled.js".
        return editor.getActionBar().getTabAt(i).getText().toString();
    }

    private int tabs() {
        return editor.getActionBar().getTabCount();
    }

    private int selected() {
        return editor.getActionBar().getSelectedNavigationIndex();
    }

    /**
     * Package-private and static so other test classes can switch the file-system sandbox.
     */
    static void sandbox(boolean on) {
        // commit() stores the value synchronously, so it is in place before
        // App.Preference.Sequence.update() runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(App.Preference.FileSystemSandbox.KEY, on).commit();
        App.Preference.Sequence.update();
    }

    // ---- Archive -----------------------------------------------------------------------------

    @Test
    public void backupZipsTheChosenFolderUnderItsOwnNameIntoArchives() throws Exception {
        // A nested folder makes the archive hold both a subfolder entry and a file inside it.
        write("BkA/a.js", "var a;");
        write("BkA/sub/b.txt", "b");
        start();
        Dialog dialog = menu(R.id.archive_backup);
        // Archives itself is not offered as something to back up.
        assertFalse(items(dialog).contains("<Archives>"));

        // Picking a folder starts the backup at once; no further dialog follows.
        String toast = toastAfter(() -> pick(dialog, "<BkA>"));
        // The archive name is the folder name followed by a group of eight digits and a group of
        // four, then .zip.
        assertTrue(toast, toast.matches("The backup BkA_\\d{8}_\\d{4}\\.zip has been created"));
        // Splitting "The backup BkA_….zip has been created" on spaces puts the archive name at
        // index 2, after "The" and "backup".
        File zip = file("Archives/" + toast.split(" ")[2]);
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        // Entries are sorted first, because the zip's own order is not checked. Every entry sits
        // under the folder's own name, and directories appear as entries ending in "/".
        assertEquals(Arrays.asList("BkA/", "BkA/a.js", "BkA/sub/", "BkA/sub/b.txt"), names);
        // The base folder read back from the archive is the top-level entry name.
        assertEquals("BkA", Archive.getBaseDirFromArchive(zip.getPath()));
    }

    @Test
    public void restoreExtractsAnArchiveAndAsksFirstWhenItsFolderExists() throws Exception {
        start();
        // Empties Archives, so the restore list starts from nothing, whatever earlier set-up put
        // there.
        for (File f : file("Archives").listFiles()) {
            FileUtils.deleteDirectory(f);
            f.delete();
        }
        // A subfolder of Archives does not count as an archive, so the menu toasts instead of
        // listing it.
        file("Archives/folder").mkdirs();   // a folder is no archive
        assertEquals("No Archives to restore.", toastAfter(() -> menu(R.id.archive_restore)));

        write("RsA/sub/a.js", "one");
        // archiveDir takes the zip path first and the folder to pack second.
        Archive.archiveDir(file("Archives/RsA_1.zip").getPath(), file("RsA").getPath());
        // Without its folder on disk, the restore goes ahead without asking.
        FileUtils.deleteDirectory(file("RsA"));
        Dialog dialog = menu(R.id.archive_restore);
        // Archives are listed in square brackets, unlike folders, which use angle brackets.
        assertEquals(Arrays.asList("[RsA_1.zip]"), items(dialog));
        assertEquals("RsA_1.zip has been restored to \"RsA\"", toastAfter(() -> pick(dialog, "[RsA_1.zip]")));
        assertEquals("one", read(file("RsA/sub/a.js")));

        // Now the folder exists with different content, so a restore must ask before overwriting.
        write("RsA/sub/a.js", "two");
        pick(menu(R.id.archive_restore), "[RsA_1.zip]");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("RsA_1.zip will overwrite all files in the \"RsA\" directory ?",
                shadowOf(confirm).getMessage().toString());
        // Until the positive button is pressed, nothing has been extracted.
        assertEquals("two", read(file("RsA/sub/a.js")));
        // The restore reports through a toast, which is awaited before the file is read back.
        toastAfter(() -> button(AlertDialog.BUTTON_POSITIVE));
        assertEquals("one", read(file("RsA/sub/a.js")));
    }

    // ---- File > Open -------------------------------------------------------------------------

    @Test
    public void openReadsAFileIntoANewTabOrSelectsItsOpenTabAndRefusesOtherTypes() throws Exception {
        write("OpA/a.js", "var a;");
        // Files with each of these extensions are turned away by Open with a toast, whatever they
        // contain.
        String[] refused = {"b.zip", "c.png", "d.jpg", "e.tif", "f.3gp", "g.mp4"};
        for (String name : refused) {
            write("OpA/" + name, "x");
        }
        start();
        Dialog dialog = menu(R.id.file_open);
        // The first pick enters the folder; the second opens the file.
        pick(dialog, "<OpA>");
        pick(dialog, "a.js");
        // Tab 0 is the start's untitled tab, so the opened file becomes tab 1 and is selected.
        assertEquals(2, tabs());
        assertEquals(1, selected());
        assertEquals("a.js", title(1));
        assertEquals("var a;", text(1));
        // The cached row keeps the folder in PATH, not the full file path.
        assertEquals(file("OpA").getPath(), App.TabCache.get(tab(1).getRowID()).getAsString("PATH"));

        // Selecting tab 0 first shows that opening the same file again switches back to its tab
        // rather than adding a third.
        editor.getActionBar().setSelectedNavigationItem(0);
        dialog = menu(R.id.file_open);
        pick(dialog, "<OpA>");
        pick(dialog, "a.js");
        assertEquals(2, tabs());
        assertEquals(1, selected());

        for (String name : refused) {
            Dialog open = menu(R.id.file_open);   // starts in the tab's folder, OpA
            // The toast names the file, and no tab is added.
            assertEquals(name + " is not text file.", toastAfter(() -> pick(open, name)));
            assertEquals(2, tabs());
        }
    }

    @Test
    public void theSandboxKeepsOpenAndSaveInsideTheScriptItFolder() {
        start();
        // Sandbox is on in the start state used here, so the first half runs with it on.
        String root = FileUtils.getRootDirectory();
        String note = editor.getString(R.string.dlg_filesystem_sandbox);

        Dialog open = menu(R.id.file_open);
        // With the sandbox on at the root, there is no way up and Archives is hidden, while Tmp is
        // still listed.
        assertFalse(items(open).contains("<..>"));
        assertFalse(items(open).contains("<Archives>"));
        assertTrue(items(open).contains("<Tmp>"));
        // The header carries the sandbox note as well as the location.
        assertTrue(((TextView) open.findViewById(R.id.tvHeader)).getText().toString().contains(note));
        open.dismiss();
        Dialog save = menu(R.id.file_save);
        assertFalse(items(save).contains("<..>"));
        assertFalse(items(save).contains("<Archives>"));
        // Under the sandbox, the save controls stay hidden at the root and show only inside a
        // subfolder.
        assertEquals(View.GONE, save.findViewById(R.id.ll_save).getVisibility());
        pick(save, "<Tmp>");
        assertEquals(View.VISIBLE, save.findViewById(R.id.ll_save).getVisibility());
        save.dismiss();
        // Lets the dismissal finish before the preference changes.
        idle();

        sandbox(false);
        open = menu(R.id.file_open);
        assertTrue(items(open).contains("<..>"));
        assertTrue(items(open).contains("<Archives>"));
        // With the sandbox off, the header is just the root path.
        assertEquals(root, ((TextView) open.findViewById(R.id.tvHeader)).getText().toString());
        pick(open, "<..>");
        // Going up leaves the ScriptIt folder, which now appears as an entry of its parent.
        assertEquals(new File(root).getParent(), ((TextView) open.findViewById(R.id.tvHeader)).getText().toString());
        assertTrue(items(open).contains("<ScriptIt>"));
        open.dismiss();
        save = menu(R.id.file_save);
        assertTrue(items(save).containsAll(Arrays.asList("<..>", "<Archives>")));
        // Without the sandbox, saving straight into the root is allowed.
        assertEquals(View.VISIBLE, save.findViewById(R.id.ll_save).getVisibility());
    }

    // ---- File > Save, Close ------------------------------------------------------------------

    @Test
    public void saveWritesIntoAFolderMadeWithCreateFolderAndRenamesTheTab() throws Exception {
        start();
        // Editing the text marks the tab as modified, which shows as the "*" prefix.
        tab(0).getLinedEdit().setText("var s = 1;");
        assertEquals("*untitled.js", title(0));

        Dialog save = menu(R.id.file_save);
        // bt_ok2 in the save dialog opens a create-folder dialog on top of it.
        click(save, R.id.bt_ok2);
        Dialog create = ShadowDialog.getLatestDialog();
        type(create, "SvA");
        click(create, R.id.bt_ok);
        assertTrue(file("SvA").isDirectory());
        // The save dialog lists the new folder, and entering it brings up the file name field.
        pick(save, "<SvA>");
        // The name field is filled in with the tab's current file name.
        assertEquals("untitled.js", ((EditText) save.findViewById(R.id.et_input)).getText().toString());

        // A write that fails (a folder holds the name) tells so, and the tab stays unsaved.
        assertTrue(file("SvA/dir.js").mkdir());
        type(save, "dir.js");
        String toast = toastAfter(() -> click(save, R.id.bt_ok));
        assertTrue(toast, toast.startsWith("dir.js could not be saved: "));
        assertEquals("*untitled.js", title(0));
        // MODIFIED stays 1 in the tab's cached row after the failed write.
        assertEquals(1L, (long) App.TabCache.get(tab(0).getRowID()).getAsLong("MODIFIED"));

        // A fresh save dialog starts again at the root, so the folder is picked once more.
        Dialog again = menu(R.id.file_save);
        pick(again, "<SvA>");
        type(again, "s.js");
        click(again, R.id.bt_ok);

        assertEquals("var s = 1;", read(file("SvA/s.js")));
        assertEquals("s.js", title(0));
        ContentValues row = App.TabCache.get(tab(0).getRowID());
        assertEquals(file("SvA").getPath(), row.getAsString("PATH"));
        // A successful save stores the folder as PATH and resets MODIFIED to 0.
        assertEquals(0L, (long) row.getAsLong("MODIFIED"));
    }

    @Test
    public void closeOfAModifiedTabOffersSaveCloseOrCancelAndTheLastTabMakesWayForANewOne() throws Exception {
        // The folder is made before start(), so the save dialog lists it.
        file("ClA").mkdirs();
        start();
        tab(0).getLinedEdit().setText("x");
        menu(R.id.file_close);
        button(AlertDialog.BUTTON_NEUTRAL);    // Cancel
        assertEquals("*untitled.js", title(0));
        assertEquals("x", text(0));

        menu(R.id.file_close);
        // Closing the only tab leaves one fresh, empty untitled tab in its place.
        button(AlertDialog.BUTTON_NEGATIVE);   // Close File
        assertEquals(1, tabs());
        assertEquals("untitled.js", title(0));
        assertEquals("", text(0));

        // onNew adds a second tab, so closing it can really remove a tab.
        editor.onNew();
        idle();
        tab(1).getLinedEdit().setText("var c;");
        menu(R.id.file_close);
        button(AlertDialog.BUTTON_POSITIVE);   // Save File, then cancel the save: the tab stays
        // Cancelling the save dialog abandons the close as well.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(2, tabs());
        menu(R.id.file_close);
        button(AlertDialog.BUTTON_POSITIVE);
        Dialog save = ShadowDialog.getLatestDialog();
        pick(save, "<ClA>");
        type(save, "c.js");
        // After the write succeeds, the tab closes, leaving only the first one.
        click(save, R.id.bt_ok);
        assertEquals("var c;", read(file("ClA/c.js")));
        assertEquals(1, tabs());
        assertEquals("untitled.js", title(0));
        // The closed tab's cached row is gone too; only the remaining tab's row is left.
        assertEquals(1, App.TabCache.getAll().size());
    }

    // ---- File > Revert, reload prompt --------------------------------------------------------

    @Test
    public void revertReloadsAnUnmodifiedTabAtOnceAndAsksFirstWhenModified() throws Exception {
        // The cached row makes the editor reopen r.js as tab 0 at start.
        File f = cached("RvA/r.js", "v1");
        start();
        assertEquals("v1", text(0));

        // The tab is unmodified, so Revert reloads straight from disk without a dialog; the dialog
        // menu() returns is ignored here.
        write("RvA/r.js", "v2");
        menu(R.id.file_revert);
        assertEquals("v2", text(0));
        assertEquals("r.js", title(0));

        // append marks the tab modified, so Revert now asks first.
        tab(0).getLinedEdit().append(" edited");
        write("RvA/r.js", "v3");
        AlertDialog ask = (AlertDialog) menu(R.id.file_revert);
        assertTrue(ask.isShowing());
        button(AlertDialog.BUTTON_NEUTRAL);    // Cancel
        assertEquals("v2 edited", text(0));
        menu(R.id.file_revert);
        button(AlertDialog.BUTTON_POSITIVE);   // Revert File
        assertEquals("v3", text(0));
        assertEquals("r.js", title(0));
        ContentValues row = App.TabCache.get(tab(0).getRowID());
        assertEquals(0L, (long) row.getAsLong("MODIFIED"));
        // Reverting also stores the file's current time, so it no longer counts as changed on
        // disk.
        assertEquals(f.lastModified(), (long) row.getAsLong("LAST_MODIFIED"));
    }

    @Test
    public void aFileChangedOnDiskBringsUpTheReloadPrompt() throws Exception {
        File f = cached("RlA/r.js", "v1");
        start();
        // The dialog shown at start is taken as the baseline; a later prompt would replace it as
        // the latest dialog.
        Dialog greeting = ShadowDialog.getLatestDialog();
        // Pausing and resuming makes the editor compare its files' times again.
        controller.pause().resume();
        idle();
        assertEquals(greeting, ShadowDialog.getLatestDialog());   // unchanged file: no prompt

        write("RlA/r.js", "v2");
        // Moves the time 10 s ahead. A write within the file system's timestamp resolution could
        // leave lastModified equal to the cached time, and then no prompt would appear.
        f.setLastModified(f.lastModified() + 10000);
        controller.pause().resume();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("\"r.js\" has changed.\nDo you want to reload it ?", shadowOf(prompt).getMessage().toString());
        button(AlertDialog.BUTTON_POSITIVE);   // Reload File
        assertEquals("v2", text(0));
        // Reloading stores the new file time in the tab's row.
        assertEquals(f.lastModified(), (long) App.TabCache.get(tab(0).getRowID()).getAsLong("LAST_MODIFIED"));

        write("RlA/r.js", "v3");
        f.setLastModified(f.lastModified() + 10000);
        controller.pause().resume();
        idle();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        button(AlertDialog.BUTTON_NEUTRAL);    // Ignore
        // Ignore leaves the tab's text as it was.
        assertEquals("v2", text(0));
        controller.pause().resume();
        idle();
        assertEquals(prompt, ShadowDialog.getLatestDialog());     // ignored time is kept: no prompt
    }

    // ---- File > New: projects ----------------------------------------------------------------

    @Test
    public void newProjectMakesAFolderUnderTheScriptItFolder() {
        start();
        // Child 0 of the first group is New Project; its dialog asks for a folder name.
        Dialog create = newProject(0);
        assertEquals(editor.getString(R.string.title_create_project_folder), shadowOf((AlertDialog) create).getTitle().toString());
        type(create, "NpA");
        click(create, R.id.bt_ok);
        assertTrue(file("NpA").isDirectory());
    }

    @Test
    public void copyProjectCopiesAProjectFolderIntoANewOne() throws Exception {
        write("CpA/a.js", "var a;");
        write("CpA/lib/b.js", "var b;");
        start();
        Dialog copy = newProject(1);
        assertTrue(items(copy).contains("<CpA>"));
        // These set-up folders are never offered as sources to copy.
        for (String reserved : new String[] {"Archives", "Modules", "Resources", "Samples", "Tmp"}) {
            assertFalse(items(copy).contains("<" + reserved + ">"));
        }
        pick(copy, "<CpA>");
        type(copy, "CpB");
        // The copy takes the whole tree, nested lib folder included.
        assertEquals("Created \"CpB\" from existing project \"CpA\".", toastAfter(() -> click(copy, R.id.bt_ok)));
        assertEquals("var a;", read(file("CpB/a.js")));
        assertEquals("var b;", read(file("CpB/lib/b.js")));

        // A name that a plain file already holds: the copy fails, and the toast says so.
        write("CpFile", "taken");
        Dialog again = newProject(1);
        pick(again, "<CpA>");
        type(again, "CpFile");
        String toast = toastAfter(() -> click(again, R.id.bt_ok));
        assertTrue(toast, toast.startsWith("Copy failed: "));
        // The file that held the name is left unchanged.
        assertEquals("taken", read(file("CpFile")));
    }
}
