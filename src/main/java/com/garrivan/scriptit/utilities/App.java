/*
 * Holds process-wide static state for the app: the application object, the current activity
 * context, a restart flag, a console string, a tab cache, and nested classes that each cache one
 * value from the default SharedPreferences. Each cached preference class reads its key in
 * refresh() and returns that copy from get(), so a value changed elsewhere is not seen until
 * refresh runs again. Sequence.reset() and Sequence.update() refresh the cached preferences as a
 * group. setApplication must run before any refresh, set or TabCache call, because each of those
 * reaches the preferences or the cache through mAppObject. All of this state is static and shared
 * by all code in the process.
 */
package com.garrivan.scriptit.utilities;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrivan.scriptit.ScriptIt;
import com.garrivan.scriptit.db.Cache;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class has the scope of the entire application
 * and provides global variables. You access them like
 * this:
 *
 * <pre>
 * String lastConsoleOutput = App.Console.get();
 * App.Console.set("Some value here");
 * boolean isDebug = App.Preference.DebugMode.get();
 * int undoLevel = Integer.parseInt(App.Preference.UndoLevel.get());
 * boolean darkThemeSelected = App.Preference.DarkTheme.get();
 * String lastVisitedPage = App.Preference.LastVisitedUrl.get(); (return the .htm page url)
 * App.Preference.LastVisitedUrl.set("file:///android_asset/help/about.htm");
 * App.Preference.LastVisitedUrl.set(webView.getUrl());
 * 	</pre>
 *
 * @see Preference
 *
 */
public final class App {

    /**
     * Set by setApplication; every preference refresh and set, ActiveTab and TabCache.refresh
     * dereference it, so they throw NullPointerException while it is still null.
     */
    private static ScriptIt mAppObject             = null;
    /**
     * Only a flag: the three methods below set, clear and read it, and nothing else in this class
     * acts on it.
     */
    private static boolean mRequiresRestart     = false;
    /**
     * Holds whatever context was last passed to setActivityContext; getActivityContext returns
     * null until then.
     */
    private static Context mActivityContext      = null;

    /**
     * Private so the class serves only as a holder for its static members.
     */
    private App() {
    }

    public static void setApplication(Application appObject) {
        // The cast throws ClassCastException if the application object is not a ScriptIt.
        mAppObject = (ScriptIt)appObject;
    }

    /**
     * Each call replaces the previous context; no earlier one is kept.
     */
    public static void setActivityContext(Context context) {
        mActivityContext = context;
    }

    public static Context getActivityContext() {
        return mActivityContext;
    }

    /**
     * Writes only while the cached DebugMode value is true; that value starts false and is loaded
     * only by refresh, so nothing is logged before the first refresh. type is matched ignoring
     * case, so "W" or "Warn" both go to Log.w, while any other type, such as "d", drops the
     * message silently.
     */
    public static void log(String type, String tag, String msg) {
        if (App.Preference.DebugMode.get()) {
            // With debug mode on, a null type throws NullPointerException at this comparison.
            if (type.equalsIgnoreCase("i") || type.equalsIgnoreCase("info") ) {
                Log.i(tag, msg);
            } else if (type.equalsIgnoreCase("w") || type.equalsIgnoreCase("warn")) {
                Log.w(tag, msg);
            } else if (type.equalsIgnoreCase("e") || type.equalsIgnoreCase("error")) {
                Log.e(tag, msg);
            }
        }
    }

    public static void unsetRequiresRestart() {
        mRequiresRestart = false;
    }

    public static void setRequiresRestart() {
        mRequiresRestart = true;
    }

    public static boolean requiresRestart() {
        return mRequiresRestart;
    }

    /**
     * Keeps the reference returned by Global.getInstance; get returns null until init has been
     * called.
     */
    public static class GlobalHash {
        private static Global mGlobal = null;

        public static void init() {
            mGlobal = Global.getInstance();
        }

        public static Global get() {
            return mGlobal;
        }
    }

    /**
     * One shared slot: each set overwrites the previous string, and get returns null until the
     * first set.
     */
    public static class Console {
        private static String mValue = null;

        public static String get() {
            return mValue;
        }

        public static void set(String consoleStr) {
            mValue = consoleStr;
        }
    }

    public static class Preference {

        /**
         * Counts update calls since the last reset, so a caller that saved get() can compare it
         * later to tell whether the preferences have been reloaded since.
         */
        public static class Sequence {
            private static int mValue = 0;

            public static int get() {
                return mValue;
            }

            /**
             * Sets the counter to 0 and refreshes all 24 cached preferences, LastVisitedUrl
             * included.
             */
            public static void reset() {
                mValue = 0;
                DarkTheme.refresh();
                TransparentDialogs.refresh();
                FontSize.refresh();
                IndentSize.refresh();
                HighlightLine.refresh();
                VoiceVisualCueing.refresh();
                VoiceVibrationCueing.refresh();
                VoiceFeedback.refresh();
                UndoLevel.refresh();
                ToastErrors.refresh();
                NotificationErrors.refresh();
                MaxErrors.refresh();
                ShowConsoleOnChange.refresh();
                CloseStrings.refresh();
                CloseParenAndSquare.refresh();
                CloseBraces.refresh();
                EnterAdjustsIndent.refresh();
                WhatsNew.refresh();
                DebugMode.refresh();
                LastVisitedUrl.refresh();
                WebViewHistory.refresh();
                FileSystemSandbox.refresh();
                TipsOnStartup.refresh();
                TipNumber.refresh();
            }

