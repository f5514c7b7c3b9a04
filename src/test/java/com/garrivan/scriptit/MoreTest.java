/*
 * Covers More > Tips, Changes, Help and Settings, and the folder tree the start builds under the
 * ScriptIt root. Expected texts come straight from the app's assets: HTML is passed through
 * Html.fromHtml before comparing, and copied files are compared byte for byte. Each test launches
 * the editor through StartTest and steers dialogs, the Help activity's WebView shadow, and the
 * Preferences activity's list through the static helpers. Preference changes made outside the app
 * are followed by App.Preference.Sequence.update(). TIPS gives the order in which tips are shown,
 * and the stored tip number is an index into it.
 */
package com.garrivan.scriptit;

import static com.garrivan.scriptit.StartTest.idle;
import static com.garrivan.scriptit.StartTest.poll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.Html;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.dialog.Help;
import com.garrivan.scriptit.dialog.Preferences;
import com.garrivan.scriptit.lang.JsEval;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** More > Tips, Changes, Help and Settings, and the ScriptIt folder that the start sets up. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Tip pages in display order; each name is an asset under tips/ with ".htm" added.
     */
    static final String[] TIPS = {"first_tip", "filesystem", "use_a_template", "make_a_directory", "console",
        "undo_redo", "use_snippet", "layout", "backup", "restore", "format", "log", "shortcut", "get_help", "blog"};
    /**
     * Base URL of the help pages inside the app's assets.
     */
    static final String HELP = "file:///android_asset/help/";
    static final File ROOT = new File(FileUtils.getRootDirectory());

    static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // Reads the whole asset, so small text and image assets are fine to load this way.
            return in.readAllBytes();
        }
    }

    /** The asset as the dialogs show it. */
    static String html(String name) throws Exception {
        // Rendering the HTML and dropping the markup gives the plain text a dialog's TextView
        // shows.
        return Html.fromHtml(new String(asset(name), StandardCharsets.UTF_8)).toString();
    }

    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvItem)).getText().toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void assertCopied(String assets, String folder) throws Exception {
        String[] names = RuntimeEnvironment.getApplication().getAssets().list(assets);
        // An empty asset folder would make the loop below pass with nothing checked, so the list
        // must not be empty.
        assertTrue(assets, names.length > 0);
        for (String name : names) {
            // Each file must match its asset byte for byte; a missing copy fails when it is read.
            assertArrayEquals(name, asset(assets + "/" + name), Files.readAllBytes(new File(ROOT, folder + "/" + name).toPath()));
        }
    }

    static void assertRootSetUp() throws Exception {
        assertCopied("samples", "Samples");
        assertCopied("modules", "Modules");
        assertCopied("resources", "Resources");
        // Archives is only checked to exist, since no assets are copied into it.
        assertTrue(new File(ROOT, "Archives").isDirectory());
    }

    /** A tap on the preference's row in the settings list. */
    static void tap(Preferences settings, Preference pref) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by identity, so it must be the same Preference instance the
            // screen lists.
            if (list.getAdapter().getItem(i) == pref) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        // A preference not listed on the screen fails here instead of doing nothing.
        throw new AssertionError(pref.getTitle() + " is not listed");
    }

    static Preference titled(Preferences settings, String title) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // getTitle() returns a CharSequence, hence contentEquals; the first matching row wins.
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                return (Preference) item;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    /** Types the value into the preference's dialog and presses OK. */
    static void type(Preferences settings, EditTextPreference pref, String value) {
        // Tapping the row opens the preference's edit dialog, which must be open before its
        // EditText and button are used.
        tap(settings, pref);
        pref.getEditText().setText(value);
        ((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The summary names the number as a word of its own. */
    static boolean tells(CharSequence summary, String number) {
        // The word boundaries make "6" match "size 6" but not "16" or "60".
        return Pattern.compile("\\b" + number + "\\b").matcher(summary).find();
    }

    static IntentForResult openSettings(Editor editor) {
        shadowOf(editor).clickMenuItem(R.id.more_settings);
        // Settings start for a result, and the request code must be 1.
        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        return started;
    }

    static Preferences settings(Intent intent) {
        // The activity is built from the intent the editor sent, as the system would do.
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void tipsShowAtStartWrapBothWaysAndReopenAtTheNextTip() throws Exception {
        ActivityController<Editor> first = StartTest.start(StartTest.launch());
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        // The first launch opens on the first tip.
        assertEquals(html("tips/first_tip.htm"), text(tips));

        tips.findViewById(R.id.bt_previous).performClick();
        // Previous from the first tip wraps around to the last one, blog.
        assertEquals(html("tips/blog.htm"), text(tips));
        // The loop makes TIPS.length + 3 = 18 clicks. The first wraps from blog back to TIPS[0],
        // and the last, i = 17, shows TIPS[17 % 15] = TIPS[2], use_a_template.
        for (int i = 0; i <= TIPS.length + 2; i++) {
            tips.findViewById(R.id.bt_next).performClick();
            assertEquals(html("tips/" + TIPS[i % TIPS.length] + ".htm"), text(tips));
        }
        tips.dismiss();
        idle();
        // Closing the dialog stores "3", the index of the tip after use_a_template.
        assertEquals("3", prefs().getString(App.Preference.TipNumber.KEY, null));

        shadowOf(first.get()).clickMenuItem(R.id.more_tips);
        // Opening Tips from the menu resumes at the stored index, TIPS[3].
        assertEquals(html("tips/make_a_directory.htm"), text(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        first.pause().stop().destroy();

        prefs().edit().putBoolean(App.Preference.TipsOnStartup.KEY, false).commit();
        App.Preference.Sequence.update();
        Dialog before = ShadowDialog.getLatestDialog();
        StartTest.start(StartTest.launch());
        // With tips turned off, a new start shows no dialog, so the latest one is still the same
        // object.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void changesShowOnceAfterAnUpdateThenTipsAndFromTheMenu() throws Exception {
        // A stored WhatsNew of "0" makes the next start show the change log.
        prefs().edit().putString(App.Preference.WhatsNew.KEY, "0").commit();
        App.Preference.Sequence.update();
        ActivityController<Editor> first = StartTest.start(StartTest.launch());
        AlertDialog changes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(html("change_log.htm"), text(changes));
        // The stored value moves to "1" as soon as the change log shows, so the next start skips
        // it.
        assertEquals("1", prefs().getString(App.Preference.WhatsNew.KEY, null));
        changes.dismiss();
        idle();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(changes, tips);
        // The tips follow once the change log is closed.
        assertEquals(html("tips/first_tip.htm"), text(tips));
        tips.dismiss();
        first.pause().stop().destroy();

        Editor editor = StartTest.start(StartTest.launch()).get();
        // The second start shows TIPS[1], since the first start stored the index after first_tip.
        assertEquals(html("tips/filesystem.htm"), text(ShadowDialog.getLatestDialog()));
        shadowOf(editor).clickMenuItem(R.id.more_changes);
        assertEquals(html("change_log.htm"), text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void helpFollowsItsLinksWalksHomeBackForwardAndReopensTheLastPage() throws Exception {
        Editor editor = StartTest.start(StartTest.launch()).get();
        shadowOf(editor).clickMenuItem(R.id.more_help);
        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // Help is started for a result with request code 3.
        assertEquals(3, started.requestCode);
        ActivityController<Help> controller = Robolectric.buildActivity(Help.class, started.intent).setup();
        Help help = controller.get();
        WebView web = help.findViewById(R.id.wv_body);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(HELP + "help.htm", web.getUrl());
        // The shadow keeps no history of its own: each page loaded is pushed as a WebView does.
        shadow.pushEntryToHistory(web.getUrl());

        // Every page that help.htm links is there and links back; a tap on a link opens it here.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(asset("help/help.htm"), StandardCharsets.UTF_8));
        List<String> pages = new ArrayList<>();
        while (link.find()) {
            pages.add(link.group(1));
            assertTrue(new String(asset("help/" + link.group(1)), StandardCharsets.UTF_8).contains("href=\"help.htm\""));
        }
        // At least four linked pages are required, so an almost empty help page cannot pass.
        assertTrue(pages.size() >= 4);
        String page = HELP + pages.get(0);
        // true means the client loaded the link itself, so the same WebView now shows that page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, page));
        assertEquals(page, web.getUrl());
        shadow.pushEntryToHistory(page);

        shadowOf(help).clickMenuItem(R.id.help_backward);
        assertEquals(HELP + "help.htm", web.getUrl());
        shadowOf(help).clickMenuItem(R.id.help_forward);
        assertEquals(page, web.getUrl());
        shadowOf(help).clickMenuItem(R.id.help_home);
        // Home loads help.htm, which is read from the shadow's last loaded URL and then pushed
        // onto the history by hand.
        assertEquals(HELP + "help.htm", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadowOf(help).clickMenuItem(R.id.help_backward);
        // Back from home returns to the linked page pushed before it.
        assertEquals(page, web.getUrl());

        controller.pause().stop().destroy();
        // Destroying Help stores the page it was showing.
        assertEquals(page, prefs().getString(App.Preference.LastVisitedUrl.KEY, null));
        Help again = Robolectric.buildActivity(Help.class, started.intent).setup().get();
        // A new Help opened with the same intent loads the stored page rather than help.htm.
        assertEquals(page, shadowOf((WebView) again.findViewById(R.id.wv_body)).getLastLoadedUrl());
    }

    @Test
    public void startFillsTheScriptItFolderWhoseSampleRunsItsModule() throws Exception {
        // Deleting the whole root makes the start build every folder again.
        FileUtils.deleteDirectory(ROOT);
        StartTest.start(StartTest.launch());
        poll(() -> new File(ROOT, "Tmp").isDirectory());
        assertRootSetUp();
        // dot.png is a binary resource, so the byte comparison covers more than text.
        assertTrue(new File(ROOT, "Resources/dot.png").isFile());

        // Clears the console, so only the sample's output is compared.
        App.Console.set("");
        Intent run = new Intent().putExtra("Url", "file://" + ROOT + "/Samples/hello.js");
        Robolectric.buildActivity(JsEval.class, run).setup();
        // An empty script_errors preference means the run recorded no errors.
        assertEquals("", prefs().getString("script_errors", null));
        assertEquals("Hello, world!\n", App.Console.get());
    }

    @Test
    public void settingsStoreEachValueWithinBoundsAndReachTheOpenTab() throws Exception {
        Editor editor = StartTest.start(StartTest.launch()).get();
        IntentForResult started = openSettings(editor);
        Preferences settings = settings(started.intent);
        SharedPreferences prefs = prefs();

        String[] switches = {"si_dark_theme", "si_tips_on_startup", "si_transparent_dialogs", "si_filesystem_sandbox",
            "si_highlight_line", "si_toast_errors", "si_notification_errors", "si_show_console_on_change"};
        for (String key : switches) {
            SwitchPreference pref = (SwitchPreference) settings.findPreference(key);
            // The fallback is the opposite of the switch's state, so a key that was never stored
            // fails the check that follows.
            boolean was = prefs.getBoolean(key, !pref.isChecked());
            assertEquals(key, was, pref.isChecked());
            CharSequence summary = pref.getSummary();
            tap(settings, pref);
            assertEquals(key, !was, prefs.getBoolean(key, was));
            // Each toggle must change the summary as well as the stored value.
            assertNotEquals(key, summary, pref.getSummary());
        }

        // key, below, lowest, highest, above ("" for none)
        String[][] numbers = {{"si_font_size", "5", "6", "40", "41"}, {"si_indent_size", "1", "2", "12", "13"},
            {"si_undo_level", "", "0", "250", "251"}, {"si_max_errors", "", "0", "200", "201"}};
        for (String[] n : numbers) {
            EditTextPreference pref = (EditTextPreference) settings.findPreference(n[0]);
            String stored = prefs.getString(n[0], null);
            CharSequence summary = pref.getSummary();
            // Refused values leave both the stored string and the summary as they were.
            // 12345678901 is larger than the largest int, 2147483647.
            for (String refused : new String[] {n[1], n[4], "", "12345678901"}) {
                type(settings, pref, refused);
                assertEquals(n[0] + " " + refused, stored, prefs.getString(n[0], null));
                assertEquals(summary, pref.getSummary());
            }
            // Highest first, then lowest, so each setting ends on its lowest value: font 6, undo
            // 0. The checks below rely on this order.
            for (String accepted : new String[] {n[3], n[2]}) {
                type(settings, pref, accepted);
                assertEquals(accepted, prefs.getString(n[0], null));
                assertTrue(tells(pref.getSummary(), accepted));
            }
        }

        // Back in the editor: the tab takes the font and undo level; the theme change closes it.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Font size 6 is in sp, turned into pixels the same way the view measures it.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, editor.getResources().getDisplayMetrics());
        assertEquals(size, StartTest.tab(editor, 0).getLinedEdit().getTextSize(), 0.01f);
        StartTest.tab(editor, 0).getLinedEdit().append("var a;");
        shadowOf(editor).clickMenuItem(R.id.edit_undo);
        // With undo level 0, undo leaves the appended text in place.
        assertEquals("undo level 0 keeps nothing to undo", "var a;", StartTest.tab(editor, 0).getLinedEdit().getText().toString());
        // Flipping the theme switch earlier brings this toast, and the editor finishes itself.
        assertEquals("ScriptIt requires a restart for the light theme to take effect.", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        // Opened again, every summary tells the stored value as the last visit left it.
        Preferences reopened = settings(new Intent(editor, Preferences.class));
        for (String key : switches) {
            // Each switch summary matches the last one the first settings screen showed.
            assertEquals(settings.findPreference(key).getSummary(), reopened.findPreference(key).getSummary());
        }
        for (String[] n : numbers) {
            // Every numeric summary now tells the lowest bound, the value the second loop stored
            // last.
            assertTrue(n[0], tells(reopened.findPreference(n[0]).getSummary(), n[2]));
        }
    }

    @Test
    public void settingsRestoreTheImportantFilesAndEmptyTmp() throws Exception {
        FileUtils.deleteDirectory(ROOT); // so that Tmp shows when the start's set-up is done
        Editor editor = StartTest.start(StartTest.launch()).get();
        poll(() -> new File(ROOT, "Tmp").isDirectory());
        File sample = new File(ROOT, "Samples/hello.js");
        // The sample is changed, a module and a resource are deleted, an extra file is added, and
        // Tmp gets a subfolder and a file.
        Files.write(sample.toPath(), "changed".getBytes());
        new File(ROOT, "Modules/greeting.js").delete();
        new File(ROOT, "Resources/dot.png").delete();
        File extra = new File(ROOT, "Resources/extra.txt");
        Files.write(extra.toPath(), "x".getBytes());
        new File(ROOT, "Tmp/sub").mkdirs();
        Files.write(new File(ROOT, "Tmp/sub/a.txt").toPath(), "a".getBytes());
        Files.write(new File(ROOT, "Tmp/b.txt").toPath(), "b".getBytes());

        Preferences settings = settings(openSettings(editor).intent);
        tap(settings, titled(settings, "Restore Important Files"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Restoring shows a progress dialog that stays up until the copy finishes, so the check
        // waits for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        poll(() -> !progress.isShowing());
        assertRootSetUp();
        // The restore also removes files the assets don't have, so Resources ends up holding only
        // the asset files.
        assertFalse(extra.exists());

        tap(settings, titled(settings, "Empty Tmp Directory"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        poll(() -> "Deleted all files from Tmp directory.".equals(ShadowToast.getTextOfLatestToast()));
        // Emptying Tmp removes its subfolders too, not just its top-level files.
        assertArrayEquals(new String[0], new File(ROOT, "Tmp").list());
        // Emptying Tmp leaves the other folders alone.
        assertTrue(sample.isFile());
    }
}
