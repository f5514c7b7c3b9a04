/*
 * Shows a save dialog that lets the user browse folders, create a folder and enter a file name,
 * then reports the chosen folder and name. mPath holds the folder being shown and is shared by the
 * list builder, the navigation handler, the header and the create-folder button. Every navigation
 * rebuilds mFileList and refills the single adapter, so list positions stay in step with it.
 * Callers call show(), wait for dismissal, then read getFileName() and getPath(); the name stays
 * empty unless Save was pressed.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.adapter.FileArrayAdapter;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SaveFile {
    private Context mContext;
    private ArrayList<String> mFileList;
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mAlertDialog = null;
    private FileArrayAdapter mFileArrayAdapter = null;
    private ListView mLv = null;
    private Button mBtSave = null;
    private EditText mEtFileName = null;
    private String mSaveAsFileName = "";
    private String mPath;
    private LinearLayout mLlSave = null;
    private TextView mTvHeader;

    public SaveFile(Context context, String path, String fileName) {
        mContext = context;
        mPath = FileUtils.fixPath(path);
        mSaveAsFileName = "";

        //
        // set dialog look from inflated xml
        //
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_save_file, null);
        mTvHeader = (TextView)view.findViewById(R.id.tvHeader);

        // A start path that does not exist falls back to the root directory, so browsing begins in
        // the root rather than in a missing folder.
        if (!new File(mPath).exists())
            mPath = FileUtils.getRootDirectory();
        setHeader(mPath);

        Button btCreateFolder = (Button) view.findViewById(R.id.bt_ok2);
        btCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new folder is created inside the folder currently shown; when that dialog
                // closes, the list is rebuilt from mPath so the folder appears without navigating
                // away.
                final CreateFolder createFolderDialog = new CreateFolder(mContext, null, mPath);
                AlertDialog tmpAlertDialog = createFolderDialog.show();
                tmpAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //Update the list and adapter
                        mFileList = getFileList(mPath);
                        mFileArrayAdapter.clear();
                        mFileArrayAdapter.addAll(mFileList);
                        mFileArrayAdapter.setNotifyOnChange(true);
                    }
                });
            }
        });

        mLv = (ListView)view.findViewById(R.id.lv);
        mFileList = getFileList(mPath);
        mFileArrayAdapter = new FileArrayAdapter(context, mFileList);
        mLv.setAdapter(mFileArrayAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                navigateFileSystem(position, mFileList);
            }
        });

        mLlSave = (LinearLayout)view.findViewById(R.id.ll_save);
        // Save controls are visible unless the current folder is the root directory and the
        // sandbox preference is on, so with the sandbox on this dialog only saves into subfolders.
        mLlSave.setVisibility(!FileUtils.getRootDirectory().equals(mPath) || !App.Preference.FileSystemSandbox.get() ?
                View.VISIBLE : View.GONE);

        mEtFileName = (EditText)view.findViewById(R.id.et_input);
        mEtFileName.setText(fileName);
        mBtSave = (Button)view.findViewById(R.id.bt_ok);
        mBtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSaveAsFileName = mEtFileName.getText().toString();
                // mAlertDialog is set by show(), which must have run before this button can be
                // pressed.
                mAlertDialog.dismiss();
            }
        });

        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(R.string.title_save_file).setIcon(R.drawable.diskette).setView(view);
    }

    public final AlertDialog show() {
        mAlertDialog = mDialog.show();
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAlertDialog.setCanceledOnTouchOutside(true);
        return mAlertDialog;
    }

    /**
     * Builds the entries for one folder: only subfolders, each wrapped as "<name>" and sorted,
     * with "<..>" put first when going up is allowed; plain files are never listed. It returns
     * null when the folder cannot be listed, and navigateFileSystem uses that to stay where it is.
     */
    private ArrayList<String> getFileList(String path) {
        int i;
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<String> folderList = new ArrayList<String>();
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            list = null;
        } else {
            for (i = 0; i < files.length; i++) {
                // the Archives folder is only listed in the root directory when the sandbox is off
                if (files[i].isDirectory() &&
                        (!files[i].getName().equals("Archives") ||
                                files[i].getName().equals("Archives") && path.equals(FileUtils.getRootDirectory()) && !App.Preference.FileSystemSandbox.get())) {
                    folderList.add("<" + files[i].getName() + ">");
                }
            }
            Collections.sort(folderList);
            // "<..>" is offered at the root directory only with the sandbox off, and in every
            // other folder except the filesystem root "/", which has no parent.
            if (path.equals(FileUtils.getRootDirectory())) {
                if (!App.Preference.FileSystemSandbox.get()) {
                    folderList.add(0, "<..>");
                }
            } else {
                if (!path.equals(File.separator)) {
                    folderList.add(0, "<..>");
                }
            }
            list.clear();
            list.addAll(folderList);
        }
        return list;
    }

    /**
     * Opens the folder entry at position and returns true; entries not starting with '<' are
     * ignored and return false. For example, at /x/app tapping "<scripts>" targets /x/app/scripts,
     * while "<..>" targets /x. Nothing changes if the target folder cannot be listed.
     */
    public final boolean navigateFileSystem(int position, ArrayList<String> fileList) {
        boolean bHandle = false;

        String fileName = fileList.get(position);
        if (fileName.substring(0, 1).equals("<")) {
            bHandle = true;
            String tmpPath;
            if (fileName.equals("<..>")) {
                tmpPath = new File(mPath).getParent();
            } else {
                tmpPath = mPath + File.separator + fileName.substring(1, fileName.length() - 1);
            }

            ArrayList<String> tmpFileList = getFileList(tmpPath);
            if (tmpFileList != null) {
                mFileList = tmpFileList;
                // mPath, the save row, the adapter contents and the header are updated together so
                // that all of them describe the new folder.
                mPath = FileUtils.fixPath(tmpPath);
                mLlSave.setVisibility(!FileUtils.getRootDirectory().equals(mPath) || !App.Preference.FileSystemSandbox.get() ?
                        View.VISIBLE : View.GONE);
                mFileArrayAdapter.clear();
                mFileArrayAdapter.addAll(mFileList);
                mFileArrayAdapter.setNotifyOnChange(true);
                setHeader(mPath);
            }
        }
        return bHandle;
    }

    /**
     * The header is built as HTML so the sandbox notes render as small monospace lines under the
     * path; the create-folder hint appears only at the root, where the save row is hidden.
     */
    private void setHeader(String path) {
        String header = path;
        if (App.Preference.FileSystemSandbox.get()) {
            header += "<small><tt><br><br>" + mContext.getResources().getString(R.string.dlg_filesystem_sandbox) + "</tt></small>";
            if (path.equals(FileUtils.getRootDirectory())) {
                header += "<small><tt><br><br>" + mContext.getResources().getString(R.string.dlg_save_create_folder_first) + "</tt></small>";
            }
        }
        mTvHeader.setText(Html.fromHtml(header));
    }

    public final String getFileName() {
        return mSaveAsFileName;
    }

    public final String getPath() {
        return mPath;
    }
}
