/*
 * Lets the user browse folders in a dialog and pick a file, under a download title and icon. It
 * starts at the given path, or at the root directory if that path is missing. Each tap goes
 * through navigateFileSystem. A "<folder>" or "<..>" entry relists the directory in place and
 * updates the header. A plain file name is saved in mFileName and the dialog closes. show() must
 * be called before the user taps, since the listener dismisses the dialog stored there.
 * getFileName and getPath then report the selection and the directory it was made in.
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
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Download
{
	/**
	 * Directory being listed. It is replaced only after getFileList succeeds for the new path.
	 */
	private String mPath;
    private ArrayList<String> mFileList;
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mAlertDialog = null;
    /**
     * "" until a file entry is tapped. Closing the dialog any other way leaves it empty.
     */
    private String mFileName = "";
    private FileArrayAdapter mFileArrayAdapter = null;
    private ListView mLv = null;
    private TextView mTvHeader;
    
	public Download(Context context, String path)
	{
        this.mPath = path;

		View view = LayoutInflater.from(context).inflate(R.layout.dlg_tv_lv, null);
		
		mTvHeader = (TextView) view.findViewById(R.id.tvHeader);
		// If the start path does not exist, browsing begins at the root directory instead.
		if (!new File(mPath).exists()) {
			mPath = FileUtils.getRootDirectory();
        }
		
		mTvHeader.setText(mPath);
		
		mLv = (ListView) view.findViewById(R.id.lv);
		
		mFileList = getFileList(mPath);
		
    	mFileArrayAdapter = new FileArrayAdapter(context, mFileList);
    	mLv.setAdapter(mFileArrayAdapter);
    	mLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
				// A false result means the entry is a plain file. mFileList was not touched, so
				// get(position) returns the tapped name.
				if (!navigateFileSystem(position, mFileList)) {
					mFileName = mFileList.get(position);
					// Relies on show() having set mAlertDialog.
					mAlertDialog.dismiss();
				}

			}
    	});
    	
    	mDialog = new AlertDialog.Builder(context);
    	mDialog.setTitle(R.string.title_download)
    	.setIcon(R.drawable.download).setView(view);
    	
	}
	
	/**
	 * Stores the dialog for the item listener. The window resizes with the soft keyboard, and an
	 * outside touch cancels without a selection.
	 */
	public final AlertDialog show()
	{
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}

	/**
	 * Builds "<..>", then sorted "<folder>" names, then sorted file names. The root with the
	 * sandbox on and "/" get no "<..>". Returns null if listFiles cannot read the directory.
	 */
	private ArrayList<String> getFileList(String path)
	{
		ArrayList<String> resultList = new ArrayList<String>();
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> dirList = new ArrayList<String>();
		
		File currentFiles[] = new File(path).listFiles();
		if (currentFiles == null) {
			return null;
		}
		
		for (int i = 0; i < currentFiles.length; i++) {
			if (currentFiles[i].isDirectory()) {
				// "Archives" is only listed in the root directory when the sandbox is off
				if ((!currentFiles[i].getName().equals("Archives")) || ((currentFiles[i].getName().equals("Archives")) && (path.equals(FileUtils.getRootDirectory())) && (!App.Preference.FileSystemSandbox.get()))) {
					dirList.add("<" + currentFiles[i].getName() + ">");
				}
			} else {
				fileList.add(currentFiles[i].getName());
			}
		}
		// Case-sensitive String order, so uppercase names come before lowercase ones in both
		// lists.
		Collections.sort(dirList);
		Collections.sort(fileList);
		if (path.equals(FileUtils.getRootDirectory())) {	
			if (!App.Preference.FileSystemSandbox.get()) {
				// "<..>" goes in after sorting, at index 0, so it is always the first row.
				dirList.add(0, "<..>");
			}
		} else if (!path.equals(File.separator)) {
			dirList.add(0, "<..>");
		}
	  	resultList.clear();
	  	resultList.addAll(dirList);
	  	resultList.addAll(fileList);
	  	return resultList;
	}

	/**
	 * Any entry starting with "<" counts as a folder and returns true, even if its listing fails
	 * and the view stays put. Example: in "/data/x", "<y>" leads to "/data/x/y" and "<..>" to
	 * "/data".
	 */
	public final boolean navigateFileSystem(int position, ArrayList<String> fileList)
	{
		boolean isFolder = true;
		String path;
		String itemName = fileList.get(position);
		if (itemName.substring(0 , 1).equals("<"))
		{
			if (itemName.equals("<..>")) {
				path = new File(mPath).getParent();
			} else {
				// Strips the brackets from "<name>" before joining it to the current path.
				path = mPath + File.separator + itemName.substring(1, itemName.length() - 1);
			}
			
			ArrayList<String> tmpList = getFileList(path);
			if (tmpList != null)
			{
				// State changes only on a successful listing, which keeps path, list and header in
				// step.
				mFileList = tmpList;
				mPath = path;
				mFileArrayAdapter.clear();
				mFileArrayAdapter.addAll(mFileList);
				mFileArrayAdapter.setNotifyOnChange(true);
				mTvHeader.setText(mPath);
			}

		} else {
			isFolder = false;
		}
		return isFolder;
	}
	
	public final String getFileName()
	{
		return mFileName;	
	}

	public final String getPath()
	{
		return mPath;
	}
}
