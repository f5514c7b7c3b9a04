/*
 * Runs a tabbed script editor where every action bar tab stands for one row in the tab cache and
 * one LinedEditor fragment. The tab's tag is the row's Long key, and the fragment is found again
 * through that key's string form. Menu handlers look up the selected tab's fragment and act on its
 * LinedEdit. They write DATA, MODIFIED, CHANGESTACK, ERRORS and LAST_MODIFIED back into the row
 * through Cache.update, and they keep the tab title, which carries a leading "*" while the row is
 * marked modified, in step. onResume rebuilds the tabs from the cache and reselects the stored tab
 * index, and onPause writes that index and the selected tab's text back. Running a script starts
 * JsEval for a result, and onActivityResult reads the error text back. Formatting, backup, restore
 * and file system setup run on worker threads and post their visible results back with
 * runOnUiThread.
 */
package com.garrivan.scriptit;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.dialog.BackupDirectory;
import com.garrivan.scriptit.dialog.ChangeLog;
import com.garrivan.scriptit.dialog.ConsoleViewer;
import com.garrivan.scriptit.dialog.Download;
import com.garrivan.scriptit.dialog.ErrorList;
import com.garrivan.scriptit.dialog.FunctionList;
import com.garrivan.scriptit.dialog.GotoLine;
import com.garrivan.scriptit.dialog.Help;
import com.garrivan.scriptit.dialog.ImageToast;
import com.garrivan.scriptit.dialog.Layout;
import com.garrivan.scriptit.dialog.LogViewer;
import com.garrivan.scriptit.dialog.OpenFile;
import com.garrivan.scriptit.dialog.Preferences;
import com.garrivan.scriptit.dialog.RestoreDirectory;
import com.garrivan.scriptit.dialog.SaveFile;
import com.garrivan.scriptit.dialog.Search;
import com.garrivan.scriptit.dialog.Snippets;
import com.garrivan.scriptit.dialog.Templates;
import com.garrivan.scriptit.dialog.Tips;
import com.garrivan.scriptit.fragment.LinedEditor;
import com.garrivan.scriptit.fragment.TabHandler;
import com.garrivan.scriptit.lang.JsBeautify;
import com.garrivan.scriptit.lang.JsEval;
import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Archive;
import com.garrivan.scriptit.utilities.Assist;
import com.garrivan.scriptit.utilities.ChangeStack;
import com.garrivan.scriptit.utilities.Constants;
import com.garrivan.scriptit.utilities.EditUtils;
import com.garrivan.scriptit.utilities.FileUtils;
import com.garrivan.scriptit.utilities.Theme;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity keeps no document text of its own: the rows in App.TabCache and the fragments hold
 * it. The fields below mostly carry dialogs and flags across callbacks, because dialog results
 * arrive later in dismiss listeners or on worker threads.
 */
public class Editor extends Activity {

    /**
     * The five EXPIRE_ values are read only by hasTrialExpired, which passes them to Calendar.set.
     * Calendar counts months from zero, so EXPIRE_MONTH must be given in that form.
     */
    private static final int EXPIRE_DAY = 27;
    private static final int EXPIRE_HOUR = 12;
    private static final int EXPIRE_MINUTES = 59;
    private static final int EXPIRE_MONTH = 11;
    private static final int EXPIRE_YEAR = 2013;

    /**
     * Shown on the UI thread by formatTask and dismissed from its worker thread once the
     * beautified text is ready; the field lets the worker reach the dialog the UI thread created.
     */
    private ProgressDialog  mProgressDialog;

    /**
     * Kept as fields so the anonymous dismiss listeners can read getFileName and getPath after the
     * dialog closes. An empty file name at that point means the user chose nothing, and both
     * listeners then do nothing.
     */
    private OpenFile        mOpenDialog = null;
    private SaveFile        mSaveDialog = null;

    /**
     * The backup thread reads mBackupDialog.getPath, and restoreDirectoryTask with its worker and
     * UI runnables reads mRestoreDialog's path and file name, all after the dialog has been
     * dismissed, so these must stay set until those tasks finish.
     */
    private BackupDirectory  mBackupDialog = null;
    private RestoreDirectory mRestoreDialog = null;

    /**
     * mReloadDialog is non-null exactly while a reload prompt exists: onReload returns early when
     * it is set, and the prompt's dismiss listener clears it, so at most one reload prompt is up
     * at a time.
     */
    private Download        mDownloadDialog = null;
    private AlertDialog     mReloadDialog = null;

    /**
     * Length of the console text taken just before a script is launched; onActivityResult compares
     * it with the length afterwards to tell whether the script wrote anything.
     */
    private int             mConsoleLength;
    /**
     * Set only by the Save File button of the close prompt. onSave's dismiss listener then closes
     * the tab after a successful write, and it resets the flag on every dismissal and on a failed
     * write, so a later plain save never closes a tab.
     */
    private boolean         mIsClosePending = false;
    /**
     * Set to true by the worker thread in onSetupDirectories once FileUtils.setupFileSystem
     * returns; onResume starts the setup only while this is still false.
     */
    private boolean         mIsFileSystemSetup = false;

    /**
     * Armed by the first back press and cleared by a delayed runnable after TWO_SECONDS_IN_MS; a
     * second press while it is armed lets the activity handle back normally.
     */
    private boolean         mDoubleBackToExitPressedOnce = false;
    /**
     * Makes onGreet run at most once per activity instance, although onResume is called on every
     * return to the foreground.
     */
    private boolean         mHaveGreeted = false;
    /**
     * Written by the backup worker thread and then read by the toast runnable it posts to the UI
     * thread, so the toast shows the same name the archive was written under.
     */
    private String          mZipFileName = "";

    // -------------------------------------------------------------------------
    //  Editor::onCreate
    // -------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState) {        
        // onCreate only prepares the theme and the action bar; tabs are added later, in onResume,
        // when none exist yet.
        super.onCreate(savedInstanceState);

        Theme.prep();
        // setTheme has to run before setContentView so the layout and action bar inflate with the
        // Holo variant picked by the DarkTheme preference; Theme.prep is called first, ahead of
        // any other Theme call in this class.
        this.setTheme((App.Preference.DarkTheme.get()) ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light);
        setContentView(R.layout.action_bar_tab);

        // Set up ActionBar.
        final ActionBar actionBar = getActionBar();
        // Tab navigation mode must be set before restoreCachedTabs or onAddTab add tabs. The empty
        // title keeps the bar to the tabs and menu items.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("");