            /**
             * Increments the counter and refreshes the same preferences as reset except
             * LastVisitedUrl, so a URL already cached by LastVisitedUrl.set or an earlier refresh
             * is kept as it is. ActiveTab has no cache, and neither method touches TabCache.
             */
            public static void update() {
                ++mValue;
                DarkTheme.refresh();
                TransparentDialogs.refresh();
                FontSize.refresh();
                IndentSize.refresh();
                HighlightLine.refresh();
                VoiceVisualCueing.refresh();
                VoiceVibrationCueing.refresh();
                VoiceFeedback.refresh();
                UndoLevel.refresh();
                ToastErrors.refresh();
                NotificationErrors.refresh();
                MaxErrors.refresh();
                ShowConsoleOnChange.refresh();
                CloseStrings.refresh();
                CloseParenAndSquare.refresh();
                CloseBraces.refresh();
                EnterAdjustsIndent.refresh();
                WhatsNew.refresh();
                DebugMode.refresh();
                WebViewHistory.refresh();
                FileSystemSandbox.refresh();
                TipsOnStartup.refresh();
                TipNumber.refresh();
            }
        }

        public static class DarkTheme {
            public static final String KEY = "si_dark_theme";
            public static final boolean DEFAULT = true;
            private static boolean mValue;

            public static void refresh() {
                // Reads the default SharedPreferences and falls back to DEFAULT when the key is
                // absent; the boolean preferences below all follow this pattern, and each get()
                // returns false until its first refresh.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            /**
             * Returns the cached copy, so a change written to the preferences elsewhere appears
             * only after refresh.
             */
            public static boolean get() {
                return mValue;
            }
        }

        public static class TransparentDialogs {
            public static final String KEY = "si_transparent_dialogs";
            public static final boolean DEFAULT = false;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        /**
         * The value is kept as the stored string, and callers parse it, so DEFAULT reaches them as
         * "14". MINIMUM and MAXIMUM bound what Preferences accepts; the stored value is not checked.
         */
        public static class FontSize {
            public static final String KEY = "si_font_size";
            public static final int DEFAULT = 14;
            public static final int MINIMUM = 6;
            public static final int MAXIMUM = 40;
            private static String mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                // SharedPreferences.getString throws ClassCastException if the key was stored with
                // another type, such as an int written under the same key.
                mValue = prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            /**
             * Returns null before the first refresh.
             */
            public static String get() {
                return mValue;
            }
        }

        public static class IndentSize {
            public static final String KEY = "si_indent_size";
            /**
             * DEFAULT reaches callers as "4"; MINIMUM and MAXIMUM are not applied in this class,
             * and Assist.insertCode parses the value with Integer.parseInt.
             */
            public static final int DEFAULT = 4;
            public static final int MINIMUM = 2;
            public static final int MAXIMUM = 12;
            private static String mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                // Same string pattern as FontSize; a stored non-numeric string is passed through
                // unchanged to whoever parses it.
                mValue = prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            public static String get() {
                return mValue;
            }
        }

