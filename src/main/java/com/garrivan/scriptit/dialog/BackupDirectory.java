/*
 * Lists the folders under FileUtils.getRootDirectory() and records the full path of the one the
 * user taps. The constructor calls getFileList() once to build the sorted, bracketed names. A tap
 * turns the chosen name back into a path, stores it in mPath and dismisses the dialog. Callers
 * read getPath() after the dialog closes.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.adapter.FileArrayAdapter;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class BackupDirectory {

	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private ArrayList<String> mFileList = null;
	/**
	 * Stays empty until a row is tapped, so an empty getPath() result means the dialog closed
	 * without a choice.
	 */
	private String mPath = "";
	
	public BackupDirectory(Context context) {
		
		View v = LayoutInflater.from(context).inflate(R.layout.dlg_tv_lv,
				null);
		
		TextView dlgTvHeader = (TextView) v.findViewById(R.id.tvHeader);
		dlgTvHeader.setText(R.string.dlg_backup_header);
		
		ListView lv = (ListView) v.findViewById(R.id.lv);

		mFileList = getFileList();

		FileArrayAdapter adapt = new FileArrayAdapter(context, mFileList);

		lv.setAdapter(adapt);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mPath = mFileList.get(position);
				// Strips the brackets that getFileList() added, so "<Work>" becomes "Work" and the
				// path becomes root + separator + "Work".
				mPath = (FileUtils.getRootDirectory() + File.separator + mPath.substring(1, mPath.length() - 1));
				
				// Dismissing here relies on show() having assigned mAlertDialog.
				mAlertDialog.dismiss();

			}

		});

		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.title_backup).setIcon(
				R.drawable.backup).setView(v);

	}

	public final AlertDialog show() {
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);

		return (mAlertDialog);

	}

	/**
	 * Lists the folders in the root directory except "Archives", each
	 * wrapped in angle brackets.
	 * 
	 * @return sorted folder names, or null if the root cannot be listed
	 */
	private ArrayList<String> getFileList() {
		ArrayList<String> list = new ArrayList<String>();
		File[] fileList = new File(FileUtils.getRootDirectory()).listFiles();

		if (fileList == null) {
			return (null);
		}

		for (int a = 0; a < fileList.length; a++) {
			if (fileList[a].isDirectory()) {
				// equals is case-sensitive, so a folder named "archives" would still be listed.
				if (!fileList[a].getName().equals("Archives")) {
					list.add("<" + fileList[a].getName() + ">");
				}
			}
		}

		// sort the list
		Collections.sort(list);

		return (list);
	}

	public final String getPath() {
		return(mPath);
	}
	
}
