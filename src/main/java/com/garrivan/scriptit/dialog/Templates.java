/*
 * Builds a "new" dialog that lists templates in five groups, with the group and entry names read
 * from string-array resources, and acts on the entry the user taps. A tap turns the group and
 * child position into one flattened index by adding up the sizes of the earlier groups. Project
 * entries open a folder-creation or project-copy dialog instead. Any other entry reads its asset
 * from TEMPLATES at that index, swaps tabs for spaces, stores it through Cache and opens it as a
 * new editor tab. The flattened index only picks the right asset while the resource arrays and
 * TEMPLATES list entries in the same order. Call show() after construction, because the tap
 * handler dismisses the dialog it returns.
 */
package com.garrivan.scriptit.dialog;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivan.scriptit.Editor;
import com.garrivan.scriptit.R;
import com.garrivan.scriptit.adapter.ExpandableListAdapter;
import com.garrivan.scriptit.db.Cache;
import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Templates {
	/**
	 * Offsets into one TEMPLATES pair: an entry's asset path sits at TEMPLATE_WIDTH * index + 0
	 * and its file name at + 1.
	 */
	private static final int TEMPLATE_OFFSET_ASSET = 0;
	private static final int TEMPLATE_OFFSET_FILENAME = 1;
	private static final int TEMPLATE_WIDTH = 2;

	// Pairs of (asset path, file name), indexed by the flattened list position
	static final String TEMPLATES[] =
	{
		"templates/Activity.js",		"Activity.js",
		"templates/Activity.js",		"Activity.js",
		"templates/Empty.js",			"untitled.js",
		"templates/Activity.js",		"Activity.js",
		"templates/Splash.js",			"Splash.js",
		"templates/Login.js",			"Login.js",
		"templates/Passcode.js",		"Passcode.js", 
		"templates/Working.js",			"Working.js", 
		"templates/Temporary.js",		"Temporary.js", 
		"templates/Map.js",				"Map.js",
		"templates/Camera.js",			"Camera.js",
		"templates/VideoRecorder.js",	"VideoRecorder.js",
		"templates/VideoPlay.js",		"VideoPlay.js",
		"templates/AudioRecorder.js",	"AudioRecorder.js",
		"templates/TextToSpeech.js",	"TextToSpeech.js",
		"templates/RecognizeSpeech.js",	"RecognizeSpeech.js",
		"templates/Sensor.js",			"Sensor.js",
		"templates/ListActivity.js",	"ListActivity.js",
		"templates/ListAdapter.js",		"ListAdapter.js",
		"templates/ExpandableAdapter.js",	"ExpandableAdapter.js",
		"templates/BroadcastReceiver.js",	"BroadcastReceiver.js",
		"templates/Lab1.js",			"Lab1.js"
	};

	/**
	 * Must be an Editor activity when a non-project template is picked, because the result is cast
	 * to Editor to add and select the tab.
	 */
	private Context				mContext = null;
	private AlertDialog.Builder	mDialog = null;
	private AlertDialog			mAlertDialog = null;
	private ExpandableListView	mExpandableListView;

	/**
	 * Group titles in display order, which also act as keys into mGroupChildMap.
	 */
	private List<String> mGroupList;
	private HashMap<String, List<String>> mGroupChildMap;

	/**
	 * Positions in mGroupList, so template_header needs at least five entries or prepareListData
	 * throws.
	 */
	private static final int ITEMS_PROJECT = 0;
	private static final int ITEMS_SCRIPT = 1;
	private static final int ITEMS_COMMON = 2;
	private static final int ITEMS_DEVICE = 3;
	private static final int ITEMS_OTHER = 4;

	/**
	 * Stays empty unless the user names a folder in the new-project dialog. It is cleared on every
	 * list build and every tap.
	 */
	private String mPath = "";

	private CreateFolder mCreateFolderDialog = null;
	private CopyProject mCopyProjectDialog = null;

	//-------------------------------------------
	/**
	 * Constructor
	 * @param context - calling activity
	 */	
	public Templates(Context context) {
		mContext = context;

		View view = LayoutInflater.from(mContext).inflate(R.layout.dlg_tv_evl, null);
		mExpandableListView = (ExpandableListView) view.findViewById(R.id.elv);

		TextView tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		tvHeader.setText(R.string.dlg_new_header);
		mExpandableListView.setGroupIndicator(null);

		prepareListData(); // Get groups and items

		ExpandableListAdapter listAdapter = new ExpandableListAdapter(
						mContext,
						mExpandableListView,
						mGroupList,
						mGroupChildMap,
						(App.Preference.DarkTheme.get() ? R.layout.list_group_dark: R.layout.list_group),
						R.layout.list_item_indented);

		mExpandableListView.setAdapter(listAdapter);		
		mExpandableListView.setOnChildClickListener(
			new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// onAddTemplate shows any follow-up dialog before this one is dismissed.
					onAddTemplate(groupPosition, childPosition);
					mAlertDialog.dismiss();
					return false;
				}
			}
		);

	    mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.title_new).
					setIcon(R.drawable.add).
					setView(view);
	}
	//-------------------------------------------
	/**
	 * Shows the dialog
	 */
	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}
	//-------------------------------------------
	/*
	 * Preparing the list data
	 */
	private void prepareListData() {
		mPath = "";

		mGroupList = new ArrayList<String>();
		mGroupChildMap = new HashMap<String, List<String>>();

		// Prepare groups list
		Collections.addAll(
			mGroupList,
			mContext.getResources().getStringArray(R.array.template_header));

		// Prepare child for Projects
		List<String> projectTemplates = new ArrayList<String>();
		Collections.addAll(
			projectTemplates,
			mContext.getResources().getStringArray(R.array.template_project));
		
		// Prepare child for Scripts
		List<String> scriptTemplates = new ArrayList<String>();
		Collections.addAll(
			scriptTemplates,
			mContext.getResources().getStringArray(R.array.template_script));

		// Prepare child for Tasks
		List<String> taskTemplates = new ArrayList<String>();
		Collections.addAll(
			taskTemplates,
			mContext.getResources().getStringArray(R.array.template_task));
				
		// Prepare child for Devices
		List<String> deviceTemplates = new ArrayList<String>();
		Collections.addAll(
			deviceTemplates,
			mContext.getResources().getStringArray(R.array.template_device));
				
		// Prepare child for Other
		List<String> otherTemplates = new ArrayList<String>();
		Collections.addAll(
			otherTemplates,
			mContext.getResources().getStringArray(R.array.template_other));
				
		// Linking child data to headers 
		mGroupChildMap.put(mGroupList.get(ITEMS_PROJECT), projectTemplates);
		mGroupChildMap.put(mGroupList.get(ITEMS_SCRIPT), scriptTemplates);
		mGroupChildMap.put(mGroupList.get(ITEMS_COMMON), taskTemplates);
		mGroupChildMap.put(mGroupList.get(ITEMS_DEVICE), deviceTemplates);
		mGroupChildMap.put(mGroupList.get(ITEMS_OTHER), otherTemplates);
	}
	//-------------------------------------------
	/*
	 * Handles the selected Add Template
	 */
	private void onAddTemplate(int groupPosition, int childPosition) {

		// Clears any path from an earlier pick, so getPath returns "" unless this tap's folder
		// dialog sets a new one.
		mPath = "";		

		//Calculate the total number of elements before the group
		int templateIndex = 0;
		// Group positions past ITEMS_OTHER do nothing. Inside the range, templateIndex is the
		// number of entries in all earlier groups plus childPosition. For example, with group
		// sizes 2 and 3, common child 1 gives 2 + 3 + 1 = 6.
		if (groupPosition <= ITEMS_OTHER) {
			if (groupPosition == ITEMS_PROJECT)
				templateIndex = childPosition;

			if (groupPosition == ITEMS_SCRIPT)
				templateIndex = mGroupChildMap.get(mGroupList.get(ITEMS_PROJECT)).size() + childPosition;
			
			if (groupPosition == ITEMS_COMMON)
				templateIndex = mGroupChildMap.get(mGroupList.get(ITEMS_PROJECT)).size() +
				mGroupChildMap.get(mGroupList.get(ITEMS_SCRIPT)).size() +
				childPosition;
			
			if (groupPosition == ITEMS_DEVICE)
				templateIndex = mGroupChildMap.get(mGroupList.get(ITEMS_PROJECT)).size() +
							mGroupChildMap.get(mGroupList.get(ITEMS_SCRIPT)).size() +
							mGroupChildMap.get(mGroupList.get(ITEMS_COMMON)).size() +
							childPosition;
			
			if (groupPosition == ITEMS_OTHER)
				templateIndex = mGroupChildMap.get(mGroupList.get(ITEMS_PROJECT)).size() +
							mGroupChildMap.get(mGroupList.get(ITEMS_SCRIPT)).size() +
							mGroupChildMap.get(mGroupList.get(ITEMS_COMMON)).size() +
							mGroupChildMap.get(mGroupList.get(ITEMS_DEVICE)).size() +
							childPosition;

			// In the project group, templateIndex equals childPosition. Child 0 opens the folder
			// dialog, child 1 opens the copy dialog, and later children do nothing.
			if (groupPosition == ITEMS_PROJECT) { // group == 0
				if (templateIndex == 0) { // new project
			        		mCreateFolderDialog = new CreateFolder(mContext, mContext.getResources().getString(R.string.title_create_project_folder), FileUtils.getRootDirectory());
			        		mCreateFolderDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			        			@Override
			        			public void onDismiss(DialogInterface dialog) {
			        				// This runs only when the folder dialog closes, after the tap
			        				// has returned. So getPath reflects the new project only from
			        				// then on, and an empty name leaves it "".
			        				if (mCreateFolderDialog.getFolderName().length() > 0) {
										mPath = FileUtils.getRootDirectory() + File.separator + mCreateFolderDialog.getFolderName();
			        				}
		                		}        						
	  		        		});
				}
				else if (templateIndex == 1){ // template project
					mCopyProjectDialog = new CopyProject(mContext);
					mCopyProjectDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {}
					});
				}			
			} 
			
			else if (groupPosition >= ITEMS_SCRIPT) {
				try {				
					// The index is TEMPLATE_WIDTH times the flattened position. For example, if
					// the project group held 2 entries, script child 0 would give templateIndex 2
					// and read TEMPLATES[4] and TEMPLATES[5]. A position past the table throws and is
					// caught below.
					String content = JsUrl.readAssetString(mContext, TEMPLATES[TEMPLATE_WIDTH * templateIndex + TEMPLATE_OFFSET_ASSET]);

					// Replace tabs with the configured number of spaces
					String indentSpaces = String.format("%1$" + Integer.valueOf(App.Preference.IndentSize.get()) + "s", "");

					// replaceAll treats "\t" as a regex that matches a tab, and the replacement
					// holds only spaces. For example, an IndentSize of 4 turns each tab into four
					// spaces.
					content = content.replaceAll("\t", indentSpaces);					

					// The file name from the pair becomes the stored name. The sixth value is 0
					// only for the entry named untitled.js and 1 for every other template.
					ContentValues values = Cache.makeValues(
												TEMPLATES[TEMPLATE_WIDTH * templateIndex + TEMPLATE_OFFSET_FILENAME],
												"",
												content,
												0L,
												"",
												(TEMPLATES[TEMPLATE_WIDTH * templateIndex + TEMPLATE_OFFSET_FILENAME].equals("untitled.js") ? 0L : 1L),
												"");
										
					Long newId = Cache.insert(mContext, values);
					// The tab cache is refreshed before the tab is added, so the new row is in it
					// first.
					App.TabCache.refresh();			// Update the tab cache
					((Editor)mContext).onAddTab(newId);
					ActionBar actionBar = ((Editor)mContext).getActionBar();
					// Selects the last action-bar tab position.
					actionBar.setSelectedNavigationItem(actionBar.getTabCount()-1);			
				} catch (Throwable e1) {
					// Any failure here, such as a missing asset, a bad index, a bad indent setting
					// or a non-Editor context, is logged and told, and no tab is added.
					Log.i("scriptit", "Activity.onOptionsItemSelected -- AlertDialog.templatesDialog.Dismiss(), exception: " +  e1);
					Toast.makeText(mContext, "The template could not be opened: " + e1, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	//-------------------------------------------
	/**
	 * Use this to retrieve the path name of new project
	 */
	public final String getPath() {
		// Read this after the folder dialog's dismiss has run. Before that it is "".
		return mPath;
	}	
}
