/*
 * Shows a find-and-replace dialog bound to one LinedEdit editor. The Find and Replace buttons pass
 * the current field texts and check box states to EditUtils, which acts on the editor. Neither
 * button dismisses the dialog, so searches and replacements can be repeated. The find field starts
 * with the text currently selected in the editor.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Constants;
import com.garrivan.scriptit.utilities.EditUtils;
import com.garrivan.scriptit.widget.LinedEdit;

public class Search {

    private LinedEdit mLinedEdit = null;
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mAlertDialog = null;
    private EditText mEditTextFind = null;
    private EditText mEditTextReplace = null;
    private CheckBox mCheckBoxIgnoreCase = null;
    private CheckBox mCheckBoxReplaceAll = null;

    public Search(Context context, LinedEdit linedEdit) {
        mLinedEdit = linedEdit;
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_search, null);

        mEditTextFind = (EditText)view.findViewById(R.id.et_find);
        mEditTextReplace = (EditText)view.findViewById(R.id.et_replace);
        mCheckBoxReplaceAll = (CheckBox)view.findViewById(R.id.cb_replace_all);
        mCheckBoxIgnoreCase = (CheckBox)view.findViewById(R.id.cb_ignore_case);
        // Case-insensitive matching is the default each time the dialog is built.
        mCheckBoxIgnoreCase.setChecked(true);
        ((Button)view.findViewById(R.id.bt_find)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUtils.findText(mLinedEdit, mEditTextFind.getText().toString(), mCheckBoxIgnoreCase.isChecked());
            }
        });
        ((Button)view.findViewById(R.id.bt_replace)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUtils.replaceText(mLinedEdit, mEditTextFind.getText().toString(), mEditTextReplace.getText().toString(),
                        mCheckBoxIgnoreCase.isChecked(), mCheckBoxReplaceAll.isChecked());
            }
        });

        // The selection start can lie after its end when the selection was made backwards, so min
        // and max order the bounds before substring. With no selection both bounds are equal and
        // the find field starts empty.
        int startSelection = Math.min(linedEdit.getSelectionStart(), linedEdit.getSelectionEnd());
        int endSelection = Math.max(linedEdit.getSelectionStart(), linedEdit.getSelectionEnd());
        mEditTextFind.setText(linedEdit.getText().toString().substring(startSelection, endSelection));
        // Preselecting the prefilled text lets the user type over it straight away.
        mEditTextFind.selectAll();

        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(R.string.title_search).setIcon(R.drawable.ic_menu_search).setView(view);
    }

    public final AlertDialog show() {
        mAlertDialog = mDialog.show();
        // With transparent dialogs on, the dialog is drawn at a set opacity and the dimming behind
        // it is removed, so the edited text stays visible while searching.
        if (App.Preference.TransparentDialogs.get()) {
            mAlertDialog.getWindow().getDecorView().setAlpha(Constants.Dialog.OPACITY);
            mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAlertDialog.setCanceledOnTouchOutside(true);
        return mAlertDialog;
    }
}
