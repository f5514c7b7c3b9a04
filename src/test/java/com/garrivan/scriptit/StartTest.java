/*
 * Robolectric tests of startup, the double-back exit, tab persistence and the Cache content
 * provider, along with helpers that RunTest and Start reuse. launch builds Ide, advances the main
 * looper past its half-second delay, and returns the Intent it started. start builds Editor from
 * that Intent, and idle and poll pump the main looper. The tests share state through default
 * preferences, the Cache tab table and the ScriptIt folder, and a test can see tabs that an
 * earlier Editor in the same test stored.
 */
package com.garrivan.scriptit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.fragment.LinedEditor;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher's part: Ide, then the Intent it starts after half a second. */
    static Intent launch() {
        Ide ide = Robolectric.buildActivity(Ide.class).setup().get();
        // Nothing starts at once, because the hand-over waits on the paused main looper.
        assertEquals(null, shadowOf(ide).peekNextStartedActivity());
        // idleFor moves the looper clock ahead by 500 ms, which runs the delayed start and
        // finishes Ide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ide.isFinishing());
        return shadowOf(ide).getNextStartedActivity();
    }

    static ActivityController<Editor> start(Intent intent) {
        ActivityController<Editor> editor = Robolectric.buildActivity(Editor.class, intent).setup();
        // Idling runs work that Editor posted while it was being set up, before callers inspect
        // its tabs.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work the app runs on its own threads. */
    public static void poll(BooleanSupplier done) {
        // The deadline is 20 seconds of wall time. done is checked before every wait, so the call
        // returns at once if it already holds. Each pass runs the posted main-looper work and then
        // sleeps 20 ms so the app's own threads can move on.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            SystemClock.sleep(20);
        }
    }

    /** Writes a file under the ScriptIt folder. */
    public static File write(String name, String text) throws Exception {
        File file = new File(FileUtils.getRootDirectory(), name);
        // Creating the parent directories lets the first write make the root folder. Files.write
        // replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The errors that the last script run stored. */
    public static String errors() {
        // Returns null if nothing was ever stored. RunTest expects "" after a clean run.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("script_errors", null);
    }

    static LinedEditor tab(Editor editor, int index) {
        // Each tab's tag is the tag of its LinedEditor fragment, so the fragment manager finds it
        // by the tag's string.
        Object tag = editor.getActionBar().getTabAt(index).getTag();
        return (LinedEditor) editor.getFragmentManager().findFragmentByTag(tag.toString());
    }

    @Test
    public void launcherHandsOverToEditorShowingOneUntitledTabAndTheMenu() {
        Intent next = launch();
        assertEquals(Editor.class.getName(), next.getComponent().getClassName());

        Editor editor = start(next).get();
        ActionBar bar = editor.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(1, bar.getTabCount());
        assertEquals("untitled.js", bar.getTabAt(0).getText().toString());
        assertEquals("", tab(editor, 0).getLinedEdit().getText().toString());

        // Editor's onCreateOptionsMenu fills the framework's menu with R.menu.action_bar_menu.
        Menu menu = new PopupMenu(editor, editor.getWindow().getDecorView()).getMenu();
        assertTrue(editor.onCreateOptionsMenu(menu));
        int[] handled = {R.id.menu_run, R.id.file_new, R.id.file_open, R.id.file_save, R.id.file_revert,
            R.id.file_shortcut, R.id.file_run, R.id.file_close, R.id.archive_backup, R.id.archive_restore,
            R.id.edit_undo, R.id.edit_redo, R.id.edit_cut, R.id.edit_copy, R.id.edit_paste,
            R.id.edit_select_line, R.id.edit_select_all, R.id.edit_select_block, R.id.edit_toggle_comment,
            R.id.edit_delete_line, R.id.edit_indent, R.id.edit_undent, R.id.edit_search, R.id.edit_snippets,
            R.id.edit_layout, R.id.edit_format, R.id.navigate_bof, R.id.navigate_eof, R.id.navigate_bol,
            R.id.navigate_eol, R.id.navigate_line, R.id.navigate_previous_function,
            R.id.navigate_next_function, R.id.navigate_function, R.id.navigate_brace, R.id.navigate_error,
            R.id.more_console, R.id.more_log, R.id.more_changes, R.id.more_tips, R.id.more_settings,
            R.id.more_help};
        for (int id : handled) {
            // The message is the resource entry name, so a failure names the missing item.
            assertNotNull(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                    menu.findItem(id));
        }
    }

    @Test
    public void secondStartFindsTheSameTabsInTheCacheTable() {
        ActivityController<Editor> first = start(launch());
        // onNew adds a second tab and selects it, which is why the restart expects index 1 to be
        // selected.
        first.get().onNew();
        shadowOf(Looper.getMainLooper()).idle();
        tab(first.get(), 1).getLinedEdit().setText("var kept = 1;");
        // Taking the first Editor down to destroy lets it store its tabs. The second start then
        // restores both, with the edited tab marked by a leading "*".
        first.pause().stop().destroy();

        Editor second = start(launch()).get();
        ActionBar bar = second.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("untitled.js", bar.getTabAt(0).getText().toString());
        assertEquals("*untitled.js", bar.getTabAt(1).getText().toString());
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertEquals("var kept = 1;", tab(second, 1).getLinedEdit().getText().toString());
    }

    @Test
    public void firstBackWarnsAndASecondWithinTwoSecondsExits() {
        Editor editor = start(launch()).get();
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.double_back), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // 1900 ms is still inside the two-second window, so the second back press exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsOnlyWarnsAgain() {
        Editor editor = start(launch()).get();
        editor.onBackPressed();
        // 2001 ms is just past the window, so the second press counts as a new first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
    }

    @Test
    public void cacheProviderAnswersThroughTheContentResolver() {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Cache.Tab.FILENAME, "a.js");
        Uri row = resolver.insert(Cache.Tab.CONTENT_URI, values);
        // The URI of a single row reports the item type.
        assertEquals(Cache.Tab.CONTENT_ITEM_TYPE, resolver.getType(row));

        values.put(Cache.Tab.DATA, "print(1);");
        assertEquals(1, resolver.update(row, values, null, null));
        try (Cursor c = resolver.query(row, new String[] {Cache.Tab.FILENAME, Cache.Tab.DATA, Cache.Tab.PATH},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.js", c.getString(0));
            assertEquals("print(1);", c.getString(1));
            // PATH was never set, yet it reads back as an empty string, not null.
            assertEquals("", c.getString(2));
        }

        assertEquals(1, resolver.delete(row, null, null));
        // A count of 0 depends on the table starting empty in each test.
        try (Cursor c = resolver.query(Cache.Tab.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void cacheProviderRejectsAnUnknownUri() {
        // Any path other than the tab table is refused with IllegalArgumentException.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://" + Cache.AUTHORITY + "/other"), null, null, null, null);
    }
}