        public static class HighlightLine {
            public static final String KEY = "si_highlight_line";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class VoiceVisualCueing {
            public static final String KEY = "si_voice_visual_cueing";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class VoiceVibrationCueing {
            public static final String KEY = "si_voice_vibration_cueing";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class VoiceFeedback {
            public static final String KEY = "si_voice_feedback";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class CloseBraces {
            public static final String KEY = "si_close_braces";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class CloseParenAndSquare {
            public static final String KEY = "si_close_paren_and_square";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class CloseStrings {
            public static final String KEY = "si_close_strings";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class EnterAdjustsIndent {
            public static final String KEY = "si_enter_adjusts_indent";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        /**
         * Stored as a string that callers parse, as in the Integer.parseInt example above. The
         * bounds 0 to 250 are checked by Preferences, not here.
         */
        public static class UndoLevel {
            public static final String KEY = "si_undo_level";
            public static final int DEFAULT = 100;
            public static final int MINIMUM = 0;
            public static final int MAXIMUM = 250;
            private static String mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            public static String get() {
                return mValue;
            }
        }

        public static class ToastErrors {
            public static final String KEY = "si_toast_errors";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class NotificationErrors {
            public static final String KEY = "si_notification_errors";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        /**
         * Stored as a string that callers parse; DEFAULT reaches them as "1". The bounds are
         * checked by Preferences, not here.
         */
        public static class MaxErrors {
            public static final String KEY = "si_max_errors";
            public static final int DEFAULT = 1;
            public static final int MINIMUM = 0;
            public static final int MAXIMUM = 200;
            private static String mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            public static String get() {
                return mValue;
            }
        }

        public static class ShowConsoleOnChange {
            public static final String KEY = "si_show_console_on_change";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        /**
         * Stored and returned as a string, with DEFAULT reaching callers as "1"; unlike the
         * read-only preferences it also has a set method.
         */
        public static class WhatsNew {
            public static final String KEY = "si_whats_new";
            public static final int DEFAULT = 1;
            private static String mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            public static String get() {
                return mValue;
            }

            /**
             * Writes through with commit, which saves synchronously before returning, and then
             * updates the cache, so get reflects the new value without a refresh.
             */
            public static void set(String value) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY, value);
                editor.commit();
                mValue = value;
            }
        }

        public static class DebugMode {
            public static final String KEY = "si_debug_mode";
            public static final boolean DEFAULT =  false;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class LastVisitedUrl {
            public static final String KEY = "si_last_url";
            /**
             * Returned by refresh when nothing has been stored under KEY.
             */
            public static final String DEFAULT = "file:///android_asset/help/help.htm";
            private static String mValue;

            public static String get() {
                return mValue;
            }

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getString(KEY, DEFAULT);
            }

            /**
             * Same write-through as WhatsNew.set; since Sequence.update skips this class, the
             * value set here stays cached until reset or an explicit refresh.
             */
            public static void set(String value) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY, value);
                editor.commit();
                mValue = value;
            }
        }

        public static class WebViewHistory {
            public static final String KEY = "si_web_history";
            public static final String DEFAULT = "";
            private static String mValue;

            public static String get() {
                return mValue;
            }

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getString(KEY, DEFAULT);
            }

            /**
             * Writes the string with commit, then caches it so get returns it at once.
             */
            public static void set(String value) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY, value);
                editor.commit();
                mValue = value;
            }
        }

        public static class FileSystemSandbox {
            public static final String KEY = "si_filesystem_sandbox";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class TipsOnStartup {
            public static final String KEY = "si_tips_on_startup";
            public static final boolean DEFAULT =  true;
            private static boolean mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getBoolean(KEY, DEFAULT);
            }

            public static boolean get() {
                return mValue;
            }
        }

        public static class TipNumber {
            public static final String KEY = "si_tip_number";
            /**
             * Stored as a string; DEFAULT reaches callers as "0".
             */
            public static final int DEFAULT = 0;
            private static String mValue;

            public static void refresh() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                mValue = prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            public static String get() {
                return mValue;
            }

            /**
             * Writes the new string with commit and caches it, so get returns it without waiting
             * for a refresh.
             */
            public static void set(String value) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY, value);
                editor.commit();
                mValue = value;
            }
        }

        /**
         * Keeps no cached field: each get reads SharedPreferences directly, so it returns the
         * stored value without any refresh. Its key lacks the "si_" prefix the other keys use.
         */
        public static class ActiveTab {
            public static final String KEY = "active_tab";
            public static final int DEFAULT = 0;

            public static String get() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                return prefs.getString(KEY, String.valueOf(DEFAULT));
            }

            /**
             * Committed synchronously, so the next get sees the new value.
             */
            public static void set(String value) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppObject.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY, value);
                editor.commit();
            }
        }
    }

    /**
     * Holds the table returned by Cache.getAll, keyed by Long id; it stays null until refresh or
     * exists loads it.
     */
    public static class TabCache {

        private static Hashtable<Long, ContentValues> mTabCache;

        public static void refresh() {
            // Replaces the whole table with a fresh one from Cache.getAll.
            mTabCache = Cache.getAll(mAppObject.getApplicationContext());
        }

        /**
         * Returns the stored table object itself, or null if nothing has loaded it yet.
         */
        public static Hashtable<Long, ContentValues> getAll() {
            return mTabCache;
        }

        /**
         * Throws NullPointerException if neither refresh nor exists has loaded the table; returns
         * null for an unknown id.
         */
        public static ContentValues get(Long index) {
            return mTabCache.get(index);
        }

        /**
         * Returns the smallest id whose entry has FILENAME equal to fileName and PATH equal to
         * filePath, or -1 when no entry matches.
         */
        public static long exists(String filePath, String fileName) {
            // Loads lazily on first use only; later calls reuse the loaded table, so rows added
            // after that are seen only after refresh.
            if (mTabCache == null) {
                refresh();
            }
            Set<Long> keys = TabCache.getAll().keySet();
            Long[] ids = keys.toArray(new Long[0]);
            // Sorting fixes the search order, since Hashtable key order is unspecified: with ids
            // 7, 3 and 5 and matches at 5 and 7, the loop stops at 5.
            Arrays.sort(ids);

            long index = -1;
            for (Long i : ids) {
                // Each entry must hold FILENAME and PATH values, since equals is called on what
                // get returns; a missing one throws NullPointerException. Both comparisons are
                // exact and case-sensitive.
                if (mTabCache.get(i).get("FILENAME").equals(fileName) && mTabCache.get(i).get("PATH").equals(filePath)) {
                    index = i;
                    break;
                }
            }
            return index;
        }

    }
}
