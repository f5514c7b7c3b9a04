package com.garrivan.scriptit.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Theme;

/**
 * Tab listener that creates one LinedEditor per tab on first selection and keeps it under the
 * tab's tag. T must be LinedEditor or a subclass, because the fragment is always cast to
 * LinedEditor.
 */
public class TabHandler <T extends Fragment> implements ActionBar.TabListener {
    private final Class<T> mClass;
    private final Activity mActivity;
    private final String mTag;
    private LinedEditor mFragment;

    /**
     * TabHandler
     *
     * @param activity activity
     * @param tag tag
     * @param clz class
     */
    public TabHandler(final Activity activity, final String tag, final Class<T> clz) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state.
        mFragment = (LinedEditor) mActivity.getFragmentManager().findFragmentByTag(mTag);
    }

    /**
     * onTabSelected
     *
     * @param tab tab
     * @param ft fragment transaction
     */
    public final void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        // Check if the fragment is already initialized
        if (mFragment == null) {
            // If not, instantiate and add it to the activity
            mFragment = (LinedEditor) Fragment.instantiate(mActivity, mClass.getName());
            // The tag also serves as the "rowID" argument, so each tab's tag must be the row id of
            // its cached entry.
            final Bundle args = new Bundle();
            args.putString("rowID", mTag);
            mFragment.setArguments(args);
            // Adding under mTag is what lets the constructor find this fragment again with
            // findFragmentByTag after the activity is recreated.
            ft.add(android.R.id.content, mFragment, mTag);
        } else {
            if (mFragment.isHidden()) {
                ft.show(mFragment);
            }
            // getLinedEdit() is null until the fragment's view exists. Undo level, theme and font
            // are reapplied on every selection so that changed settings take effect when the tab
            // is shown again. parseInt throws if either preference is not numeric.
            if (mFragment.getLinedEdit() != null) {
                // Set undo level
                mFragment.getChangeStack().setUndoLevel(Integer.parseInt(App.Preference.UndoLevel.get()));
                // Apply the current theme
                mFragment.getLinedEdit().changeTheme(Theme.getEditorBackgroundColor(),
                        Theme.getEditorLineNoColor(),
                        Theme.getEditorTextColor(),
                        Theme.getEditorHighlightColor(),
                        Paint.Style.FILL,
                        Integer.parseInt(App.Preference.FontSize.get()),
                        App.Preference.HighlightLine.get());
                mFragment.getLinedEdit().requestFocus();
                // Make sure that the keyboard is hidden
                final InputMethodManager imm = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focusing the editor may bring up the keyboard, so it is dismissed straight away.
                imm.hideSoftInputFromWindow(mFragment.getLinedEdit().getWindowToken(), 0);
            }
        }
    }

    /**
     * onTabUnselected
     *
     * @param tab tab
     * @param ft fragment transaction
     */
    public final void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        // A tab that was never selected has no fragment, so there is nothing to save or hide.
        if (mFragment != null) {
            // Before we hide the fragment, save its state if the tab is cached
            if (App.TabCache.getAll().containsKey(mFragment.getRowID())) {
                // Only tabs with an entry in TabCache have their text and undo history written to
                // the db.
                final ContentValues values = App.TabCache.get(mFragment.getRowID());
                // Save our text
                values.put("DATA", mFragment.getLinedEdit().getText().toString());
                // Save stack selection
                mFragment.getChangeStack().saveSelection(mFragment.getLinedEdit());
                // saveSelection must run before serialising so the current selection is stored in
                // the base64 string.
                values.put("CHANGESTACK", mFragment.getChangeStack().toBase64String());
                // Cache it in the db
                Cache.update(mActivity.getBaseContext(), mFragment.getRowID(), values);

            }
            // The fragment is hidden, not removed, so its view and state survive until the tab is
            // selected again.
            ft.hide(mFragment);
        }
    }

    /**
     * onTabReselected
     *
     * @param tab tab
     * @param ft fragment transaction
     */
    public final void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        // This assumes onTabSelected has already created mFragment for this tab.
        if (mFragment.isHidden()) {
            ft.show(mFragment);
        }
        if (mFragment.getLinedEdit() != null) {
            // Set undo level
            mFragment.getChangeStack().setUndoLevel(Integer.parseInt(App.Preference.UndoLevel.get()));
            // Apply the current theme
            mFragment.getLinedEdit().changeTheme(Theme.getEditorBackgroundColor(),
                    Theme.getEditorLineNoColor(),
                    Theme.getEditorTextColor(),
                    Theme.getEditorHighlightColor(),
                    Paint.Style.FILL,
                    Integer.parseInt(App.Preference.FontSize.get()),
                    App.Preference.HighlightLine.get());
            mFragment.getLinedEdit().requestFocus();
            // Make sure that the keyboard is hidden
            final InputMethodManager imm = (InputMethodManager)
                    mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFragment.getLinedEdit().getWindowToken(), 0);
        }
    }
}
