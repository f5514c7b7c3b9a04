/*
 * Shows an expandable list of code snippets in five groups and inserts the picked one into a
 * LinedEdit editor at the start of the cursor's line. Group titles and item labels come from
 * string array resources, while snippet sources and their placeholder words come from the SNIPPETS
 * table. The two are matched only by order, so the n-th label across all groups must line up with
 * the n-th pair in the table. On insertion the snippet is read from assets, re-indented to match
 * the current line, and its placeholder is selected so the user can type over it.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.adapter.ExpandableListAdapter;
import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.EditUtils;
import com.garrivan.scriptit.widget.LinedEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Snippets {

    /**
     * Indexes into the snippet_header array; they also fix the order in which group sizes are
     * summed in onAddSnippet.
     */
    private static final int ITEMS_VARS = 0;
    private static final int ITEMS_STATEMENTS = 1;
    private static final int ITEMS_FUNCTIONS = 2;
    private static final int ITEMS_OBJECTS = 3;
    private static final int ITEMS_ANDROID = 4;

    /**
     * Each snippet takes two consecutive table slots, the asset path and then the text to select
     * after insertion, so snippet n starts at n * SNIPPETS_WIDTH.
     */
    private static final int SNIPPETS_OFFSET_SOURCE = 0;
    private static final int SNIPPETS_OFFSET_REPLACETAG = 1;
    private static final int SNIPPETS_WIDTH = 2;

    private Context mContext = null;
    private LinedEdit mLinedEdit = null;
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mAlertDialog = null;
    private List<String> mGroupList;
    private HashMap<String, List<String>> mGroupChildMap;
    private ExpandableListView mExpandableListView;

    /**
     * Entries are ordered variables, statements, functions, objects, Android, in step with the
     * label arrays. A new snippet needs a label at the same position in its group's array and a
     * pair at the matching place here, or later snippets load the wrong file.
     */
    static final String SNIPPETS[] = {
            "snippets/var_null.txt", "value",
            "snippets/var_array_new_empty.txt", "list",
            "snippets/var_array_new_with_items.txt", "list",
            "snippets/var_array_with_items.txt", "list",
            "snippets/var_dict_with_items.txt", "dictionary",
            "snippets/var_str_empty.txt", "tag",
            "snippets/var_date.txt", "now",
            "snippets/var_number.txt", "value",
            "snippets/var_ternary.txt", "condition",
            "snippets/if.txt", "condition",
            "snippets/else.txt", "// todo: else-logic",
            "snippets/if_else.txt", "condition",
            "snippets/if_else_if.txt", "condition",
            "snippets/switch.txt", "expression",
            "snippets/with.txt", "object",
            "snippets/for.txt", "condition",
            "snippets/for_in.txt", "object",
            "snippets/do_while.txt", "condition",
            "snippets/while.txt", "condition",
            "snippets/try_catch.txt", "// todo: try-logic",
            "snippets/try_catch_finally.txt", "// todo: try-logic",
            "snippets/throw.txt", "an error has occurred",
            "snippets/print.txt", "hello world",
            "snippets/return.txt", "value",
            "snippets/function.txt", "action",
            "snippets/function_arg.txt", "action",
            "snippets/function_arg_return.txt", "action",
            "snippets/parse_int.txt", "number",
            "snippets/parse_float.txt", "number",
            "snippets/global_get.txt", "key",
            "snippets/global_put.txt", "key",
            "snippets/math_min.txt", "value1",
            "snippets/math_max.txt", "value1",
            "snippets/activity_oncreate.txt", "Created from Activity Snippet",
            "snippets/to_activity.txt", "scriptUrl",
            "snippets/to_dialer.txt", "phoneNumberUri",
            "snippets/to_email.txt", "recipients",
            "snippets/pick_image.txt", "requestCode",
            "snippets/load_bitmap.txt", "fileUrl",
            "snippets/do_work_in_background.txt", "doWorkInBackground",
            "snippets/button_onclicklistener.txt", "button",
            "snippets/single_choice.txt", "title",
            "snippets/multiple_choice.txt", "title",
            "snippets/toast.txt", "message",
            "snippets/log.txt", "message"
    };

    public Snippets(Context context, LinedEdit linedEdit) {
        ExpandableListAdapter listAdapter;
        mContext = context;
        mLinedEdit = linedEdit;

        View view = LayoutInflater.from(mContext).inflate(R.layout.dlg_tv_evl, null);
        mExpandableListView = (ExpandableListView)view.findViewById(R.id.elv);
        ((TextView)view.findViewById(R.id.tvHeader)).setText(R.string.dlg_snippet_header);

        mExpandableListView.setGroupIndicator(null);

        prepareListData();

        // Group rows use a dark layout when the dark theme preference is on; child rows use an
        // indented layout.
        listAdapter = new ExpandableListAdapter(mContext,
                mExpandableListView,
                mGroupList,
                mGroupChildMap,
                App.Preference.DarkTheme.get() ? R.layout.list_group_dark : R.layout.list_group,
                R.layout.list_item_indented);

        mExpandableListView.setAdapter(listAdapter);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override public boolean onChildClick(ExpandableListView parent, View v,
                                                  int groupPosition, int childPosition, long id) {
                onAddSnippet(groupPosition, childPosition);
                mAlertDialog.dismiss();
                // Returning false reports the click as not consumed; the dialog has already been
                // dismissed by then.
                return false;
            }
        });

        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(R.string.title_snippets).setIcon(R.drawable.solution).setView(view);
    }

    public final AlertDialog show() {
        mAlertDialog = mDialog.show();
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAlertDialog.setCanceledOnTouchOutside(true);
        return mAlertDialog;
    }

    /**
     * Group titles become map keys, so the five headers must be distinct or one group's items
     * replace another's; the header array also needs at least five entries for the get calls
     * below.
     */
    private void prepareListData() {
        mGroupList = new ArrayList<String>();
        mGroupChildMap = new HashMap<String, List<String>>();
        Collections.addAll(mGroupList, mContext.getResources().getStringArray(R.array.snippet_header));

        List<String> varItems = new ArrayList<String>();
        Collections.addAll(varItems, mContext.getResources().getStringArray(R.array.snippet_variables));

        List<String> statementItems = new ArrayList<String>();
        Collections.addAll(statementItems, mContext.getResources().getStringArray(R.array.snippet_statements));

        List<String> functionsItems = new ArrayList<String>();
        Collections.addAll(functionsItems, mContext.getResources().getStringArray(R.array.snippet_functions));

        List<String> objectsItems = new ArrayList<String>();
        Collections.addAll(objectsItems, mContext.getResources().getStringArray(R.array.snippet_objects));

        List<String> androidItems = new ArrayList<String>();
        Collections.addAll(androidItems, mContext.getResources().getStringArray(R.array.snippet_android));

        mGroupChildMap.put(mGroupList.get(ITEMS_VARS), varItems);
        mGroupChildMap.put(mGroupList.get(ITEMS_STATEMENTS), statementItems);
        mGroupChildMap.put(mGroupList.get(ITEMS_FUNCTIONS), functionsItems);
        mGroupChildMap.put(mGroupList.get(ITEMS_OBJECTS), objectsItems);
        mGroupChildMap.put(mGroupList.get(ITEMS_ANDROID), androidItems);
    }

    private void onAddSnippet(int groupPosition, int childPosition) {
        String prefIndentSpaces;
        String indentSpacing;
        String findText;
        int iSnippetNr = 0;
        int bol;
        int newStartSelection;
        int iIndentSize = 0;

        // Turns the group and child position into a flat snippet number by adding the sizes of all
        // earlier groups. For example, if the variables group held 9 items, the third statement
        // (childPosition 2) gives 9 + 2 = 11, so the path is read from SNIPPETS[22] and the tag
        // from SNIPPETS[23].
        if (groupPosition <= ITEMS_ANDROID) {
            // snippets of all groups are stored consecutively in SNIPPETS
            if (groupPosition == ITEMS_VARS) {
                iSnippetNr = childPosition;
            }
            if (groupPosition == ITEMS_STATEMENTS) {
                iSnippetNr = mGroupChildMap.get(mGroupList.get(ITEMS_VARS)).size() + childPosition;
            }
            if (groupPosition == ITEMS_FUNCTIONS) {
                iSnippetNr = mGroupChildMap.get(mGroupList.get(ITEMS_VARS)).size() +
                        mGroupChildMap.get(mGroupList.get(ITEMS_STATEMENTS)).size() + childPosition;
            }
            if (groupPosition == ITEMS_OBJECTS) {
                iSnippetNr = mGroupChildMap.get(mGroupList.get(ITEMS_VARS)).size() +
                        mGroupChildMap.get(mGroupList.get(ITEMS_STATEMENTS)).size() +
                        mGroupChildMap.get(mGroupList.get(ITEMS_FUNCTIONS)).size() + childPosition;
            }
            if (groupPosition == ITEMS_ANDROID) {
                iSnippetNr = mGroupChildMap.get(mGroupList.get(ITEMS_VARS)).size() +
                        mGroupChildMap.get(mGroupList.get(ITEMS_STATEMENTS)).size() +
                        mGroupChildMap.get(mGroupList.get(ITEMS_FUNCTIONS)).size() +
                        mGroupChildMap.get(mGroupList.get(ITEMS_OBJECTS)).size() + childPosition;
            }


            // Builds a run of spaces as wide as the indent preference, used to replace tabs in the
            // snippet; a setting of 4 gives the format "%1$4s" and so four spaces.
            prefIndentSpaces = String.format("%1$" + Integer.valueOf(App.Preference.IndentSize.get()) + "s", "");
            bol = EditUtils.getBol(mLinedEdit);
            // Indent detected on the cursor's line, so the inserted block lines up with the
            // surrounding code.
            iIndentSize = EditUtils.detectIndentSpacing(mLinedEdit, bol, Integer.parseInt(App.Preference.IndentSize.get()));
            if (iIndentSize > 0) {
                indentSpacing = String.format("%1$" + iIndentSize + "s", "");
            } else {
                indentSpacing = "";
            }

            String addText = "";
            // If the asset cannot be read, the error is logged and the insertion still happens,
            // adding only the detected indent and a line break.
            try {
                addText = JsUrl.readAssetString(mContext, SNIPPETS[iSnippetNr * SNIPPETS_WIDTH + SNIPPETS_OFFSET_SOURCE]);
            } catch (Exception exception) {
                Log.i("scriptit", "Snippets.onAddSnippet, exception: " + exception);
            }

            // With an indent setting of 4 and a detected indent of 2, "a\n\tb\n" loses its last
            // line break, becomes "a\n    b", then "  a\n      b\n", so every line gets the
            // current line's indent and the block ends with exactly one newline.
            if (addText.endsWith("\n"))
                addText = addText.substring(0, addText.length() - 1);
            addText = addText.replaceAll("\t", prefIndentSpaces);
            addText = indentSpacing + addText.replaceAll("\n", "\n" + indentSpacing) + "\n";

            findText = SNIPPETS[iSnippetNr * SNIPPETS_WIDTH + SNIPPETS_OFFSET_REPLACETAG];
            // The snippet goes in at the start of the current line, so that line's existing text
            // moves down below it.
            mLinedEdit.getText().insert(bol, addText, 0, addText.length());
            // select text on cursor if replace tag was found
            if (findText.length() > 0 && addText.indexOf(findText) != -1) {
                newStartSelection = addText.indexOf(findText) + bol;
                mLinedEdit.setSelection(newStartSelection, newStartSelection + findText.length());
            }
        }
    }
}
