/*
 * Shows a dialog listing layout templates in two groups, and when one is picked, puts the matching
 * asset text into the script editor. The constructor builds the group and child lists with
 * prepareListData, connects them to an expandable list and prepares a dialog builder. show()
 * creates the dialog that the child-click handler later dismisses, so show() must run before any
 * item can be picked. onApplyLayout maps the picked group and child to an entry of LAYOUTS and
 * reads that asset. It then removes any old list-adapter functions, replaces or inserts an
 * initContentView function, and makes sure onCreate calls it.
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

public class Layout {

	/**
	 * Group positions of the two template groups; the second group's children follow the first
	 * group's children in LAYOUTS.
	 */
	private static final int ITEMS_CAT1 = 0;
	private static final int ITEMS_CAT2 = 1;

    /**
     * Asset paths in child order across both groups: first-group children take indices from 0 and
     * second-group children continue after them, so this order has to match the string arrays read
     * in prepareListData.
     */
    static final String[] LAYOUTS = {
            "layouts/splash1.txt",
            "layouts/splash2.txt",
            "layouts/login1.txt",
            "layouts/passcode.txt",
            "layouts/web.txt",
            "layouts/list_adapter.txt",
            "layouts/expandable_adapter.txt",
            "layouts/text1.txt",
            "layouts/lab1.txt"};

	private Context mContext = null;
	private LinedEdit mLinedEdit = null;  
	private ExpandableListView mExpandableListView;

	/**
	 * The builder is kept from the constructor; the dialog it shows is stored by show() so the
	 * click listener can dismiss it.
	 */
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;

	private List<String> mGroupList;
	/**
	 * Children of each group, keyed by the group's header text.
	 */
	private HashMap<String, List<String>> mGroupChildMap;

	public Layout(Context context, LinedEdit edit) {

		mContext = context;
		mLinedEdit = edit; 
		
        View v = LayoutInflater.from(mContext).inflate(R.layout.dlg_tv_evl, null);
        mExpandableListView = (ExpandableListView) v.findViewById(R.id.elv);
        
        TextView tvHeader = (TextView) v.findViewById(R.id.tvHeader);
        tvHeader.setText(R.string.dlg_layout_header);
        
        // Null hides the default expand/collapse arrow.
        mExpandableListView.setGroupIndicator(null);
        
        // Must run before the adapter is built, since the adapter takes the two collections this
        // fills.
        prepareListData();
        
        ExpandableListAdapter listAdapter = new ExpandableListAdapter(mContext, mExpandableListView, mGroupList,
        		mGroupChildMap,
        		App.Preference.DarkTheme.get() ? R.layout.list_group_dark : R.layout.list_group,
        		R.layout.list_item_indented);
        
        mExpandableListView.setAdapter(listAdapter);
        
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	
        	@Override
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
              
        		// Applies the template first and then closes the dialog; mAlertDialog was set by
        		// show(), which created the dialog holding this list.
        		onApplyLayout(groupPosition, childPosition);
        		mAlertDialog.dismiss();
        		
        		return false;
        	}
        });
        
        mDialog = new AlertDialog.Builder(context);
		mDialog.
		setTitle(R.string.title_layouts).
		setIcon(R.drawable.ruler_square).
		setView(v);
	}

	public final AlertDialog show() {
		
		// The created dialog is kept so the click listener can dismiss it; keyboard resizing and
		// closing on an outside touch apply to this dialog.
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}

	private void prepareListData() {
		
		String[] str;
		
		mGroupList = new ArrayList<String>();
		mGroupChildMap = new HashMap<String, List<String>>();
		
        // The code reads header indices 0 and 1, so the header array needs at least two entries.
        Collections.addAll(mGroupList, mContext.getResources().getStringArray(R.array.layout_header));
 
        // Adding child data
        List<String> cat1Items = new ArrayList<String>();
        str = mContext.getResources().getStringArray(R.array.layout_cat1);    
        Collections.addAll(cat1Items, str);
 
        List<String> cat2Items = new ArrayList<String>();
        str = mContext.getResources().getStringArray(R.array.layout_cat2);  
        Collections.addAll(cat2Items, str);
 
        // If both headers are the same string, the second put replaces the first list, and the
        // offset in onApplyLayout then counts the second group's children.
        mGroupChildMap.put(mGroupList.get(ITEMS_CAT1), cat1Items);
        mGroupChildMap.put(mGroupList.get(ITEMS_CAT2), cat2Items);
    }

	final void onApplyLayout(int groupPosition, int childPosition) {
		
		int layoutIndex = 0;

		// Positions past the second group have no template and leave the editor unchanged.
		if (groupPosition > ITEMS_CAT2) {
			return;
		}
		
		else if (groupPosition == ITEMS_CAT1) {
			layoutIndex = childPosition;
		} 
		
		else if (groupPosition == ITEMS_CAT2) {
			// Second-group children are offset by the first group's size; for example, with 3
			// children in the first group, child 2 of the second group reads LAYOUTS[5].
			layoutIndex = mGroupChildMap.get(mGroupList.get(ITEMS_CAT1)).size() + childPosition;
		}
		 
		// Builds a run of spaces as wide as the indent preference, for example a size of 4 formats
		// "" as four spaces; each tab in the template becomes this run.
		String indentSpaces = String.format("%1$" + App.Preference.IndentSize.get() + "s", "");
		
		String layoutText = "";
		// If reading or trimming throws, editing still goes on with layoutText as it stood at that
		// point, possibly "".
		try {
			layoutText = JsUrl.readAssetString(mContext, LAYOUTS[layoutIndex]);
			layoutText = layoutText.replaceAll("\\t", indentSpaces);
			// An empty asset has no last character, so this check throws for it.
			if (layoutText.charAt(layoutText.length() - 1) == '\n') { // Remove trailing newline.
				layoutText = layoutText.substring(0, layoutText.length() - 1);
			}
		}
		catch (Exception e) {
			Log.i("scriptit", "Activity.onOptionsItemSelected -- AlertDialog.templatesDialog.Dismiss(), exception: " + e);
		}
		
		// Delete existing "function initExpandableListAdapter()" and "function initListAdapter()" functions if present.
		
		EditUtils.deleteFunction(mLinedEdit,"initExpandableListAdapter");
		// Both deletions run before the text is read below, so the positions found afterwards
		// match the editor after removal.
		EditUtils.deleteFunction(mLinedEdit,"initListAdapter");
		
		// Replace the "function initContentView(" function if present; otherwise insert the layout before
		// onCreate(), or, if there is no onCreate(), before the first function together with a new onCreate().

		int initFunctionPos = -1;
		// Each search here matches a function only when it starts right after a newline, so a
		// function at the very start of the text is not found.
		String lines = mLinedEdit.getText().toString();
		String subLines;
		
		// Find position of previous initialization function.
		initFunctionPos = lines.indexOf("\n" + "function initContentView");
		if (initFunctionPos != -1) {
			// Increment position such that it can be used as a start/insertion point.
			initFunctionPos++;
			
			// Find position of start of scope of initialization function.
			int initOpenBracePos = EditUtils.atFunctionFindOpenBrace(mLinedEdit, initFunctionPos);
			
			// Without an opening brace the old function cannot be bounded, so nothing more is
			// changed.
			if (initOpenBracePos == -1) {
				return;
			}
			
			// Find position of end of scope of initialization function.
			int initCloseBracePos = EditUtils.atOpenBraceFindCloseBrace(mLinedEdit, initOpenBracePos);

			// If the closing brace is missing, nothing is replaced, but the onCreate check below
			// still runs.
			if (initCloseBracePos != -1) {
				// if no onCreate() function exists yet, define one.
				if (lines.indexOf("\n" + "function onCreate(") == -1) {
					layoutText = layoutText +   
							"\n" +
							"\n" +
							"function onCreate(bundle)" +
							"\n" +
							"{" +
							"\n" +
							indentSpaces + "initContentView();"+
							"\n" +
							"}" +
							"\n" +
							"\n";
		     	}
				// Replaces from the "function" keyword through the closing brace inclusive, which
				// is why one is added to the brace position.
				mLinedEdit.getText().replace(initFunctionPos, initCloseBracePos + 1, layoutText, 0, layoutText.length());
			}
		}
		
		else {
			int onCreateFunctionPos = lines.indexOf("\n" + "function onCreate(");
			if (onCreateFunctionPos == -1) {
				// With no onCreate, the layout and a new onCreate that calls initContentView go
				// before the first function, or at the very start when there is none.
				int firstFunctionPos = lines.indexOf("\n" + "function ");
				if (firstFunctionPos != -1) {
					// Skips the newline so the insertion lands at the start of the function line.
					firstFunctionPos = firstFunctionPos + 1;
				}
				else {
					firstFunctionPos = 0;
				}

				layoutText = layoutText +   
						"\n" +
						"\n" +
						"function onCreate(bundle)" +
						"\n" +
						"{" +
						"\n" +
						indentSpaces + "initContentView();"+
						"\n" +
						"}" +
						"\n" +
						"\n";
				
				// Fix up resulting code to match prefs for indentation.
				
				layoutText = layoutText.replaceAll("\\t", indentSpaces);
				
				// Returns at once, because the new onCreate already holds the call that the check
				// below looks for.
				mLinedEdit.getText().insert(firstFunctionPos, layoutText, 0, layoutText.length());
				return;
			}
			
			layoutText = layoutText + "\n" + "\n";
			// Inserts at the start of the onCreate line, leaving a blank line between the layout
			// and onCreate.
			mLinedEdit.getText().insert(onCreateFunctionPos + 1, layoutText, 0, layoutText.length());
		}

		// Verify that onCreate() includes a callback to an initialization function.
		
		lines = mLinedEdit.getText().toString();
		
		// Searched again in freshly read text, because the edits above moved positions.
		int onCreateFunctionPos = lines.indexOf("\n" + "function onCreate(");
		
		if (onCreateFunctionPos != -1) {
			onCreateFunctionPos = onCreateFunctionPos + 1;
			
			// Find position of start of scope of onCreate function.
			int onCreateOpenBracePos = EditUtils.atFunctionFindOpenBrace(mLinedEdit, onCreateFunctionPos);
			
			if (onCreateOpenBracePos != -1) {
				// Find position of end of scope of onCreate function.
				int onCreateCloseBracePos = EditUtils.atOpenBraceFindCloseBrace(mLinedEdit, onCreateOpenBracePos);

				if (onCreateCloseBracePos != -1) {
					// Takes the onCreate body from its opening to its closing brace inclusive, so
					// the search looks only inside that function.
					subLines = lines.substring(onCreateOpenBracePos, onCreateCloseBracePos + 1);
					if (subLines.indexOf("initContentView();") == -1) { 
						subLines = "\n" + indentSpaces + "initContentView();";
						
						// Fix up resulting code to match prefs for indentation.
						subLines = subLines.replaceAll("\\t", indentSpaces);
						
						// Puts the call on a new line just after the opening brace, so it is the
						// first statement in onCreate.
						mLinedEdit.getText().insert(onCreateOpenBracePos + 1, subLines, 0, subLines.length());
					}
				}
			}
		}
	}
}
