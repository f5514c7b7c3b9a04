package com.garrivan.scriptit.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ContentValues;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrivan.scriptit.Editor;
import com.garrivan.scriptit.R;
import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Assist;
import com.garrivan.scriptit.utilities.ChangeStack;
import com.garrivan.scriptit.utilities.Constants;
import com.garrivan.scriptit.utilities.FileUtils;
import com.garrivan.scriptit.utilities.Syntax;
import com.garrivan.scriptit.utilities.Theme;
import com.garrivan.scriptit.widget.LinedEdit;

import java.io.File;

/**
 * The editor of one tab. Its "rowID" argument is the key of the tab's row in the cache table,
 * which the fragment loads into its LinedEdit and keeps in step while the text is edited.
 */
public class LinedEditor extends Fragment {

    private LinedEdit mLinedEdit = null;
    private ChangeStack mChangeStack = new ChangeStack();
    /**
     * The tab's errors as stored in ERRORS, "__ERROR__"-separated, coloured by Syntax.highlight.
     */
    private String mErrors = "";
    /**
     * The file's time on disk when it was last loaded or saved; 0 for a tab never saved.
     */
    private long mLastModified = 0;
    /**
     * Mirrors MODIFIED: the first edit after a load or save sets it and marks the tab with "*".
     */
    private boolean mIsChanged = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lined_editor, container, false);
        mLinedEdit = (LinedEdit) view.findViewById(R.id.linedEdit);

        ContentValues row = App.TabCache.get(getRowID());
        mLinedEdit.setText(row.getAsString("DATA"));
        mErrors = row.getAsString("ERRORS");
        mLastModified = row.getAsLong("LAST_MODIFIED");
        mIsChanged = (row.getAsLong("MODIFIED") == 1);
        // The stored stack carries the undo history and the cursor of the last pause or tab switch.
        setChangeStack(ChangeStack.fromStringBase64(row.getAsString("CHANGESTACK")));
        mChangeStack.restoreSelection(mLinedEdit);

        mLinedEdit.changeTheme(Theme.getEditorBackgroundColor(),
                Theme.getEditorLineNoColor(),
                Theme.getEditorTextColor(),
                Theme.getEditorHighlightColor(),
                Paint.Style.FILL,
                Integer.parseInt(App.Preference.FontSize.get()),
                App.Preference.HighlightLine.get());

        // Added after the text is loaded, so loading is not recorded as an edit.
        mLinedEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mChangeStack.add(start, count, after, s, mLinedEdit);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mChangeStack.add(s, start, before, count, mLinedEdit);
                if (!mIsChanged) {
                    setChanged(true);
                    setTabText("*" + App.TabCache.get(getRowID()).getAsString("FILENAME"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A key that Assist handles is consumed; otherwise the LinedEdit types it as usual.
        mLinedEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                int indentSize = Integer.parseInt(App.Preference.IndentSize.get());
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return Assist.enter(mLinedEdit, indentSize);
                }
                switch (event.getUnicodeChar()) {
                    case '{':
                        return Assist.leftBrace(mLinedEdit, indentSize);
                    case '}':
                        return Assist.rightBrace(mLinedEdit, indentSize);
                    case '(':
                        return Assist.leftParentheses(mLinedEdit);
                    case '[':
                        return Assist.leftSquare(mLinedEdit);
                    case '"':
                        return Assist.closeString(mLinedEdit, "\"");
                    case '\'':
                        return Assist.closeString(mLinedEdit, "'");
                    default:
                        return false;
                }
            }
        });

        mLinedEdit.setOnScrollChangedListener(new LinedEdit.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int direction) {
                Syntax.highlight(mLinedEdit, mErrors);
            }
        });
        mLinedEdit.setOnSizeRedrawListener(new LinedEdit.OnSizeRedrawListener() {
            @Override
            public void onSizeRedraw() {
                Syntax.highlight(mLinedEdit, mErrors);
            }
        });

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!isHidden()) {
            onShown();
        }
    }

    /**
     * Editor hides every tab on resume and shows the selected one again, which lands here.
     */
    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) {
            onShown();
        }
    }

    /**
     * Offers a reload when the file changed on disk since it was loaded or saved, and lets the
     * window resize above the keyboard only for texts small enough to re-lay out quickly.
     */
    private void onShown() {
        Editor editor = (Editor) getActivity();
        ContentValues row = App.TabCache.get(getRowID());
        String path = row.getAsString("PATH");
        if (path.length() > 0
                && new File(FileUtils.fixPath(path) + File.separator + row.getAsString("FILENAME")).lastModified() != mLastModified) {
            editor.onReload();
        }
        editor.setSoftInputModeResizable(mLinedEdit.getText().length() < Constants.Editor.SOFTINPUT_RESIZE_MAXFILESIZE);
    }

    /**
     * Puts text into the editor when it differs from what it shows, then colours it and the
     * tab's error lines.
     */
    public final void setHighlight(String text) {
        if (!text.equals(mLinedEdit.getText().toString())) {
            mLinedEdit.setText(text);
        }
        Syntax.highlight(mLinedEdit, mErrors);
    }

    /**
     * Sets the flag and the row's MODIFIED to match; callers set the tab's text themselves.
     */
    public final void setChanged(boolean changed) {
        mIsChanged = changed;
        ContentValues row = App.TabCache.get(getRowID());
        row.put("MODIFIED", changed ? 1 : 0);
        Cache.update(getActivity(), getRowID(), row);
    }

    private void setTabText(String text) {
        ActionBar actionBar = getActivity().getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            if (getRowID().equals(actionBar.getTabAt(i).getTag())) {
                actionBar.getTabAt(i).setText(text);
            }
        }
    }

    public final Long getRowID() {
        return Long.valueOf(getArguments().getString("rowID"));
    }

    public final LinedEdit getLinedEdit() {
        return mLinedEdit;
    }

    public final ChangeStack getChangeStack() {
        return mChangeStack;
    }

    public final void setChangeStack(ChangeStack changeStack) {
        mChangeStack = changeStack;
        mChangeStack.setUndoLevel(Integer.parseInt(App.Preference.UndoLevel.get()));
    }

    public final void setErrors(String errors) {
        mErrors = errors;
    }

    public final void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }
}