        // Black ActionBar backgrounds for the dark theme on ICS and later
        if (App.Preference.DarkTheme.get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Both the main bar and the split bar get the black drawable, so the bar looks the
            // same wherever the platform places its items.
            actionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.BLACK));
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onResume
    // -------------------------------------------------------------------------
    @Override
    protected final void onResume() {
        // Tabs are rebuilt from the cache only when the bar has none, which is the case on the
        // first resume after onCreate; later resumes reuse the tabs already present.
        super.onResume();

        if (getActionBar().getTabCount() == 0) {
            restoreCachedTabs();
        }

        // Restore previous active tab
        hideAllTabFragments();
        // Every cached fragment has just been hidden, so only the tab selected next is brought
        // back by its TabHandler.
        ActionBar actionBar = getActionBar();
        // ActiveTab holds the index as a string, matching what onPause writes. It is clamped to
        // the last tab when tabs were closed since, e.g. a stored 4 with 3 tabs gives index 2.
        // restoreCachedTabs always adds at least one tab, so the clamp cannot drop below zero.
        int selectedIndex = Integer.parseInt(App.Preference.ActiveTab.get());
        if (selectedIndex >= actionBar.getTabCount()) {
            selectedIndex = actionBar.getTabCount() - 1;
        }
        actionBar.setSelectedNavigationItem(selectedIndex);
        Tab selectedTab = getActionBar().getSelectedTab();
        // The fragment may not exist yet for a tab that has never been shown; then the stored
        // selection is not reapplied.
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        if (currentFragment != null) {
            // restoreSelection puts back the cursor and selection that onPause stored in the
            // change stack with saveSelection.
            currentFragment.getChangeStack().restoreSelection(currentFragment.getLinedEdit());
        }

        // The setup is asked to overwrite when the stored version code differs from the installed
        // one. It runs before onGreet, because onGreet's updateApi records the new version, and
        // hasApiChanged would then return false.
        if (!mIsFileSystemSetup) {
            onSetupDirectories(false, hasApiChanged());
        }

        // Shows the tips or the change log once per activity instance, after the tabs and the
        // selection have been restored.
        if (!mHaveGreeted) {
            onGreet();
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onPause
    // -------------------------------------------------------------------------
    @Override
    protected final void onPause() {
        // Only the selected tab is written back here, because only its fragment is looked up.
        super.onPause();

        ActionBar actionBar = getActionBar();
        int selectedIndex = actionBar.getSelectedNavigationIndex();
        // Stored as a string because ActiveTab is a string preference; onResume parses it back
        // with Integer.parseInt.
        App.Preference.ActiveTab.set(String.valueOf(selectedIndex));

        // Update the table
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        if (currentFragment != null) {
            // The cached row for the selected tab gets the editor's current text, so the text
            // survives the activity being stopped.
            ContentValues row = App.TabCache.get(currentFragment.getRowID());
            row.put("DATA", currentFragment.getLinedEdit().getText().toString());
            // saveSelection runs before toBase64String so the cursor and selection are part of the
            // encoded change stack that onResume restores.
            currentFragment.getChangeStack().saveSelection(currentFragment.getLinedEdit());
            row.put("CHANGESTACK", currentFragment.getChangeStack().toBase64String());
            // Persists the row through Cache so restoreCachedTabs can rebuild this tab with its
            // text and undo history after a restart.
            Cache.update(getBaseContext(), currentFragment.getRowID(), row);
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onBackPressed
    // -------------------------------------------------------------------------
    @Override
    public final void onBackPressed() {

        // The second press within the window falls through to the platform's back handling, which
        // finishes the activity.
        if  (mDoubleBackToExitPressedOnce) {
            super.onBackPressed();
        }
        else {
            // The flag is set before the toast and the delayed reset are queued. A press more than
            // TWO_SECONDS_IN_MS later finds it cleared and starts the cycle over.
            mDoubleBackToExitPressedOnce =  true;
            Toast.makeText(this, getResources().getString(R.string.double_back), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, Constants.Time.TWO_SECONDS_IN_MS);
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onCreateOptionsMenu. Inflate the options menu, adding items to
    //  the action bar, if it is present.
    // -------------------------------------------------------------------------
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {                
        // Returning true makes the inflated menu visible; items are routed in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    // -------------------------------------------------------------------------
    //  Editor::onKeyShortcut
    // -------------------------------------------------------------------------
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Delegates to the platform unchanged, so keyboard shortcuts resolve through the inflated
        // menu and reach onOptionsItemSelected.
        return super.onKeyShortcut(keyCode, event);
    }

    // -------------------------------------------------------------------------
    //  Editor::onOptionsItemSelected
    // -------------------------------------------------------------------------
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {

        // Each menu id maps to exactly one handler. file_run and menu_run both run the script, and
        // ids not listed fall to default and do nothing.
        switch  (menuItem.getItemId()) {
            case R.id.file_new:
                onAppTemplates();
                break;

            case R.id.file_open:
                onOpen();
                break;

            case R.id.file_save:
                onSave();
                break;

            case R.id.file_revert:
                onRevert();
                break;

            case R.id.file_shortcut:
                onCreateShortcut();
                break;

            case R.id.file_run:
            case R.id.menu_run:
                onRunScript();
                break;

            case R.id.file_close:
                onClose();
                break;

            case R.id.archive_backup:
                onBackupDirectory();
                break;
            
            case R.id.archive_restore:
                onRestoreDirectory();
                break;

            case R.id.edit_undo:
                onUndo();
                break;

            case R.id.edit_redo:
                onRedo();
                break;

            case R.id.edit_cut:
                onCut();
                break;

            case R.id.edit_copy:
                onCopy();
                break;

            case R.id.edit_paste:
                onPaste();
                break;

            case R.id.edit_select_line:
                onSelectLine();
                break;

            case R.id.edit_select_all:
                onSelectAll();
                break;

            case R.id.edit_select_block:
                onSelectBlock();
                break;

            case R.id.edit_toggle_comment:
                onToggleComment();
                break;

            case R.id.edit_delete_line:
                onDeleteLine();
                break;

            case R.id.edit_indent:
                onIndent();
                break;

            case R.id.edit_undent:
                onUndent();
                break;

            case R.id.edit_search:
                onFind();
                break;

            case R.id.edit_snippets:
                onSnippets();
                break;

            case R.id.edit_layout:
                onLayouts();
                break;

            case R.id.edit_format:
                onFormat();
                break;

            case R.id.navigate_bof:
                onBof();
                break;

            case R.id.navigate_eof:
                onEof();
                break;

            case R.id.navigate_bol:
                onBol();
                break;

            case R.id.navigate_eol:
                onEol();
                break;

            case R.id.navigate_line:
                onGotoLine();
                break;

            case R.id.navigate_previous_function:
                onPreviousFunction();
                break;

            case R.id.navigate_next_function:
                onNextFunction();
                break;

            case R.id.navigate_function:
                onFunctionList();
                break;

            case R.id.navigate_brace:
                onMatchBrace();
                break;

            case R.id.navigate_error:
                onGotoError();
                break;

            case R.id.more_console:
                onConsole();
                break;

            case R.id.more_log:
                onLog();
                break;

            case R.id.more_changes:
                onChangeLog();
                break;

            case R.id.more_tips:
                onTips();
                break;

            case R.id.more_settings:
                onPreferences();
                break;

            case R.id.more_help:
                onHelp();
                break;

            default:
                break;
        }

        // Returns true for every item, listed or not, so the event is reported as handled and not
        // passed further.
        return(true);        
    }

    // -------------------------------------------------------------------------
    //  Editor::onActivityResult. A return from the Preferences or script activity.
    // -------------------------------------------------------------------------
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {        

        // The super call comes first, and the tab guard below covers a return with no selected tab
        // or an untagged tab, when there is nothing to update.
        super.onActivityResult(requestCode, resultCode, data);

        Tab selectedTab = getActionBar().getSelectedTab();
        if (selectedTab == null || selectedTab.getTag() == null) {
            return;
        }
        // The fragment of the tab that is selected now is used. The PREFERENCES and SCRIPT_END
        // branches both need it.
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        // Request codes match the callers: PREFERENCES from onPreferences, SCRIPT_END from
        // onRunScript, HELP from onHelp, which gets no handling here.
        if (requestCode == Constants.RequestCode.PREFERENCES) {
            // Sequence.update runs before the editor is restyled, and the undo limit and font size
            // are parsed from their string preferences.
            App.Preference.Sequence.update();
            if (currentFragment.getLinedEdit() != null) {
                currentFragment.getChangeStack().setUndoLevel(Integer.parseInt(App.Preference.UndoLevel.get()));
                // changeTheme gets the Theme colours, a FILL paint style, the parsed font size and
                // the HighlightLine flag in one call, so the open editor takes the new settings
                // without being recreated; requestFocus then returns focus to the text.
                currentFragment.getLinedEdit().changeTheme(Theme.getEditorBackgroundColor(), Theme.getEditorLineNoColor(), Theme.getEditorTextColor(), Theme.getEditorHighlightColor(), Paint.Style.FILL, Integer.parseInt(App.Preference.FontSize.get()), App.Preference.HighlightLine.get());
                currentFragment.getLinedEdit().requestFocus();
            }

            // A changed theme needs a restart, so the activity is closed.
            if (App.requiresRestart()) {
                // The toast names the theme from the DarkTheme value just saved. The restart flag
                // is cleared before finish so the next return from preferences does not close the
                // activity again.
                Toast.makeText(this, "ScriptIt requires a restart for the " + ((App.Preference.DarkTheme.get()) ? "dark" : "light") + " theme to take effect.", Toast.LENGTH_LONG).show();
                App.unsetRequiresRestart();
                finish();
            }
        }
        else if (requestCode == Constants.RequestCode.SCRIPT_END) { // Return from executing script -- retrieve errors if any.
            if (currentFragment.getLinedEdit() != null) {
                // The script run's errors are read from the default shared preferences under
                // "script_errors". The default is the empty string, which counts as success below.
                String errors = PreferenceManager.getDefaultSharedPreferences(this).getString("script_errors", "");
                ContentValues row = App.TabCache.get(currentFragment.getRowID());
                // Errors and the current change stack are stored together so onGotoError and a
                // later restore see the same state.
                row.put("ERRORS", errors);
                row.put("CHANGESTACK", currentFragment.getChangeStack().toBase64String());
                Cache.update(getBaseContext(), currentFragment.getRowID(), row);
                // setErrors hands the error text to the fragment, and setHighlight then redraws
                // the current text, so error highlighting matches the latest run.
                currentFragment.setErrors(errors);
                currentFragment.setHighlight(currentFragment.getLinedEdit().getText().toString());
                // Scripts containing "onCreate" get no completion toast.
                if (currentFragment.getLinedEdit().getText().toString().indexOf("onCreate") == -1) {
                    // FILENAME comes from the row, so an unsaved tab reports as untitled.js. An
                    // empty errors string picks "successfully.", and anything else picks "with
                    // errors.".
                    Toast.makeText(this, row.getAsString("FILENAME") + " completed " + ((errors.length() == 0) ? "successfully." : "with errors."), Toast.LENGTH_SHORT).show();
                }

                // Open the console only when the script wrote to it.
                if (App.Preference.ShowConsoleOnChange.get()) {
                    // Any change in console length after the run counts as output. For example 120
                    // characters before and 150 after opens the console, while an equal length
                    // does not.
                    if (mConsoleLength != App.Console.get().length()) {
                        onConsole();
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::restoreCachedTabs
    // -------------------------------------------------------------------------
    public final void restoreCachedTabs() {

        // The cache is reloaded before it is read, so rows inserted or deleted since the last
        // refresh are seen.
        App.TabCache.refresh();
        
        //a first tab for a 'clean slate' is made if every cached page is also deleted
        if (App.TabCache.getAll().size() == 0) {
            // A blank untitled row with an empty PATH is inserted when the cache is empty, so the
            // loop below always adds at least one tab. The empty PATH is what onSave, onRevert,
            // onReload and onCreateShortcut test to treat a tab as never saved.
            ContentValues row = Cache.makeValues("untitled.js", "", "", 0L, "", 0L, "");
            Cache.insert(this, row);
            App.TabCache.refresh();
        }

        //pull a copy of the table keys, and open from the cache accordingly
        Long[] keys = App.TabCache.getAll().keySet().toArray(new Long[0]);
        // Keys are sorted so tab order follows ascending row key; for example keys {7, 3, 5} give
        // tabs for 3, 5, 7. The stored ActiveTab index relies on the same order being rebuilt each
        // time.
        Arrays.sort(keys);

        for (Long key : keys) {
            // onAddTab reads the row from App.TabCache, so the refresh above must come first.
            onAddTab(key);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is put in the bundle: tab contents live in the cache and the active tab
        // index in a preference, both of which onResume reads.
        super.onSaveInstanceState(outState);
        // We have app state saved in permanent storage, so no need to bundle it.
    }

    // -------------------------------------------------------------------------
    //  Editor::hideAllTabFragments
    // -------------------------------------------------------------------------
    public final void hideAllTabFragments() {

        //pull a copy of the table keys
        Long[] keys = App.TabCache.getAll().keySet().toArray(new Long[0]);
        // The keys come from the cache, not from the tabs, so fragments are found through the same
        // key string that onAddTab gave TabHandler as the tag.
        Arrays.sort(keys);

        final FragmentManager manager = getFragmentManager();
        final FragmentTransaction trans = manager.beginTransaction();
        for (Long key : keys) {
            LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(key.toString());
            // Rows whose tab was never shown have no fragment yet and are skipped.
            if (currentFragment != null) {
                trans.hide(currentFragment);
            }
        }
        
        // All hides go in one transaction, and executePendingTransactions applies it at once, so
        // the fragments are already hidden when onResume selects a tab right afterwards.
        trans.commit();
        manager.executePendingTransactions();
    }

    // -------------------------------------------------------------------------
    //  Editor::onAddTab
    // -------------------------------------------------------------------------
    public final void onAddTab(Long key) {

        // The row must already be in App.TabCache, so callers refresh the cache after inserting
        // it.
        ContentValues record = App.TabCache.get(key);
        String filename = record.getAsString("FILENAME");
        Long modified = record.getAsLong("MODIFIED");

        // A MODIFIED value of 1 prefixes the title with "*", e.g. "*main.js"; save, revert and
        // reload later reset the title to the bare file name.
        String tabContent = ((modified == 1) ? "*" : "") + filename;

        ActionBar actionBar = getActionBar();
        // The tab's tag is the Long key, and the fragment tag passed to TabHandler is the same key
        // as a string. Every handler relies on this pairing when it calls
        // findFragmentByTag(tag.toString()).
        actionBar.addTab(
                actionBar.newTab()
                        .setText(tabContent)
                        .setTag(key)
                        .setTabListener(
                                new TabHandler<LinedEditor>(this, Long.toString(key), LinedEditor.class)
                        )
        );
    }

    // -------------------------------------------------------------------------
    //  Editor::onRemoveTab
    // -------------------------------------------------------------------------
    public final void onRemoveTab(int position) {

        ActionBar actionBar = getActionBar();
        // Only the action bar tab is removed; the callers delete the cache row and remove the
        // fragment themselves.
        actionBar.removeTabAt(position);
    }

    // -------------------------------------------------------------------------
    //  Editor::onNextTab
    // -------------------------------------------------------------------------
    public final void onNextTab() {
        ActionBar actionBar = getActionBar();
        int curTab = actionBar.getSelectedNavigationIndex();
        // Moves to the next tab and wraps at the end; with 3 tabs, index 2 goes to 0 and index 1
        // goes to 2.
        int newTab = (actionBar.getTabCount() > curTab + 1) ? curTab + 1 : 0;
        actionBar.setSelectedNavigationItem(newTab);
    }

    // -------------------------------------------------------------------------
    //  Editor::onPreviousTab
    // -------------------------------------------------------------------------
    public final void onPreviousTab() {
        ActionBar actionBar = getActionBar();
        int curTab = actionBar.getSelectedNavigationIndex();
        // Moves to the previous tab and wraps at the start; with 3 tabs, index 0 goes to 2.
        int newTab = (curTab > 0) ? curTab - 1 : actionBar.getTabCount() - 1;
        actionBar.setSelectedNavigationItem(newTab);
    }

    // -------------------------------------------------------------------------
    //  Editor::onNew
    // -------------------------------------------------------------------------
    public final void onNew() {

        // Inserts a blank untitled row, refreshes the cache so onAddTab can read it, and then adds
        // the tab.
        ContentValues row = Cache.makeValues("untitled.js", "", "", 0L, "", 0L, "");
        Long keyID = Cache.insert(this, row);
        App.TabCache.refresh();        
        // New tabs are always appended, so the new one is the last tab and is selected by index
        // below.
        onAddTab(keyID);

        // select new Tab
        getActionBar().setSelectedNavigationItem(getActionBar().getTabCount() - 1);
    }

    // -------------------------------------------------------------------------
    //  Editor::onOpen
    // -------------------------------------------------------------------------
    public final void onOpen() {

        // Last open path.
        Tab selectedTab = getActionBar().getSelectedTab();
        // The selected tab's PATH is where the file dialog starts; it is empty for a tab that was
        // never saved.
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        ContentValues row = App.TabCache.get(currentFragment.getRowID());
        String fileRoot = row.getAsString("PATH");

        mOpenDialog = new OpenFile(this, fileRoot);
        mOpenDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The listener runs on any dismissal, and an empty file name means nothing was
                // chosen.
                if (mOpenDialog.getFileName().length() > 0) {

                    // The name is matched by substring and case-sensitively, so "photo.png.js" is
                    // also refused, while "PHOTO.PNG" is let through and opened as text.
                    if (mOpenDialog.getFileName().indexOf(".zip") != -1 ||
                            mOpenDialog.getFileName().indexOf(".jpg") != -1 ||
                            mOpenDialog.getFileName().indexOf(".tif") != -1 ||
                            mOpenDialog.getFileName().indexOf(".3gp") != -1 ||
                            mOpenDialog.getFileName().indexOf(".mp4") != -1 ||
                            mOpenDialog.getFileName().indexOf(".png") != -1)
                    {
                        Toast.makeText(Editor.this, mOpenDialog.getFileName() + " is not text file.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        final String openPath =  mOpenDialog.getPath();
                        final String openFile =  mOpenDialog.getFileName();

                        // Set the focus on an already open file, or add a Tab.
                        long existingKey = App.TabCache.exists(openPath, openFile);
                        if (existingKey != -1) {
                            // Locate the Tab, using the key tag identifier.
                            ActionBar actionBar = getActionBar();
                            for (int i = 0; i < actionBar.getTabCount(); i++) {                               
                                Tab tab = actionBar.getTabAt(i);
                                if (tab.getTag().toString().equals(Long.toString(existingKey))) {
                                    actionBar.setSelectedNavigationItem(i);
                                    return;
                                }
                            }
                        }

                        // Rows must have MODIFIED column set to zero for new keys.
                        try {
                            String data = JsUrl.readString("file://" + openPath + File.separator + openFile);
                            long lastModified = new File(JsUrl.toPath("file://" + openPath + File.separator + openFile)).lastModified();
                            // The row is built with the chosen name, path, text and timestamp, and
                            // with MODIFIED 0 so the tab title has no "*".
                            ContentValues row = Cache.makeValues(openFile, openPath, data, lastModified, "", 0L, "");

                            // Insert, refresh, add tab and select must run in this order: onAddTab
                            // reads the row from the refreshed cache, and the tab is then the last
                            // one.
                            Long keyID = Cache.insert(getBaseContext(), row);
                            App.TabCache.refresh();

                            onAddTab(keyID);

                            // select new Tab
                            ActionBar ab = getActionBar();
                            ab.setSelectedNavigationItem(ab.getTabCount() - 1);
                        }
                        catch (Throwable e) {
                            // Any failure reading the file is logged and told, and no row or tab
                            // is added.
                            Log.i("scriptit", "activity.onOptionsItemSelected -- AlertDialog.OpenDialog.Dismiss(), exception: " + e);
                            // Any Throwable from the read or the insert ends here, so a failed
                            // open adds no tab, and the exception text is shown to the user.
                            Toast.makeText(Editor.this, openFile + " could not be opened: " + e, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    //  Editor::onRevert
    // -------------------------------------------------------------------------
    public final void onRevert() {

        // Reverting reloads the selected tab from the file named by its row.
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        ContentValues row = App.TabCache.get(currentFragment.getRowID());
        final String fileName = row.getAsString("FILENAME");
        String filePath = row.getAsString("PATH");
        final Long modified = row.getAsLong("MODIFIED");

        // This file has not been saved yet.
        if (filePath.length() == 0) {
            return;
        }

        // With unsaved edits, the user confirms first; without them, the file is reread silently
        // in the else branch.
        if (modified == 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Revert File")
                .setMessage("Revert unsaved changes to \"" + fileName + "\" ?")
                .setPositiveButton("Revert File", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reload the Tab from the FS.
                        try {
                            // The tab and fragment are looked up again when the button is clicked,
                            // because the listener runs after onRevert has returned.
                            Tab selectedTab = getActionBar().getSelectedTab();
                            LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
                            
                            ContentValues row = App.TabCache.get(currentFragment.getRowID());
                            String fileName = row.getAsString("FILENAME");                        
                            String filePath = FileUtils.fixPath(row.getAsString("PATH"));
                            String fileData = JsUrl.readString("file://" + filePath + File.separator + fileName);
                            // The timestamp is taken after the read, from the same fixed path, and
                            // stored as LAST_MODIFIED.
                            long lastModified = new File(filePath + File.separator + fileName).lastModified();

                            row.put("DATA", fileData);
                            row.put("LAST_MODIFIED", lastModified);
                            // MODIFIED goes back to 0 and ERRORS to empty, so the title loses its
                            // "*" and old error highlighting no longer applies.
                            row.put("MODIFIED", 0);
                            // The ChangeStack saves cursor position, etc.
                            row.put("CHANGESTACK", "");
                            row.put("ERRORS", "");

                            Cache.update(getBaseContext(), currentFragment.getRowID(), row);
                            currentFragment.setErrors("");
                            currentFragment.getLinedEdit().setText(fileData);
                            currentFragment.setLastModified(lastModified);
                            currentFragment.setChanged(false);
                            // The fragment gets a fresh ChangeStack to match the emptied
                            // CHANGESTACK column, so undo cannot step back into the discarded
                            // edits.
                            currentFragment.setChangeStack(new ChangeStack());
                            currentFragment.getLinedEdit().resetSizeRedraw();

                            ActionBar actionBar = getActionBar();
                            Tab tab = actionBar.getTabAt(actionBar.getSelectedNavigationIndex());
                            // The title is reset to the bare file name, with no "*".
                            tab.setText(fileName);
                        }
                        catch (Exception e) {
                            Log.i("scriptit", "Activity.onOptionsItemSelected -- AlertDialog.Revert, exception: " + e);
                        }
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(true);
        }
        else {

            // Without unsaved edits the text is replaced through setHighlight instead of setText,
            // and CHANGESTACK is left as it is, so undo history survives a silent reload.
            try {
                filePath = FileUtils.fixPath(row.getAsString("PATH"));
                String data     = JsUrl.readString("file://" + filePath + File.separator + fileName);

                long lastModified = new File(filePath + File.separator + fileName).lastModified();

                row.put("DATA", data);
                row.put("LAST_MODIFIED", lastModified);
                row.put("MODIFIED", 0);
                row.put("ERRORS", "");

                Cache.update(getBaseContext(), currentFragment.getRowID(), row);
                currentFragment.setErrors("");
                currentFragment.setHighlight(data);
                currentFragment.setLastModified(lastModified);
                currentFragment.setChanged(false);

                ActionBar actionBar = getActionBar();
                Tab tab = actionBar.getTabAt(actionBar.getSelectedNavigationIndex());
                tab.setText(fileName);
            }
            catch  (Exception e) {
                Log.i("scriptit", "Activity.onOptionsItemSelected -- AlertDialog.Revert, exception: " + e);
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onReload
    // -------------------------------------------------------------------------
    public final void onReload() {
        
        // Returns while a reload prompt is already up, so repeated change notices do not stack
        // dialogs.
        if (mReloadDialog != null) {
            return;
        }        

        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        ContentValues row = App.TabCache.get(currentFragment.getRowID());
        final String fileName = row.getAsString("FILENAME");
        final String filePath = row.getAsString("PATH");

        // A tab that was never saved has no file to compare with, so no prompt is shown.
        if (filePath.length() == 0) {
            return;
        }
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setTitle("Reload File")
            .setMessage("\"" + fileName + "\" has changed.\nDo you want to reload it ?")
            .setPositiveButton("Reload File", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Reload the Tab from the FS.
                    try {
                        // The tab and fragment are looked up when the button is clicked, not
                        // captured from onReload.
                        Tab selectedTab = getActionBar().getSelectedTab();
                        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
                        
                        ContentValues row = App.TabCache.get(currentFragment.getRowID());
                        String fileName = row.getAsString("FILENAME");
                        String filePath = FileUtils.fixPath(row.getAsString("PATH"));
                        long lastModified = new File(filePath + File.separator + fileName).lastModified();
                        
                        String fileData = JsUrl.readString("file://" + filePath + File.separator + fileName);

                        row.put("DATA", fileData);
                        row.put("LAST_MODIFIED", lastModified);
                        row.put("MODIFIED", 0);
                        // Reloading drops the undo history and the errors, as a confirmed revert
                        // does, because the edits they describe refer to the old text.
                        row.put("CHANGESTACK", "");                        
                        row.put("ERRORS", "");                        
                        Cache.update(getBaseContext(), currentFragment.getRowID(), row);
                        currentFragment.setErrors("");
                        currentFragment.getLinedEdit().setText(fileData);
                        currentFragment.setLastModified(lastModified);
                        currentFragment.setChanged(false);
                        currentFragment.setChangeStack(new ChangeStack());
                        currentFragment.getLinedEdit().resetSizeRedraw();                        

                        ActionBar actionBar = getActionBar();
                        Tab tab = actionBar.getTabAt(actionBar.getSelectedNavigationIndex());
                        tab.setText(fileName);
                    }
                    catch (Exception e) {
                        Log.i("scriptit", "Activity.onOptionsItemSelected -- AlertDialog.Revert, exception: " + e);
                    }
                }
            })
            .setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                }
        });

        // create alert dialog
        mReloadDialog = alertDialogBuilder.create();

        // show it
        mReloadDialog.show();
        mReloadDialog.setCanceledOnTouchOutside(true);
        // The dismiss listener runs for Reload, for Ignore and for a touch outside. In each case
        // it stores the file's current timestamp, so the row's LAST_MODIFIED matches the file on
        // disk whichever way the prompt closed.
        mReloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Tab selectedTab = getActionBar().getSelectedTab();
                LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

                ContentValues row = App.TabCache.get(currentFragment.getRowID());
                String fileName = row.getAsString("FILENAME");
                String filePath = FileUtils.fixPath(row.getAsString("PATH"));
                long lastModified = new File(filePath + File.separator + fileName).lastModified();

                // Update the new time stamp
                row.put("LAST_MODIFIED", lastModified);
                Cache.update(getBaseContext(), currentFragment.getRowID(), row);
                currentFragment.setLastModified(lastModified);

                // Clearing the field lets onReload show a new prompt for the next change.
                mReloadDialog = null;
            }
        });
    }

    // -------------------------------------------------------------------------
    //  Editor::onSave
    // -------------------------------------------------------------------------
    public final void onSave() {

        // Saving always goes through the SaveFile dialog, so the same path also works as save-as.
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        ContentValues row = App.TabCache.get(currentFragment.getRowID());
        String fileName = row.getAsString("FILENAME");
        String savePath = row.getAsString("PATH");

        // The untitled file will never have a PATH value, so use the root directory as a default.
        if  (savePath.length() == 0) {
            // Untitled tabs start the dialog in the root directory, because their PATH is empty.
            savePath = FileUtils.getRootDirectory();
        }

        mSaveDialog = new SaveFile(this, savePath, fileName);
        mSaveDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            protected Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // An empty name means the dialog was cancelled. The code then skips to the flag
                // reset at the end, so a pending close is dropped too.
                if (mSaveDialog.getFileName().length() > 0) {

                    Tab selectedTab = getActionBar().getSelectedTab();
                    LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

                    final String savePath =  mSaveDialog.getPath();
                    final String saveFile =  mSaveDialog.getFileName();
                    // The text is read when the dialog closes, so any typing done while it was
                    // open is included.
                    final String saveData =  currentFragment.getLinedEdit().getText().toString();

                    try {
                        // The write goes to the path and name chosen in the dialog, which may
                        // differ from the row's current ones.
                        JsUrl.writeString("file://" + savePath + File.separator + saveFile, saveData);
                    }
                    catch (Exception e) {
                        Log.i("scriptit", "Activity.onOptionsItemSelected -- AlertDialog.SaveDialog.Dismiss(), exception: " + e);
                        // The row and the tab stay as they were, and a pending close is dropped.
                        Toast.makeText(Editor.this, saveFile + " could not be saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        mIsClosePending = false;
                        return;
                    }

                    // Set the last modified value to sync with the file system
                    long lastModified = new File(savePath + File.separator + saveFile).lastModified();
                    ContentValues row = App.TabCache.get(currentFragment.getRowID());

                    // The row takes the new name and path, so after a save-as the tab refers to
                    // the new file. MODIFIED 0 removes the "*" from the title set below.
                    row.put("FILENAME", saveFile);
                    row.put("PATH", savePath);
                    row.put("DATA", saveData);
                    row.put("LAST_MODIFIED", lastModified);
                    row.put("MODIFIED", 0);
                    row.put("CHANGESTACK", currentFragment.getChangeStack().toBase64String());                    

                    Cache.update(getBaseContext(), currentFragment.getRowID(), row);
                    currentFragment.setLastModified(lastModified);

                    ActionBar actionBar = getActionBar();
                    Tab tab = actionBar.getTabAt(actionBar.getSelectedNavigationIndex());
                    tab.setText(saveFile);

                    // When the close prompt's Save File started this save, the tab is closed now.
                    // MODIFIED is already 0, so onClose takes its direct branch and does not
                    // prompt again.
                    if (mIsClosePending) {
                        onClose();
                    }
                }

                // Reset on every dismissal, saved or cancelled.
                mIsClosePending = false;
            }
        });
    }

    // -------------------------------------------------------------------------
    //  Editor::onClose
    // -------------------------------------------------------------------------
    public final void onClose() {

        // The fragment of the selected tab is closed; the row, the tab and the fragment are all
        // removed.
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        final ActionBar actionBar = getActionBar();
        // Returns when there are no tabs, so a close with an empty bar does nothing.
        if  (actionBar.getTabCount() <= 0) {
            return;
        }

        ContentValues row = App.TabCache.get(currentFragment.getRowID());
        String fileName = row.getAsString("FILENAME");
        Long modified = row.getAsLong("MODIFIED");

        // A modified row gets three choices: Cancel does nothing, Save File saves first and closes
        // only if the save succeeds, and Close File discards the edits.
        if (modified.longValue() == 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                .setIcon(R.drawable.risk)
                .setTitle("Close File")
                .setMessage("Save changes to \"" + fileName + "\" before closing ?")
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                    }
                })
                .setPositiveButton("Save File",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        // The flag must be set before onSave, because onSave's dismiss listener
                        // reads it to decide whether to call onClose again.
                        mIsClosePending = true;
                        onSave();
                    }
                })
                .setNegativeButton("Close File", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        
                        // The tab and fragment are looked up when the button is clicked, because
                        // the dialog outlives this call.
                        Tab selectedTab = getActionBar().getSelectedTab();
                        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

                        // The row is deleted and the cache refreshed before the tab is removed, so
                        // no later lookup finds the closed file.
                        Cache.delete(getBaseContext(), currentFragment.getRowID());
                        App.TabCache.refresh();

                        ActionBar actionBar = getActionBar();
                        onRemoveTab(actionBar.getSelectedNavigationIndex());
                        
                        // The fragment is removed through its own manager, and
                        // executePendingTransactions applies the removal before the tab count is
                        // checked.
                        final FragmentManager manager = currentFragment.getFragmentManager();
                        final FragmentTransaction trans = manager.beginTransaction();

                        trans.remove(currentFragment);
                        trans.commit();
                        manager.executePendingTransactions();

                        // When the last tab has been closed, onNew adds an untitled tab so one
                        // always remains. The second executePendingTransactions applies the
                        // fragment work queued by selecting it.
                        if (actionBar.getTabCount() == 0) {
                            onNew();
                            manager.executePendingTransactions();
                        }
                    }
                });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(true);
        }
        else { // Cache value is zero, for both unsaved new pages and loaded files.
            // Closes at once without a prompt: both unsaved new pages and loaded files with no
            // edits have MODIFIED 0, and there are no edits to lose.
            Cache.delete(getBaseContext(), currentFragment.getRowID());
            App.TabCache.refresh();

            onRemoveTab(actionBar.getSelectedNavigationIndex());

            final FragmentManager manager = currentFragment.getFragmentManager();
            final FragmentTransaction trans = manager.beginTransaction();

            trans.remove(currentFragment);
            trans.commit();
            manager.executePendingTransactions();

            // Maintain a single tab.
            if (actionBar.getTabCount() == 0) {                
                onNew();
                manager.executePendingTransactions();
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onBackupDirectory
    // -------------------------------------------------------------------------
    public final void onBackupDirectory() {

        // Backing up happens after the dialog closes, and only when a directory was chosen.
        mBackupDialog = new BackupDirectory(this);
        mBackupDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // An empty path means the dialog was cancelled.
                if (mBackupDialog.getPath().length() > 0) {
                    
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            
                            // The archive name is the directory's last path part, an underscore,
                            // an eight-digit day stamp, another underscore, four digits of hour
                            // and minute with kk counting hours 1 to 24, then ".zip". A directory
                            // ".../work" gives "work_" followed by those digits.
                            mZipFileName = new File(mBackupDialog.getPath()).getName() + new SimpleDateFormat("_yyyyMMdd_kkmm").format(new Date()) + ".zip";
                            // Archives are written into the Archives folder under the root
                            // directory, where onRestoreDirectory looks for them through
                            // Archive.hasArchives.
                            final String zipFile = FileUtils.getRootDirectory() + File.separator + "Archives" + File.separator + mZipFileName;

                            // archiveDir runs on the worker thread so zipping a large directory
                            // does not block the UI. The toast is posted back with runOnUiThread
                            // because it must be shown from the UI thread.
                            Archive.archiveDir(zipFile, mBackupDialog.getPath());
                            runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    Toast.makeText(Editor.this, "The backup " + mZipFileName + " has been created", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    };
                    new Thread(runnable).start();
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    //  Editor::onRestoreDirectory
    // -------------------------------------------------------------------------
    public final void onRestoreDirectory() {
        // With no archives present, the user is told so and no dialog is opened.
        if  (!Archive.hasArchives()) {
            Toast.makeText(Editor.this, "No Archives to restore.", Toast.LENGTH_LONG).show();
        }
        else {

            mRestoreDialog = new RestoreDirectory(this);
            mRestoreDialog.show().setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mRestoreDialog.getFileName().length() > 0) {
                                
                                // The archive's base directory is read from the zip itself. It is
                                // resolved against the root directory to find out whether
                                // restoring will overwrite an existing folder.
                                String zipFile = mRestoreDialog.getPath() + File.separator + mRestoreDialog.getFileName();
                                String baseDir = Archive.getBaseDirFromArchive(zipFile);
                                
                                final File f = new File(FileUtils.getRootDirectory() + File.separator + baseDir);
                                // An existing target folder needs confirmation; a missing one is
                                // restored straight away.
                                if  (f.exists()) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Editor.this);
                                    alertDialogBuilder
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle("Restore")
                                        .setMessage(mRestoreDialog.getFileName() + " will overwrite all files in the \"" + baseDir + "\" directory ?")
                                        .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                restoreDirectoryTask();
                                            }
                                        })
                                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {}
                                        }
                                    );

                                    // create alert dialog
                                    AlertDialog alertDialog = alertDialogBuilder.create();

                                    // show it
                                    alertDialog.show();
                                    alertDialog.setCanceledOnTouchOutside(true);
                                }
                                else {
                                    // The target directory does not exist. Just restore it.
                                    restoreDirectoryTask();
                                }                                                                
                            }
                        }
                    }
            );
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::restoreDirectoryTask
    // -------------------------------------------------------------------------
    public final void restoreDirectoryTask() {
        
        // Called from an AlertDialog, so check again.
        if (mRestoreDialog.getFileName().length() != 0 ) {
            
            // The file name is checked again because this may run from the overwrite prompt's
            // button. The archive is then extracted into the root directory on a worker thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                   final String zipFile = mRestoreDialog.getPath() + File.separator + mRestoreDialog.getFileName();
                   String outputFolder = FileUtils.getRootDirectory();

                   // extractFromArchive runs off the UI thread so a large archive does not block
                   // the UI.
                   Archive.extractFromArchive(zipFile, outputFolder);

                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // The UI runnable rebuilds the zip path and reads the base directory
                            // again, so the toast names the folder the archive unpacks to.
                            final String zipFile = mRestoreDialog.getPath() + File.separator + mRestoreDialog.getFileName();
                            String baseDir = Archive.getBaseDirFromArchive(zipFile);
                            Toast.makeText(Editor.this, mRestoreDialog.getFileName() + " has been restored to \"" + baseDir + "\"", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }

    // -------------------------------------------------------------------
    // Editor::onCreateShortcut
    // -------------------------------------------------------------------
    public final void onCreateShortcut() {

        // A home screen shortcut that runs the selected tab's saved file.
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        
        ContentValues row = App.TabCache.get(currentFragment.getRowID());
        String fileName = row.getAsString("FILENAME");
        String filePath = row.getAsString("PATH");
        String fileUrl = "file://" + filePath + File.separator + fileName;

        // The file must have been saved.
        if  (filePath.length() == 0) {
            // An empty PATH means the tab was never saved, so there is no file for the shortcut to
            // point at.
            Toast.makeText(this, getResources().getString(R.string.dlg_create_shortcut_error_not_saved), Toast.LENGTH_LONG).show();
            return;
        }

        // The row's DATA is checked with Assist.isJavaScript. On failure the resource message's %s
        // is replaced with the full file path.
        if (!Assist.isJavaScript(row.getAsString("DATA"))) {
            String message = getResources().getString(R.string.dlg_create_shortcut_error_bad_javascript).replace("%s", filePath + File.separator + fileName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Launcher intent that runs the script.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // The shortcut starts LauncherShortcut, with the file URL in an extra keyed by that
        // class's full name.
        shortcutIntent.setClassName(this, LauncherShortcut.class.getName());
        shortcutIntent.putExtra("com.garrivan.scriptit.LauncherShortcut", fileUrl);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // The shortcut label is the file name passed through FileUtils.stripFileExtension.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,   FileUtils.stripFileExtension(fileName));

        ShortcutIconResource iconRes = ShortcutIconResource.fromContext(this, R.mipmap.ic_shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        // The request is sent as the launcher's INSTALL_SHORTCUT broadcast, carrying the inner
        // intent, the name and the icon resource.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);

        Toast.makeText(this, fileName + " shortcut created.", Toast.LENGTH_LONG).show();
    }

    // -------------------------------------------------------------------
    // Editor::onUndo
    // -------------------------------------------------------------------
    public final void onUndo() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // Undo and redo go to the fragment's ChangeStack, which changes the given LinedEdit
        // directly.
        currentFragment.getChangeStack().undo(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    // Editor::onRedo
    // -------------------------------------------------------------------
    public final void onRedo() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        currentFragment.getChangeStack().redo(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    // Editor::onCut
    // -------------------------------------------------------------------
    public final void onCut() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        // Selection start can be greater than end when text was selected backwards, so min and max
        // order the range: start 9 and end 4 copy characters 4 to 9. With no selection both are
        // equal and an empty string is copied.
        int startSelection = currentFragment.getLinedEdit().getSelectionStart();
        int endSelection = currentFragment.getLinedEdit().getSelectionEnd();

        // Enforce selection order: un-selected (s=2,e=2) or selected (s=2,e=4)
        String text = currentFragment.getLinedEdit().getText().toString().substring(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection));

        // Copy the text to the clipboard
        ClipboardManager clipBoard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.setText(text);

        //  Delete the selection.
        currentFragment.getLinedEdit().getText().delete(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection));
    }

    // -------------------------------------------------------------------
    // Editor::onCopy
    // -------------------------------------------------------------------
    public final void onCopy() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        // Same ordered range as onCut, without the deletion.
        int startSelection = currentFragment.getLinedEdit().getSelectionStart();
        int endSelection = currentFragment.getLinedEdit().getSelectionEnd();

        // Enforce selection order: un-selected (s=2,e=2) or selected (s=2,e=4)
        String text = currentFragment.getLinedEdit().getText().toString().substring(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection));

        // Copy the text to the clipboard
        ClipboardManager clipBoard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipBoard.setText(text);
    }

    // -------------------------------------------------------------------
    // Editor::getLastNonConfigurationInstance
    // -------------------------------------------------------------------
    @Override
    public Object getLastNonConfigurationInstance() {
        return super.getLastNonConfigurationInstance();
    }

    // -------------------------------------------------------------------
    // Editor::onPaste
    // -------------------------------------------------------------------
    public final void onPaste() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        // With no selection the clipboard text is inserted at the cursor, otherwise it replaces
        // the ordered selection range. A null clipboard text leaves the editor as it is.
        int startSelection = currentFragment.getLinedEdit().getSelectionStart();
        int endSelection = currentFragment.getLinedEdit().getSelectionEnd();

        ClipboardManager clipBoard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence result = clipBoard.getText();

        if(result != null) {
            if (startSelection == endSelection) {
                currentFragment.getLinedEdit().getText().insert(endSelection, result);
            }
            else {
                currentFragment.getLinedEdit().getText().replace(Math.min(startSelection, endSelection), Math.max(startSelection, endSelection), result);
            }
        }
    }

    // -------------------------------------------------------------------
    //  Editor::onSelectLine
    // -------------------------------------------------------------------
    public final void onSelectLine() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // The current line's bounds are worked out by EditUtils on the LinedEdit itself.
        EditUtils.selectLine(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    //  Editor::onSelectAll
    // -------------------------------------------------------------------
    public final void onSelectAll() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        currentFragment.getLinedEdit().selectAll();
    }

    // -------------------------------------------------------------------
    // Editor::onFind
    // -------------------------------------------------------------------
    public final void onFind() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // The search dialog works on the selected tab's LinedEdit.
        new Search(this, currentFragment.getLinedEdit()).show();
    }

    // -------------------------------------------------------------------
    // Editor::onFormat
    // -------------------------------------------------------------------
    public final void onFormat() {

        // Formatting replaces the text and drops the undo history, so unsaved edits get a warning
        // first.
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        ContentValues row = App.TabCache.get(currentFragment.getRowID());

        String fileName = row.getAsString("FILENAME");
        Long modified = row.getAsLong("MODIFIED");

        // A MODIFIED row asks first. An unmodified row is formatted at once, and its history is
        // cleared the same way.
        if (modified == 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                .setIcon(R.drawable.risk)
                .setTitle("Format")
                .setMessage("Formatting \"" + fileName + "\" will additionally clear the existing undo/redo history. Proceed ?")
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                    }
                })
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        formatTask();
                    }
                });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(true);
        }
        else {
            formatTask();
        }       
    }

    // -------------------------------------------------------------------------
    // Editor::formatTask
    // -------------------------------------------------------------------------
    public final void formatTask() {
        // The progress dialog is shown on the UI thread, and the beautifying runs on a worker
        // thread.
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        final ContentValues row = App.TabCache.get(currentFragment.getRowID());
        String fileName = row.getAsString("FILENAME");

        // ProgressDialog.show(Context context, CharSequence title, CharSequence message)
        mProgressDialog = ProgressDialog.show(Editor.this, "", "Formatting \"" + fileName + "\"... ");
        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {

                try {                
                    // The worker waits HALF_SECOND_IN_MS before reading the editor text and
                    // looking up the selected tab.
                    Thread.sleep(Constants.Time.HALF_SECOND_IN_MS);

                    Tab selectedTab = getActionBar().getSelectedTab();
                    LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
                    ContentValues row = App.TabCache.get(currentFragment.getRowID());

                    final String uglyJavaScript = currentFragment.getLinedEdit().getText().toString();
                    // JsBeautify gets the current text and the IndentSize preference parsed to an
                    // integer.
                    final String sweetJavaScript = JsBeautify.beautify(Editor.this, uglyJavaScript, Integer.valueOf(App.Preference.IndentSize.get()));                    

                    mProgressDialog.dismiss();

                    // The row is marked modified with an empty CHANGESTACK before the UI is
                    // touched, so the cache already holds the formatted text when the UI runnable
                    // reads DATA back from it.
                    row.put("DATA", sweetJavaScript);
                    row.put("MODIFIED", 1);
                    row.put("CHANGESTACK", "");
                    Cache.update(getBaseContext(), currentFragment.getRowID(), row);

                    // Set the editor changes on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The tab and fragment are looked up again on the UI thread, and the
                            // text is taken from the row updated above.
                            Tab selectedTab = getActionBar().getSelectedTab();
                            LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
                            ContentValues row = App.TabCache.get(currentFragment.getRowID());

                            String fileName = row.getAsString("FILENAME");
                            String fileData = row.getAsString("DATA");                            

                            ActionBar actionBar = getActionBar();
                            Tab tab = actionBar.getTabAt(actionBar.getSelectedNavigationIndex());
                            // The title gets "*" because the formatted text is not yet saved to
                            // disk.
                            tab.setText("*" + fileName);

                            currentFragment.getLinedEdit().setText(fileData);
                            currentFragment.setChanged(true);
                            // A fresh ChangeStack matches the emptied CHANGESTACK column, so undo
                            // cannot restore the text from before formatting.
                            currentFragment.setChangeStack(new ChangeStack());
                        }
                    });                    
                }
                catch(InterruptedException e) {
                    // An interrupted sleep skips the formatting entirely, so the row and the
                    // editor are left as they were.
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
    }

    // -------------------------------------------------------------------
    // Editor::onSnippets
    // -------------------------------------------------------------------
    public final void onSnippets() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // Snippets, Layout and GotoLine dialogs get the LinedEdit so they can act on it directly.
        new Snippets(Editor.this, currentFragment.getLinedEdit()).show();
    }

    // -------------------------------------------------------------------
    // Editor::onLayouts
    // -------------------------------------------------------------------
    public final void onLayouts() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        new Layout(Editor.this, currentFragment.getLinedEdit()).show();
    }
    
    // -------------------------------------------------------------------
    // Editor::onAppTemplates
    // -------------------------------------------------------------------
    public final void onAppTemplates() {
        // The templates dialog needs only the activity, not a tab.
        new Templates(Editor.this).show();
    }

    // -------------------------------------------------------------------
    // Editor::onGotoEditLine
    // -------------------------------------------------------------------
    public final void onGotoEditLine(int lineNumber) {

        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        // setLine takes a zero-based index: onBof passes 0, onEof passes line count minus 1, and
        // onGotoError converts a 1-based error line by subtracting 1.
        currentFragment.getLinedEdit().setLine(lineNumber);
    }

    // -------------------------------------------------------------------
    // Editor::onBof
    // -------------------------------------------------------------------
    public final void onBof() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        currentFragment.getLinedEdit().setLine(0);
    }

    // -------------------------------------------------------------------
    // Editor::onEof
    // -------------------------------------------------------------------
    public final void onEof() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // For a 40-line text this moves to index 39, the last line.
        currentFragment.getLinedEdit().setLine(currentFragment.getLinedEdit().getLineCount() - 1);
    }

    // -------------------------------------------------------------------
    // Editor::onBol
    // -------------------------------------------------------------------
    public final void onBol() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());        
        // EditUtils.getBol and getEol give the offsets of the current line's start and end, and
        // setSelection moves the cursor there.
        currentFragment.getLinedEdit().setSelection(EditUtils.getBol(currentFragment.getLinedEdit()));
    }

    // -------------------------------------------------------------------
    // Editor::onEol
    // -------------------------------------------------------------------
    public final void onEol() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        currentFragment.getLinedEdit().setSelection(EditUtils.getEol(currentFragment.getLinedEdit()));
    }

    // -------------------------------------------------------------------
    //  Editor::onDeleteLine
    // -------------------------------------------------------------------
    public final void onDeleteLine() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // deleteLine, indent and undent edit the LinedEdit in place through EditUtils.
        EditUtils.deleteLine(currentFragment.getLinedEdit());        
    }

    // -------------------------------------------------------------------
    //  Editor::onIndent
    // -------------------------------------------------------------------
    public final void onIndent() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // The indent width comes from the IndentSize preference, the same one formatTask passes to
        // the beautifier.
        EditUtils.indent(currentFragment.getLinedEdit(), Integer.parseInt(App.Preference.IndentSize.get()));
    }

    // -------------------------------------------------------------------
    //  Editor::onUndent
    // -------------------------------------------------------------------
    public final void onUndent() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        EditUtils.undent(currentFragment.getLinedEdit(), Integer.parseInt(App.Preference.IndentSize.get()));
    }

    // -------------------------------------------------------------------
    // Editor::onGotoLine
    // -------------------------------------------------------------------
    public final void onGotoLine() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        new GotoLine(Editor.this, currentFragment.getLinedEdit()).show();
    }

    // -------------------------------------------------------------------
    // Editor::onFunctionList
    // -------------------------------------------------------------------
    public final void onFunctionList() {
        // The function list opens only when "function " appears somewhere in the text; otherwise
        // nothing is shown.
        String keyword = "function ";
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        if (currentFragment.getLinedEdit().getText().toString().indexOf(keyword) != -1) {
            new FunctionList(this, currentFragment.getLinedEdit()).show();
        }
    }    

    // -------------------------------------------------------------------
    //  Editor::onMatchBrace
    // -------------------------------------------------------------------
    public final void onMatchBrace() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        EditUtils.matchBrace(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    //  Editor::onSelectBlock
    // -------------------------------------------------------------------
    public final void onSelectBlock() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        EditUtils.selectBlock(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    //  Editor::onToggleComment
    // -------------------------------------------------------------------
    public final void onToggleComment() {
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        EditUtils.toggleComment(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    // Editor::onNextFunction
    // -------------------------------------------------------------------
    public final void onNextFunction() {

        // The keyword starts with a newline, so only "function " at the very start of a line after
        // the first matches. A function on the first line or an indented one is skipped.
        String keyword = "\nfunction ";
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        if (currentFragment.getLinedEdit().getText().toString().indexOf(keyword) != -1) {

            // findText searches forward from the cursor for the keyword, and selectNextWord then
            // selects the next word from that point.
            EditUtils.findText(currentFragment.getLinedEdit(), keyword, false);
            EditUtils.selectNextWord(currentFragment.getLinedEdit());
        }
    }

    // -------------------------------------------------------------------
    // Editor::onPreviousFunction
    // -------------------------------------------------------------------
    public final void onPreviousFunction() {

        String keyword = "\nfunction ";
        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());        
        if (currentFragment.getLinedEdit().getText().toString().indexOf(keyword) != -1) {

            // The cursor first moves to the start of its line, so the backward search starts from
            // that line start and not from the middle of it.
            currentFragment.getLinedEdit().setSelection(EditUtils.getBol(currentFragment.getLinedEdit()));
            EditUtils.findPreviousText(currentFragment.getLinedEdit(), keyword, false);
            EditUtils.selectNextWord(currentFragment.getLinedEdit());
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onWord
    // -------------------------------------------------------------------------
    public final void onWord() {

        Tab selectedTab = getActionBar().getSelectedTab();
        final LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        // selectWord, selectNextWord and selectPreviousWord leave all word boundary rules to
        // EditUtils.
        EditUtils.selectWord(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------------
    //  Editor::onNextWord
    // -------------------------------------------------------------------------
    public final void onNextWord() {

        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        EditUtils.selectNextWord(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------------
    //  Editor::onPreviousWord
    // -------------------------------------------------------------------------
    public final void onPreviousWord() {

        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
        EditUtils.selectPreviousWord(currentFragment.getLinedEdit());
    }

    // -------------------------------------------------------------------
    //  Editor::onGotoError
    // -------------------------------------------------------------------
    public final void onGotoError() {

        Tab selectedTab = getActionBar().getSelectedTab();
        LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());

        // Errors come from the row's ERRORS column, which onActivityResult fills after a script
        // run.
        final ContentValues row = App.TabCache.get(currentFragment.getRowID());
        final String allErrors = row.getAsString("ERRORS");

        if (allErrors.length() != 0 ) {
            // Split multiple errors.
            final String[] errors = allErrors.split("__ERROR__");                    
            if (errors.length != 0) {
                // Check the number of errors detected.
                if  (errors.length == 1) {
                    // Use the single error.
                    String[] parts = errors[0].split("#");
                    String lineNumber = parts[1].split("\\)")[0];

                    int gotoLine = Integer.parseInt(lineNumber);
                    currentFragment.getLinedEdit().setLine(gotoLine - 1);
                    new ImageToast(Editor.this, "JavaScript Error:\n" + errors[0]);
                }
                else {
                    // Open the ErrorList.class
                    new ErrorList(Editor.this, currentFragment.getLinedEdit(), allErrors).show();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::highlightLine. Colours the given (1-based) line.
    // -------------------------------------------------------------------------
    final Editable highlightLine(Editable s, int lineToFind, int highlightColor) {
        
        // Returns the same Editable with one colour span added; lines are counted from 1.
        int len = s.length();
        int currentLine = 1;
        int start;

        for (start = 0; start < len && currentLine != lineToFind; start++) {
            if (s.charAt(start) == '\n') {
                currentLine++;
            }
        }

        // end advances to the next newline or the end of the text, so the span covers the line
        // without its newline: "bc" in that example, 2 to 4.
        int end = start;
        while (end < len && s.charAt(end) != '\n') {
            end++;
        } 

        // A line number past the last line, or below 1, leaves start at the text length, which
        // makes an empty span at the end.
        s.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return(s);
    }

    // -------------------------------------------------------------------------
    //  Editor::findError for JavaScript highlighting. If an Error
    //  occurs when the code is not visible, this info is used to
    // highlight the appropriate line.
    // -------------------------------------------------------------------------
    public final String findError(String errors, int line) {

        // Returns the first error whose line is near the given line, or "" when none is.
        String[] error = errors.split("__ERROR__");
        for (int i = 0; i < error.length; i++) {

            // Only entries with both "#" and ")" are parsed; the number between them, e.g. "#10)",
            // is the error's line.
            if  (error[i].indexOf("#") != -1) {
                if  (error[i].indexOf(")") != -1) {                    
                    int errLine = Integer.parseInt(error[i].split("#")[1].split("\\)")[0]);

                    if  (errLine < 3 && line <= (errLine + 3)) {
                        return(error[i]);
                    }
                    else if (line >= (errLine - 2) && line <= (errLine + 2)) {
                        return(error[i]);
                    }
                }
            }
        }

        return("");
    }

    // -------------------------------------------------------
    // Editor::dispatchKeyShortcutEvent
    // -------------------------------------------------------
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Passes shortcut events to the platform unchanged.
        return(super.dispatchKeyShortcutEvent(event));
    }

    // -------------------------------------------------------------------------
    //  Editor::onRunScript
    // -------------------------------------------------------------------------
    public final void onRunScript() {        

        // create an Intent to take you over to a new Activity
        Intent i = new Intent(this, JsEval.class);

        if (i != null) {
            
            Tab selectedTab = getActionBar().getSelectedTab();
            LinedEditor currentFragment = (LinedEditor)getFragmentManager().findFragmentByTag(selectedTab.getTag().toString());
            
            // The length prior to the script is computed for the amount of delta when onActivityResult is called.
            mConsoleLength = App.Console.get().length();

            ActionBar actionBar = getActionBar();
            Tab tab = actionBar.getTabAt(actionBar.getSelectedNavigationIndex());
            // Alias is the tab title, so it carries the "*" when the row is modified. Code is the
            // editor's current text, saved or not.
            i.putExtra("Alias", tab.getText());
            i.putExtra("Code", currentFragment.getLinedEdit().getText().toString());

            // get a result back from the script activity. @see onActivityResult().
            startActivityForResult(i, Constants.RequestCode.SCRIPT_END);
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::onGreet
    // -------------------------------------------------------------------------
    public final void onGreet() {        
        // On the same version, only the startup tips are shown, if enabled. On a new version, the
        // version is recorded first, then the change log, and the tips follow when it is
        // dismissed.
        if  (!hasApiChanged()) {
            if  (App.Preference.TipsOnStartup.get()) {
                new Tips(this).show();
            }
        }
        else {
            updateApi();

            new ChangeLog(this).show().setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // ChangeLog.class only appears after a new version has started
                    if  (App.Preference.TipsOnStartup.get()) {
                        new Tips(Editor.this).show();
                    }
                }
            });
        }
        
        // Set whichever branch ran, so onResume never greets twice for one activity instance.
        mHaveGreeted = true;
    }

    // -------------------------------------------------------------------------
    //  Editor::onChangeLog
    // -------------------------------------------------------------------------
    public final void onChangeLog() {
        // Shows the change log on demand, whatever version is recorded.
        new ChangeLog(this).show();
    }

    // -------------------------------------------------------------------------
    //  Editor::onConsole
    // -------------------------------------------------------------------------
    public final void onConsole() {
        new ConsoleViewer(this).show();
    }

    // -------------------------------------------------------------------------
    //  Editor::onLog
    // -------------------------------------------------------------------------
    public final void onLog() {
        new LogViewer(this).show();
    }

    // -------------------------------------------------------------------------
    //  Editor::onTips
    // -------------------------------------------------------------------------
    public final void onTips() {
        new Tips(Editor.this).show();
    }

    // -------------------------------------------------------------------------
    //  Editor::onHelp
    // -------------------------------------------------------------------------
    public final void onHelp() {
        // create an path to take you over to a new Activity
        Intent i = new Intent().setClass(this, Help.class);

        // get a result back from the activity. @see onActivityResult().
        startActivityForResult(i, Constants.RequestCode.HELP);
    }

    // -------------------------------------------------------------------------
    //  Editor::onPreferences
    // -------------------------------------------------------------------------
    public final void onPreferences() {        

        // create an Intent to take you over to a new Activity
        Intent i = new Intent().setClass(this, Preferences.class);

        // get a result back from the preferences activity. @see onActivityResult().
        startActivityForResult(i, Constants.RequestCode.PREFERENCES);
    }

    // -------------------------------------------------------------------------
    //  Editor::onSetupDirectories
    // -------------------------------------------------------------------------
    public final void onSetupDirectories(boolean canReinstall, boolean canOverwrite) {

        // The parameters are copied to final locals so the anonymous Runnable can read them.
        final boolean doReinstall = canReinstall;
        final boolean doOverwrite = canOverwrite;

        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {

                // setupFileSystem runs off the UI thread, and the flag that stops onResume
                // starting it again is set only after it returns.
                FileUtils.setupFileSystem(Editor.this, doReinstall, doOverwrite);
                mIsFileSystemSetup = true;
            }
        };
        new Thread(runnable).start();
    }

    // -------------------------------------------------------------------------
    //  Editor::hasApiChanged
    // -------------------------------------------------------------------------
    public final boolean hasApiChanged() {

        try {
            // WhatsNew holds the last version code that was greeted, as a string. Equal to the
            // installed code gives false, and any difference gives true.
            int lastVersionCode = Integer.parseInt(App.Preference.WhatsNew.get());
            int currentVersionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;

            if  (lastVersionCode == currentVersionCode) {                
                return(false);
            }
        }
        catch (NameNotFoundException e) {
            // When the package info cannot be read, the method falls through and returns true, so
            // the version counts as changed.
            Log.e("scriptit", "Application versionCode - unable to retrieve");
        }

        return(true);
    }

    // -------------------------------------------------------------------------
    //  Editor::updateApi
    // -------------------------------------------------------------------------
    public final void updateApi() {
        try {
            // Records the installed version code in WhatsNew, so hasApiChanged returns false until
            // the next version is installed.
            int currentVersionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
            App.Preference.WhatsNew.set(Integer.toString(currentVersionCode));
        }
        catch (NameNotFoundException e) {
            Log.e("scriptit", "Application versionCode - unable to retrieve");
        }
    }

    // -------------------------------------------------------------------------
    //  Editor::hasTrialExpired
    // -------------------------------------------------------------------------
    public final boolean hasTrialExpired() {
        
        boolean retVal = false;
        java.util.Date expires = new java.util.Date();
        
        Calendar cal = Calendar.getInstance();        
        // Sets the expiry from the EXPIRE_ constants with seconds at 0. The milliseconds keep the
        // value from Calendar.getInstance.
        cal.set(EXPIRE_YEAR, EXPIRE_MONTH, EXPIRE_DAY, EXPIRE_HOUR, EXPIRE_MINUTES, 0); // 12:59 PM

        expires.setTime(cal.getTimeInMillis());
        java.util.Date now = new java.util.Date();

        // Once the current time is past the expiry, an expiry dialog is shown and the method
        // returns true. Dismissing the dialog finishes the activity.
        if (now.after(expires)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            TextView tvMessage = new TextView(this);
            tvMessage.setText("\nThank you for using ScriptIt !" + "\n\nYour free trial has expired.\n");
            tvMessage.setPadding(20, 10, 10, 10);

            alertDialogBuilder
            .setIcon(R.drawable.hourglass)
            .setTitle("Trial Expired")
            .setView(tvMessage);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            alertDialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            retVal = true;
        }
        return(retVal);
    }

    // -------------------------------------------------------------------------
    //  Editor::onDownload
    // -------------------------------------------------------------------------
    public final void onDownload() {

        // The download dialog saves into the root directory.
        mDownloadDialog = new Download(Editor.this, FileUtils.getRootDirectory());
        mDownloadDialog.show();
    }

    // -------------------------------------------------------------------------
    //  Editor::onUpload
    // -------------------------------------------------------------------------
    public final void onUpload() {

    }

    // -------------------------------------------------------------------------
    //  Editor::setSoftInputModeResizable
    // -------------------------------------------------------------------------
    public final void setSoftInputModeResizable(boolean active) {

        // With active true, the window resizes to make room for the soft keyboard; otherwise the
        // window content pans so the focused view stays visible.
        if  (active) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
