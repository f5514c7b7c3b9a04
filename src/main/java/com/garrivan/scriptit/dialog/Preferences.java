/*
 * Builds the app's settings screen in code and shows it in a PreferenceActivity. onCreate picks
 * the Holo dark or light theme from the stored DarkTheme setting, then installs the tree returned
 * by createPreferenceHierarchy, which adds four categories: Application, Editor, JavaScript and
 * Licenses. Keyed switches and text fields are saved by the framework under their keys, and their
 * change listeners only rewrite summary text or, for numeric fields, reject out-of-range input.
 * Two action rows ask for confirmation, then run file work on a background thread and report back
 * on the UI thread through runOnUiThread. The root field and mProgressDialog are shared between
 * the hierarchy builder and these listeners.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;

/**
 * Activity hosting the settings list; PreferenceActivity draws the rows and saves each keyed
 * preference to the shared preferences of its PreferenceManager when a change listener accepts the
 * new value.
 */
public class Preferences extends PreferenceActivity
{
    /**
     * Screen created by createPreferenceHierarchy; the Restore and Tmp click listeners use its
     * context (this activity) to build their dialogs, and it is assigned before any row exists, so
     * it is set by the time a row can be clicked.
     */
    private PreferenceScreen root = null;

    /*********************************************************************************
     * Settable preferences for the application.
     ********************************************************************************/
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        // setTheme runs before super.onCreate so the chosen Holo style is in place before the
        // window and views are created; the theme is read only here, so toggling the Dark Theme
        // switch later does not restyle this screen while it is open.
        setTheme(App.Preference.DarkTheme.get() ? android.R.style.Theme_Holo :
                android.R.style.Theme_Holo_Light);

