/*
 * Shows a dialog listing the files directly inside the Archives folder under the app's root
 * directory, and records the one the user taps. The constructor builds the list and the dialog,
 * and show() must then be called because the item click dismisses the dialog that show() stores.
 * After dismissal, callers read getFileName() and getPath() to locate the chosen archive; the name
 * stays empty if the dialog was closed without a pick.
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

public class RestoreDirectory {
    /**
     * Entries are file names wrapped in square brackets and sorted; the same list backs the
     * adapter, so click positions index straight into it.
     */
    private ArrayList<String> mFileList;
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mAlertDialog = null;
    private String mFileName = "";

    public RestoreDirectory(Context context) {
        ListView lv;

        View view = LayoutInflater.from(context).inflate(R.layout.dlg_tv_lv, null);
        ((TextView)view.findViewById(R.id.tvHeader)).setText(R.string.dlg_restore_header);

        lv = (ListView)view.findViewById(R.id.lv);
        mFileList = getFileList();
        lv.setAdapter(new FileArrayAdapter(context, mFileList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                mFileName = mFileList.get(position);
                // Strips the brackets added by getFileList, so "[backup.zip]" becomes
                // "backup.zip".
                mFileName = mFileName.substring(1, mFileName.length() - 1);
                mAlertDialog.dismiss();
            }
        });

        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(R.string.title_restore).setIcon(R.drawable.timer).setView(view);
    }

    public final AlertDialog show() {
        mAlertDialog = mDialog.show();
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAlertDialog.setCanceledOnTouchOutside(true);
        return mAlertDialog;
    }

    private ArrayList<String> getFileList() {
        int i;
        ArrayList<String> list = new ArrayList<String>();
        File file = new File(FileUtils.getRootDirectory() + File.separator + "Archives");
        // listFiles returns null when the folder is missing or cannot be read, and in that case
        // the method returns null instead of an empty list.
        File[] files = file.listFiles();
        if (files == null) {
            list = null;
        } else {
            for (i = 0; i < files.length; i++) {
                // Subfolders are left out, so only plain files are offered for restore.
                if (!files[i].isDirectory())
                    list.add("[" + files[i].getName() + "]");
            }
            Collections.sort(list);
        }

        return list;
    }

    public final String getFileName() {
        return mFileName;
    }

    public final String getPath() {
        return FileUtils.getRootDirectory() + File.separator + "Archives";
    }
}
