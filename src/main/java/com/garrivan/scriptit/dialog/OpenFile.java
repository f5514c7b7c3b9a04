/*
 * Shows a file browser dialog that starts in a given directory, lets the user move through
 * directories and closes when a file is picked. getFileList builds the listing the adapter shows,
 * with directories wrapped in angle brackets and placed before files. The click handler passes
 * each pick to navigateFileSystem. For a directory entry, that method loads a new listing. For a
 * file it returns false, and the handler then stores the file name and closes the dialog. Callers
 * read the result through getFileName and getPath after the dialog is dismissed.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.adapter.FileArrayAdapter;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OpenFile  {

	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;

	/**
	 * Stays empty unless a file was picked, so an empty name means the dialog closed without a
	 * choice.
	 */
	private String mFileName = "";
	private Context mContext;
	private String mPath;
	private FileArrayAdapter mFileArrayAdapter = null;

	private TextView mTvHeader;
	private ListView mLv = null;
	private ArrayList<String> mFileList;

	public OpenFile(Context context, String path) {
		
		mContext = context;
		mPath = FileUtils.fixPath(path);

		View v = LayoutInflater.from(mContext).inflate(R.layout.dlg_tv_lv, null);
		mTvHeader = (TextView) v.findViewById(R.id.tvHeader);
		
		// Falls back to the root directory when the given path does not exist.
		if (! new File(mPath).exists()) {
			mPath = FileUtils.getRootDirectory();
		}
		
		setHeader(mPath);
		mLv = (ListView) v.findViewById(R.id.lv);
		mFileList = getFileList(mPath);
		mFileArrayAdapter = new FileArrayAdapter(context, mFileList);
		mLv.setAdapter(mFileArrayAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (! navigateFileSystem(position, mFileList)) {
					// Directory entries are handled inside navigateFileSystem, so only a file name
					// reaches here, with mPath still naming its directory.
					mFileName = mFileList.get(position);
					mAlertDialog.dismiss();
				}
			}
		});

		mDialog = new AlertDialog.Builder(context);
		mDialog.
		setTitle(R.string.title_open_file).
		setIcon(R.drawable.folder).
		setView(v);

	}

	public final AlertDialog show() {
		
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}

	/**
	 * Returns null when the path cannot be listed, for example when it is not a directory.
	 * Otherwise it returns the sorted directories as "<name>", then the sorted file names, with
	 * "<..>" first when a parent entry is allowed.
	 */
	private ArrayList<String> getFileList(String path) {

		File[] fileArray;
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> dirList = new ArrayList<String>();
		ArrayList<String> resultList = new ArrayList<String>();

		File f = new File(path);

		fileArray = f.listFiles();
		if (fileArray == null) {
			resultList = null;
		} else {
			for (int i = 0; i < fileArray.length; i++) {
				if (fileArray[i].isDirectory()) {
					// "Archives" is only listed in the root directory, and only outside the sandbox.
					if (!fileArray[i].getName().equals("Archives")
							|| fileArray[i].getName().equals("Archives") && path.equals(FileUtils.getRootDirectory()) && !App.Preference.FileSystemSandbox.get()) {
						dirList.add("<" + fileArray[i].getName() + ">");
					}
				} else {
					fileList.add(fileArray[i].getName());
				}
			}
			Collections.sort(dirList);
			Collections.sort(fileList);

			// There is no parent entry at the root while sandboxed, which keeps browsing under the
			// root, and none at the file system's top either.
			if (path.equals(FileUtils.getRootDirectory())) {
				if (!App.Preference.FileSystemSandbox.get()) {
					dirList.add(0, "<..>");
				}
			}
			else if (!path.equals(File.separator)) {
				dirList.add(0, "<..>");
			}
			resultList.clear();
			resultList.addAll(dirList);
			resultList.addAll(fileList);
		}
		return resultList;
	}

	public final boolean navigateFileSystem(int position, ArrayList<String> fileList) {
		
		String fileName = fileList.get(position);
		String tmpPath;

		// A leading "<" marks a directory entry built by getFileList.
		if (fileName.substring(0, 1).equals("<")) {
			// Path is dir since starts with "<".
			if (fileName.equals("<..>")) {
				tmpPath = new File(mPath).getParent();
			} else {
				// Strips the brackets to get the directory name, so "<Music>" gives "Music" under
				// the current path.
				tmpPath = mPath + File.separator
						+ fileName.substring(1, fileName.length() - 1);
			}
			ArrayList<String> newFileList = getFileList(tmpPath);
			// If the directory cannot be listed, the current listing and path stay as they are,
			// but true is still returned, so the dialog stays open.
			if (newFileList != null) {
				mFileList = newFileList;
				mPath = FileUtils.fixPath(tmpPath);
				mFileArrayAdapter.clear();
				mFileArrayAdapter.addAll(mFileList);
				mFileArrayAdapter.setNotifyOnChange(true);
				setHeader(mPath);
			}
			return true;
		}
		return false;
	}

	private void setHeader(String path) {
		
		String header = path;
		
		if (App.Preference.FileSystemSandbox.get()) {
			// In sandbox mode a small note is appended under the path; the header is parsed as
			// HTML so the tags take effect.
			header += "<small><tt><br><br>" + mContext.getResources().getString(R.string.dlg_filesystem_sandbox) + "</tt></small>";
		}
		
		mTvHeader.setText(Html.fromHtml(header));
	}

	public final String getFileName() {
		return mFileName;
	}

	/**
	 * The directory last shown, as normalised by fixPath; callers can combine it with getFileName.
	 */
	public final String getPath() {
		return mPath;
	}
}