        super.onCreate(savedInstanceState);
        // The whole tree is rebuilt on each creation, including recreation after a configuration
        // change, so every initial summary is read afresh from App.Preference at that moment.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    /**
     * Progress dialog for the running restore. It is assigned on the UI thread before the worker
     * thread starts and dismissed through runOnUiThread, so it is only touched on the UI thread.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Creates root, adds each category and its rows in display order, and returns root for
     * setPreferenceScreen. Most rows follow one pattern: a key, a default used when nothing is
     * stored, a summary built from the current App.Preference value, and a change listener that
     * updates the summary and decides whether the new value is saved. It ends by calling
     * App.unsetRequiresRestart.
     */
    @SuppressWarnings("deprecation")
    private PreferenceScreen createPreferenceHierarchy()
    {
        root = getPreferenceManager().createPreferenceScreen(this);

        /*****************************************************************************
         * Application
         *****************************************************************************/
        PreferenceCategory applicationPrefCat = new PreferenceCategory(this);
        applicationPrefCat.setTitle("Application");
        // Each category is attached to root before its children are added, so the children join
        // the screen's PreferenceManager and can load and save their values.
        root.addPreference(applicationPrefCat);

        // Application - ScriptIt
        {
            Preference prefAuthor = new Preference(this);
            prefAuthor.setTitle("ScriptIt");

            // Stays empty when the package lookup below throws, which leaves the version part of
            // the summary blank.
            String versionName = "";
            try
            {
                // Flags of 0 ask PackageManager for the basic PackageInfo only, which already
                // holds versionName.
                versionName =
                        getApplicationContext().getPackageManager()
                                .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The failure is only logged; the rest of the screen is still built.
                Log.e("scriptit", "Application versionName - unable to retrieve");
            }

            prefAuthor.setSummary
                (
                 "Version: " + versionName +
                 "\nBuild:      " + getResources().getString(R.string.build_date) +
                 "\n\nCopyright 2011-2016 Sam Example.\nAll rights reserved."
                );

            /*************************************************************************
             * On click - Goto the ScriptIt homepage via browser.
             ************************************************************************/
            prefAuthor.setOnPreferenceClickListener
            (
                    new Preference.OnPreferenceClickListener()
                    {
                        @Override
                        public boolean onPreferenceClick(Preference preference)
                        {
                            // ACTION_VIEW with an http Uri lets the system choose an app able to
                            // show the page.
                            startActivity
                            (
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.scriptit.example/"))
                            );

                            // Returning false reports the click as not consumed, so the framework
                            // continues its default handling; this row has no Intent of its own,
                            // so nothing further happens.
                            return false;
                        }
                    }
            );

            applicationPrefCat.addPreference(prefAuthor);
        }

        // Application - Restore Important Files
        {
            // Action row with no key, so it stores nothing. A click only opens a confirmation
            // dialog; the restore itself runs only from that dialog's Restore button.
            Preference prefRestore = new Preference(this);
            prefRestore.setTitle("Restore Important Files");
            prefRestore.setSummary("Restore Samples, Modules and Resources sub directories");
            prefRestore.setOnPreferenceClickListener
            (
                new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Built on root's context, which is this activity, so the dialog belongs
                        // to the settings window.
                        AlertDialog.Builder alertDialogBuilder =
                                new AlertDialog.Builder(root.getContext());

                        // set title
                        alertDialogBuilder.setIcon(R.drawable.risk)
                                .setTitle("Restore Important Files")
                                .setMessage("Any changes made in the \"Samples\", \"Modules\" and \"Resources\" sub directories will be lost. Do you wish to continue ?")
                                .setNeutralButton
                                (
                                    "Cancel",
                                    new DialogInterface.OnClickListener()
                                    {
                                        // Empty on purpose: AlertDialog closes itself after any of
                                        // its buttons is pressed, so Cancel needs no code.
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            // Do nothing
                                        }
                                    }

                                )
                                .setPositiveButton
                                (
                                        "Restore",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                // Shown on the UI thread before the worker starts so
                                                // progress is visible for the whole restore; it
                                                // stays up until the worker posts its dismissal.
                                                mProgressDialog =
                                                        ProgressDialog.show(Preferences.this,
                                                                "",
                                                                "Restoring Samples, Modules and Resources sub-directories...");

                                            // The restore work is wrapped in a Runnable so it runs
                                            // off the UI thread and the screen keeps responding
                                            // while files are written.
                                            Runnable runnable = new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Runs on the worker thread; root.getContext() is
                                                    // the activity, and the two boolean flags are passed
                                                    // straight to FileUtils.setupFileSystem.
                                                    FileUtils.setupFileSystem(root.getContext(), true,  false);

                                                    // Dialogs may only be touched from the UI thread, so
                                                    // the dismissal is posted there, and only after
                                                    // setupFileSystem has returned.
                                                    runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            mProgressDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            };
                                            // A plain thread with no reference kept; nothing here
                                            // stops it early, and leaving the screen does not
                                            // cancel it.
                                            new Thread(runnable).start();
                                            }
                                        }
                                );

                            // create then show; setCanceledOnTouchOutside is applied to the shown
                            // dialog, so a tap outside closes it exactly like Cancel and runs
                            // nothing.
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                            alertDialog.setCanceledOnTouchOutside(true);

                            // Click not consumed; everything further is decided by the dialog's
                            // buttons.
                            return false;
                        }
                    }
            );

            applicationPrefCat.addPreference(prefRestore);
        }

        // Application - Empty Tmp Directory
        {
            // Action row that, after confirmation, empties the Tmp folder under the app's root
            // directory on a worker thread and then shows a toast.
            final Preference prefPurgeTmp = new Preference(this);
            prefPurgeTmp.setTitle("Empty Tmp Directory");
            prefPurgeTmp.setSummary("Delete all files in the Tmp (Temporary) directory.");
            prefPurgeTmp.setOnPreferenceClickListener
                    (
                            new Preference.OnPreferenceClickListener()
                            {
                                @Override
                                public boolean onPreferenceClick(Preference preference)
                                {
                                    AlertDialog.Builder alertDialogBuilder =
                                            new AlertDialog.Builder(root.getContext());

                                    // set title
                                    alertDialogBuilder
                                            .setIcon(R.drawable.risk)
                                            .setTitle("Empty Tmp Directory")
                                            .setMessage("All files in the Tmp directory will be deleted. Do you wish to continue ?")
                                            .setNeutralButton
                                                    (
                                                            "Cancel",
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                // Nothing to do here: pressing the button already
                                                                // closes the dialog without touching any files.
                                                                public void onClick(DialogInterface dialog, int whichButton)
                                                                {
                                                                    // Do nothing
                                                                }
                                                            }

                                                    )
                                            .setPositiveButton
                                                    (
                                                            "Delete",
                                                            new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int whichButton)
                                                                {
                                                                    // Deletion runs on a worker thread; unlike Restore
                                                                    // no progress dialog is shown, so the toast posted
                                                                    // at the end is the only sign that the deletion has
                                                                    // finished.
                                                                    Runnable runnable = new Runnable()
                                                                    {
                                                                        @Override
                                                                        public void run()
                                                                        {
                                                                            // The path is the root directory plus a separator
                                                                            // plus "Tmp"; with a root of /sdcard/ScriptIt this
                                                                            // gives /sdcard/ScriptIt/Tmp.
                                                                            File tmpDir = new File(FileUtils.getRootDirectory()  + File.separator + "Tmp");

                                                                            // Delete files and create an empty directory

                                                                            FileUtils.deleteDirectory(tmpDir);

                                                                            // mkdirs recreates Tmp when deleteDirectory has
                                                                            // removed the folder itself, and is skipped when the
                                                                            // folder is still there.
                                                                            if (!tmpDir.exists())
                                                                            {
                                                                                tmpDir.mkdirs();
                                                                            }

                                                                            // Toast needs the UI thread, so it is posted there
                                                                            // after the folder work is done; Preferences.this
                                                                            // supplies the activity context.
                                                                            runOnUiThread(new Runnable()
                                                                            {
                                                                                @Override
                                                                                public void run()
                                                                                {
                                                                                    Toast.makeText(Preferences.this, "Deleted all files from Tmp directory.",
                                                                                            Toast.LENGTH_LONG).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    };
                                                                    // Starts the deletion and returns at once, so the
                                                                    // dialog closes without waiting for it.
                                                                    new Thread(runnable).start();
                                                                    }
                                                                }
                                                    );

                                    // Same dialog setup as Restore: a tap outside the dialog
                                    // closes it without deleting anything.
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                    alertDialog.setCanceledOnTouchOutside(true);

                                    // Click not consumed; the outcome depends only on which dialog
                                    // button is pressed.
                                    return false;
                                }
                            }
                    );

            applicationPrefCat.addPreference(prefPurgeTmp);
        }

        // DarkTheme
        {
            // @formatter:off
            final Boolean prefDarkTheme = App.Preference.DarkTheme.get();
            // Switch saved under key si_dark_theme, on by default when nothing is stored. Its
            // initial summary comes from App.Preference.DarkTheme, read just above, not from the
            // switch itself.
            SwitchPreference switchPrefDarkTheme = new SwitchPreference(this);
            switchPrefDarkTheme.setKey("si_dark_theme");
            switchPrefDarkTheme.setTitle("Dark Theme");
            switchPrefDarkTheme.setDefaultValue(true);
            // The value unboxes to pick one of two fixed texts describing the active theme.
            switchPrefDarkTheme.setSummary(((prefDarkTheme) ? "Dark theme is active" : "Light theme is active"));
            switchPrefDarkTheme.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // newValue is the switch's new Boolean; its text "true" or
                                    // "false" is parsed back, so the summary describes the value
                                    // about to be saved, not the old one.
                                    preference.setSummary(((Boolean.valueOf(newValue.toString())) ? "Dark theme is active" : "Light theme is active"));

                                    // Flags through App that a restart is needed, since this
                                    // activity's theme is applied only in onCreate and running
                                    // screens keep the style they were built with.
                                    App.setRequiresRestart();

                                    // true accepts the change, so the framework saves the new
                                    // value under si_dark_theme and moves the switch.
                                    return true;
                                }
                            }
                    );
            // @formatter:on

            applicationPrefCat.addPreference(switchPrefDarkTheme);
        }

        // TipsOnStartup
        {
            // @formatter:off
            final Boolean prefTipsOnStartup = App.Preference.TipsOnStartup.get();
            // Switch saved under key si_tips_on_startup, on by default; same summary pattern as
            // Dark Theme but without any restart flag.
            SwitchPreference switchPrefTipsOnStartup = new SwitchPreference(this);
            switchPrefTipsOnStartup.setKey("si_tips_on_startup");
            switchPrefTipsOnStartup.setTitle("Tips");
            switchPrefTipsOnStartup.setDefaultValue(true);
            switchPrefTipsOnStartup.setSummary("Show tips at startup is " + ((prefTipsOnStartup) ? "active" : "inactive"));
            switchPrefTipsOnStartup.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // Rebuilds the summary from the new value, e.g. switching off
                                    // gives "Show tips at startup is inactive".
                                    preference.setSummary("Show tips at startup is " + ((Boolean.valueOf(newValue.toString())) ? "active" : "inactive"));
                                    return true;
                                }
                            }
                    );
            // @formatter:on

            applicationPrefCat.addPreference(switchPrefTipsOnStartup);
        }

        // TransparentDialogs
        {
            // Read once to choose the initial summary text; later changes only go through the
            // listener below.
            final Boolean prefTransparentDialogs = App.Preference.TransparentDialogs.get();
            SwitchPreference switchPrefTransparentDialogs = new SwitchPreference(this);
            switchPrefTransparentDialogs.setKey("si_transparent_dialogs");
            switchPrefTransparentDialogs.setTitle("Transparent Find");
            // Off by default, unlike the other switches in this category, which default to on.
            switchPrefTransparentDialogs.setDefaultValue(false);
            switchPrefTransparentDialogs.setSummary(""+
                    ((prefTransparentDialogs) ? "The Find/Replace dialog is transparent allowing whole screen to be viewed." :
                    "The Find/Replace dialog is not transparent. Select this option to reclaim screen visiblity underneath the dialog."));
            switchPrefTransparentDialogs.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // Picks one of the two long descriptions from the new value;
                                    // returning true lets it be saved under
                                    // si_transparent_dialogs.
                                    preference.setSummary(((Boolean.valueOf(newValue.toString())) ?
                                            "The Find/Replace dialog is transparent allowing whole screen to be viewed." :
                                            "The Find/Replace dialog is not transparent. Select this option to reclaim screen visiblity underneath the dialog."));
                                    return true;
                                }
                            }
                    );

            applicationPrefCat.addPreference(switchPrefTransparentDialogs);
        }

        // FileSystemSandbox
        {
            // Switch saved under key si_filesystem_sandbox, on by default; this screen handles
            // only its summary, not how open and save use it.
            final Boolean prefFileSystemSandbox = App.Preference.FileSystemSandbox.get();
            SwitchPreference switchPrefFileSystemSandbox = new SwitchPreference(this);
            switchPrefFileSystemSandbox.setKey("si_filesystem_sandbox");
            switchPrefFileSystemSandbox.setTitle("Filesystem Sandbox");
            switchPrefFileSystemSandbox.setDefaultValue(true);
            switchPrefFileSystemSandbox.setSummary("Open and save operations stay within the ScriptIt filesystem is " +
                    ((prefFileSystemSandbox) ? "active" : "inactive"));
            switchPrefFileSystemSandbox.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // Summary ends in "active" or "inactive" depending on the new
                                    // value, matching the text built at creation.
                                    preference.setSummary("Open and save operations stay within the ScriptIt filesystem is " +
                                    ((Boolean.valueOf(newValue.toString())) ? "active" : "inactive"));
                                    return true;
                                }
                            }
                    );

            applicationPrefCat.addPreference(switchPrefFileSystemSandbox);
        }

        /*****************************************************************************
         * Editor Settings
         *****************************************************************************/
        PreferenceCategory editorPrefCat = new PreferenceCategory(this);
        editorPrefCat.setTitle("Editor");
        root.addPreference(editorPrefCat);

        // EditorFontSize
        {
            // The font size is handled as a String because EditTextPreference stores text; the
            // default is converted with String.valueOf and the value is parsed only for
            // validation.
            final String prefTextSize = App.Preference.FontSize.get();

            final EditTextPreference editTextFontSizePref = new EditTextPreference(this);
            // TYPE_CLASS_NUMBER asks for a numeric keyboard in the edit dialog; an empty entry is
            // still possible and is rejected by the listener.
            editTextFontSizePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextFontSizePref.setDialogTitle("Font Size");
            editTextFontSizePref.setKey("si_font_size");
            editTextFontSizePref.setTitle("Font Size");
            // Used only when nothing is stored under si_font_size; EditTextPreference stores
            // strings, hence the conversion.
            editTextFontSizePref.setDefaultValue(String.valueOf(App.Preference.FontSize.DEFAULT));
            // Shows the stored value as text, e.g. "Current font size is 14 pixels".
            editTextFontSizePref.setSummary("Current font size is " + prefTextSize + " pixels");
            editTextFontSizePref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    boolean accepted = false;
                                    String value = String.valueOf(newValue);

                                    // The empty and length checks come first, so parseInt never sees
                                    // "" or more digits than an int holds. The bounds are inclusive:
                                    // 6 and 40 are accepted, 5 and 41 are rejected. An empty branch
                                    // means rejection, and returning false keeps the stored value
                                    // and summary.
                                    if (value.length() == 0 || value.length() > 9 || Integer.parseInt(value) < App.Preference.FontSize.MINIMUM || Integer.parseInt(value) > App.Preference.FontSize.MAXIMUM)
                                    {
                                    }
                                    else
                                    {
                                        // Summary changes only when the value is accepted; an
                                        // entry of 12 gives "Current font size is 12 pixels" and
                                        // is then saved under si_font_size.
                                        preference.setSummary("Current font size is " + newValue + " pixels");
                                        accepted = true;
                                    }
                                    return accepted;
                                }
                            }
                    );

            editorPrefCat.addPreference(editTextFontSizePref);
        }

        // IndentSize
        {
            // Stored as text like every EditTextPreference value; shown as-is in the initial
            // summary.
            final String prefIndentSize = App.Preference.IndentSize.get();
            final EditTextPreference editTextIndentSizePref = new EditTextPreference(this);
            editTextIndentSizePref.setDialogTitle("Indent Size");
            // Numeric keyboard, as for the font size field.
            editTextIndentSizePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextIndentSizePref.setKey("si_indent_size");
            editTextIndentSizePref.setTitle("Indent Size");
            editTextIndentSizePref.setDefaultValue(String.valueOf(App.Preference.IndentSize.DEFAULT));
            // The initial summary lacks the "Only used by Formatter option" note that the listener
            // appends after an accepted change.
            editTextIndentSizePref.setSummary(prefIndentSize + " spaces per ident.");
            editTextIndentSizePref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    boolean accepted = false;
                                    String value = String.valueOf(newValue);

                                    // Same checks as the font size field against IndentSize's own
                                    // bounds. The limit of nine characters keeps the number at or
                                    // below 999999999, under Integer.MAX_VALUE of 2147483647, so
                                    // parseInt cannot overflow.
                                    if (value.length() == 0 || value.length() > 9 || Integer.parseInt(value) < App.Preference.IndentSize.MINIMUM || Integer.parseInt(value) > App.Preference.IndentSize.MAXIMUM)
                                    {
                                    }
                                    else
                                    {
                                        // An accepted entry of 4 gives "4 spaces per ident. Only
                                        // used by Formatter option" and is saved under
                                        // si_indent_size.
                                        preference.setSummary(newValue + " spaces per ident. Only used by Formatter option");
                                        accepted = true;
                                    }
                                    // false leaves both the stored value and the summary as they
                                    // were.
                                    return accepted;
                                }
                            }
                    );

            editorPrefCat.addPreference(editTextIndentSizePref);
        }

        // HighlightLine
        {
            final Boolean prefHighlightLine = App.Preference.HighlightLine.get();
            // Switch saved under key si_highlight_line, on by default.
            final SwitchPreference switchPrefHighlightLine = new SwitchPreference(this);
            switchPrefHighlightLine.setKey("si_highlight_line");
            switchPrefHighlightLine.setTitle("Current Line");
            switchPrefHighlightLine.setDefaultValue(true);
            switchPrefHighlightLine.setSummary("Highlighting the current line is " + ((prefHighlightLine) ? "active" : "inactive"));
            switchPrefHighlightLine.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // Summary follows the new value; true lets the framework save
                                    // it.
                                    preference.setSummary("Highlighting the current line is " + ((Boolean.valueOf(newValue.toString())) ? "active" : "inactive"));
                                    return true;
                                }
                            }
                    );
            editorPrefCat.addPreference(switchPrefHighlightLine);
        }

        // UndoLevel
        {
            // Undo level read as text and shown unchanged in the initial summary.
            final String prefUndoLevel = App.Preference.UndoLevel.get();
            final EditTextPreference editTextUndoLevelPref = new EditTextPreference(this);
            editTextUndoLevelPref.setDialogTitle("Undo Level");
            editTextUndoLevelPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextUndoLevelPref.setKey("si_undo_level");
            editTextUndoLevelPref.setTitle("Undo Level");
            // Default from App.Preference.UndoLevel.DEFAULT, used only when nothing is stored
            // under si_undo_level.
            editTextUndoLevelPref.setDefaultValue(String.valueOf(App.Preference.UndoLevel.DEFAULT));
            editTextUndoLevelPref.setSummary(prefUndoLevel + " undos can be performed. A large undo level can introduce minor lag in tabbing between files.");
            editTextUndoLevelPref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    boolean accepted = false;
                                    String value = String.valueOf(newValue);

                                    // Bounds come from App.Preference.UndoLevel; the short-circuit
                                    // || means parseInt runs only after the empty and length tests
                                    // have passed.
                                    if (value.length() == 0 || value.length() > 9 || Integer.parseInt(value) < App.Preference.UndoLevel.MINIMUM || Integer.parseInt(value) > App.Preference.UndoLevel.MAXIMUM)
                                    {
                                    }
                                    else
                                    {
                                        // An entry of 50 gives "50 undos can be performed..." and
                                        // true lets it be saved under si_undo_level.
                                        preference.setSummary(newValue + " undos can be performed. A large undo level can introduce minor lag in tabbing between files.");
                                        accepted = true;
                                    }
                                    return accepted;
                                }
                            }
                    );

            editorPrefCat.addPreference(editTextUndoLevelPref);
        }

        /*****************************************************************************
         * JavaScript Settings. The storing of the preferences in this activities
         * shared preferences i.e. it all happens under the hood.
         *****************************************************************************/
        PreferenceCategory jsPrefCat = new PreferenceCategory(this);
        jsPrefCat.setTitle("JavaScript");
        root.addPreference(jsPrefCat);

        // ToastErrors
        {
            final Boolean prefToastErrors = App.Preference.ToastErrors.get();
            // Switch saved under key si_toast_errors, on by default; the listener only rewrites
            // its summary.
            final SwitchPreference jsToastPref = new SwitchPreference(this);
            jsToastPref.setKey("si_toast_errors");
            jsToastPref.setDefaultValue(true);
            jsToastPref.setTitle("Toast Errors");
            jsToastPref.setSummary("Displaying errors as they occur is " + ((prefToastErrors) ? "active" : "inactive"));
            jsToastPref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // Summary follows the new value, e.g. switching off gives
                                    // "Displaying errors as they occur is inactive".
                                    preference.setSummary("Displaying errors as they occur is " + ((Boolean.valueOf(newValue.toString())) ? "active" : "inactive"));
                                    return true;
                                }
                            }
                    );
            jsPrefCat.addPreference(jsToastPref);
        }

        // NotificationErrors
        {
            final Boolean prefNotifyErrors = App.Preference.NotificationErrors.get();
            // Switch saved under key si_notification_errors, on by default.
            final SwitchPreference jsNotifyPref = new SwitchPreference(this);
            jsNotifyPref.setKey("si_notification_errors");
            jsNotifyPref.setDefaultValue(true);
            jsNotifyPref.setTitle("Notification of Errors");
            jsNotifyPref.setSummary("Collect errors as they occur in Notification sub-system is " + ((prefNotifyErrors) ? "active" : "inactive"));
            jsNotifyPref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    // Same summary pattern: active or inactive from the new value,
                                    // then accepted.
                                    preference.setSummary("Collect errors as they occur in Notification sub-system is " + ((Boolean.valueOf(newValue.toString())) ? "active" : "inactive"));
                                    return true;
                                }
                            }
                    );
            jsPrefCat.addPreference(jsNotifyPref);
        }

        // MaxErrors
        {
            final String prefMaxErrors = App.Preference.MaxErrors.get();
            // Numeric text field saved under si_max_errors, validated the same way as the editor's
            // numeric fields.
            final EditTextPreference editTextMaxErrorsPref = new EditTextPreference(this);
            editTextMaxErrorsPref.setDialogTitle("Max Errors");
            editTextMaxErrorsPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextMaxErrorsPref.setKey("si_max_errors");
            editTextMaxErrorsPref.setTitle("Max Errors");
            editTextMaxErrorsPref.setDefaultValue(String.valueOf(App.Preference.MaxErrors.DEFAULT));
            editTextMaxErrorsPref.setSummary("Stop running after " + prefMaxErrors + " errors encountered");
            editTextMaxErrorsPref.setOnPreferenceChangeListener
                    (
                            new Preference.OnPreferenceChangeListener()
                            {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                {
                                    boolean accepted = false;
                                    String value = String.valueOf(newValue);

                                    // Range taken from App.Preference.MaxErrors; an empty,
                                    // overlong or out-of-range entry is rejected and not saved.
                                    if (value.length() == 0 || value.length() > 9 || Integer.parseInt(value) < App.Preference.MaxErrors.MINIMUM || Integer.parseInt(value) > App.Preference.MaxErrors.MAXIMUM)
                                    {
                                    }
                                    else
                                    {
                                        // An accepted entry of 10 gives "Stop running after 10
                                        // errors encountered".
                                        preference.setSummary("Stop running after " + newValue + " errors encountered");
                                        accepted = true;
                                    }
                                    return accepted;
                                }
                            }
                    );

            jsPrefCat.addPreference(editTextMaxErrorsPref);
        }

        // ShowConsoleOnChange
        {
            final Boolean prefShowConsole = App.Preference.ShowConsoleOnChange.get();
            // Switch saved under key si_show_console_on_change, on by default.
            final SwitchPreference jsShowConsolePref = new SwitchPreference(this);
            jsShowConsolePref.setKey("si_show_console_on_change");
            jsShowConsolePref.setDefaultValue(true);
            jsShowConsolePref.setTitle("Show Console");
            jsShowConsolePref.setSummary("If script prints to the console, at exit the show the console is  " + ((prefShowConsole) ? "active" : "inactive"));
            jsShowConsolePref.setOnPreferenceChangeListener
            (
                    new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue)
                        {
                            // The same text as the initial summary, with active or inactive chosen
                            // from the new value.
                            preference.setSummary("If script prints to the console, at exit the show the console is  " + (Boolean.valueOf(newValue.toString()) ? "active" : "inactive"));
                            return true;
                        }
                    }
            );
            jsPrefCat.addPreference(jsShowConsolePref);

        }

        /*****************************************************************************
         * Licenses
         *****************************************************************************/
        PreferenceCategory licensesPrefCat = new PreferenceCategory(this);
        licensesPrefCat.setTitle("Licenses");
        root.addPreference(licensesPrefCat);

        // Rhino
        {
            // Information row with no key and no listener: nothing is saved and a click has no
            // effect.
            Preference prefLicenses = new Preference(this);
            prefLicenses.setTitle("JavaScript Interpreter");
            prefLicenses.setSummary("Rhino JavaScript 1.7.7.1\n\nMozilla Public License (MPL) can be found at: http://opensource.org/licenses/mit-license.php\n");
            licensesPrefCat.addPreference(prefLicenses);
        }

        // Beautifier
        {
            // Second information row, built the same way as the interpreter entry above.
            Preference prefJSBeautifier = new Preference(this);
            prefJSBeautifier.setTitle("Formatter");
            prefJSBeautifier.setSummary("JavaScript Beautifier\njsbeautifier.org\n\nMozilla Public License (MPL) can be found at: http://opensource.org/licenses/mit-license.php\n");
            licensesPrefCat.addPreference(prefJSBeautifier);
        }

        // Called at the end of every build of the screen, after all rows exist; the Dark Theme
        // listener's App.setRequiresRestart runs only later, when the user toggles the switch.
        App.unsetRequiresRestart();

        return root;
    }

    @Override
    protected boolean isValidFragment(final String fragmentName)
    {
        // PreferenceActivity calls this for a fragment named in a launching Intent; only this
        // class's own name is accepted, so any other fragment is refused.
        return (Preferences.class.getName().equals(fragmentName));
    }
}
