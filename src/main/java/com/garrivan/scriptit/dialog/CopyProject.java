/*
 * Copies an existing project folder under the root directory to a new folder that the user names.
 * Tapping a row records mPosition and marks that row in the adapter. OK needs both a row and a
 * non-empty name. It builds the two full paths, starts the copy on a background thread and
 * dismisses the dialog at once. The result reaches the user as a toast posted back to the UI
 * thread, which requires the context to be an Activity.
 */
package com.garrivan.scriptit.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.adapter.FileRadioArrayAdapter;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CopyProject {

	private Context mContext = null;

	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private FileRadioArrayAdapter mFileArrayAdapter = null;
	private ListView mLv = null;
	private Button mBtSave = null;
	private EditText mEtProjectName = null;
	private String mCopyToProject = "";
	private String mCopyFromProject = "";
	/**
	 * Stays -1 until a row is tapped. While it is -1, or while the name field is empty, OK does
	 * nothing and the dialog stays open.
	 */
	private int mPosition = -1;
	private String mMessage = "";

	private ArrayList<String> mFileList;

	CopyProject(Context context) {

		mContext = context;

		mCopyToProject = "";

		View view = LayoutInflater.from(context).inflate(
				R.layout.dlg_copy_project, null);

		mLv = (ListView) view.findViewById(R.id.lv);
		mFileList = getFileList(FileUtils.getRootDirectory());

		mFileArrayAdapter = new FileRadioArrayAdapter(context, mLv, mFileList);

		mLv.setAdapter(mFileArrayAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mPosition = position;
				mFileArrayAdapter.clear();
				// Reloads the list from disk before marking the row, so mFileList and the adapter
				// hold the same entries that the position and the later OK refer to.
				mFileList = getFileList(FileUtils.getRootDirectory());
				mFileArrayAdapter.addAll(mFileList);

				mFileArrayAdapter.setPosition(position);
				mFileArrayAdapter.setNotifyOnChange(true);

				// Holds only the bracketed name here; OK replaces it with the full path.
				mCopyFromProject = mFileList.get(position);
			}

		});

		mEtProjectName = (EditText) view.findViewById(R.id.et_input);
		mEtProjectName.setText("");

		mBtSave = (Button) view.findViewById(R.id.bt_ok);
		mBtSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPosition != -1) {
					if (mEtProjectName.getText().toString().length() > 0) {
						String srcProject = mFileList.get(mPosition);
						// Drops the angle brackets, so "<Demo>" becomes "Demo".
						srcProject = srcProject.substring(1,
								srcProject.length() - 1);
						String dstProject = mEtProjectName.getText().toString();

						mCopyFromProject = (FileUtils.getRootDirectory()
								+ File.separator + srcProject);
						mCopyToProject = (FileUtils.getRootDirectory()
								+ File.separator + dstProject);

						// The placeholders are filled by plain text replacement. With source
						// "Demo" and name "Copy", the toast reads Created "Copy" from existing
						// project "Demo".
						mMessage = "Created \"%s1\" from existing project \"%s2\".";
						mMessage = mMessage.replace("%s1", dstProject).replace(
								"%s2", srcProject);

						Runnable runnable = new Runnable() {
							public void run() {
								try {
									// Copy the files from source to destination
									FileUtils.copyFolder(new File(
											mCopyFromProject),
											new File(mCopyToProject));
								} catch (Exception e) {
									// The toast below then tells of the failure instead.
									System.out.println(e.getMessage());
									mMessage = "Copy failed: " + e.getMessage();
								}

								((Activity) mContext).runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(mContext, mMessage,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						};
						// The copy runs off the UI thread, and the paths it reads are set just
						// above, before the thread starts.
						new Thread(runnable).start();

						// The dialog closes without waiting for the copy, so the toast may appear
						// after it is gone.
						mAlertDialog.dismiss();

					}

				}

			}

		});

		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.title_copy_project)
				.setIcon(R.drawable.copy)
				.setView(view);

	}

	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mAlertDialog.setCanceledOnTouchOutside(true);

		return (mAlertDialog);

	}

	/**
	 * Lists the project folders under the given path, skipping the
	 * reserved folders, each wrapped in angle brackets.
	 * 
	 * @param path
	 * @return sorted folder names, or null if the path cannot be listed
	 */
	private ArrayList<String> getFileList(String path) {

		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		File[] fileList = new File(path).listFiles();

		if (fileList == null) {
			return (null);
		}

		for (int a = 0; a < fileList.length; a++) {
			if (fileList[a].isDirectory()) {
				// Names are compared case-sensitively, so only these exact reserved names are
				// skipped.
				if (!fileList[a].getName().equals("Archives")
						&& !fileList[a].getName().equals("Modules")
						&& !fileList[a].getName().equals("Resources")
						&& !fileList[a].getName().equals("Samples")
						&& !fileList[a].getName().equals("Tmp")) {
					folderList.add("<" + fileList[a].getName() + ">");
				}
			}
		}

		// sort the list
		Collections.sort(folderList);

		list.clear();
		list.addAll(folderList);

		return (list);
	}

}
