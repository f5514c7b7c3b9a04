/*
 * Asks for a folder name and creates that folder, with any missing parents, inside the path given
 * to the constructor. OK tries the creation and then dismisses in one step. If mkdirs fails, a
 * toast names the full path, and the dialog still closes. Callers can then read getFolderName() to
 * get the text that was entered.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.FileUtils;

import java.io.File;

public class CreateFolder {

	private Context mContext = null;
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private EditText mEtFolderName  = null;
	private String mFolderName = "";
	private String mPath = "";

	public CreateFolder(Context context, String title, String path) {
		
		mPath = FileUtils.fixPath(path);
		
		mContext = context;

		View view = LayoutInflater.from(context).inflate(R.layout.create_folder, null);

		mEtFolderName = (EditText) view.findViewById(R.id.et_input);

		// ok button
		Button btOK = (Button) view.findViewById(R.id.bt_ok);
		btOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mFolderName = mEtFolderName.getText().toString();
				
				// An empty name skips creation but still closes the dialog.
				if(mFolderName.length() > 0)
				{
					File f = new File(mPath + File.separator + mFolderName);
					// mkdirs also returns false when the folder already exists, so an existing
					// name produces the error toast too.
					if(!f.mkdirs())
					{
						Toast.makeText(mContext, mContext.getResources().getString(R.string.dlg_create_folder_error_create_directory).replace("%s", mPath + File.separator + mEtFolderName.getText().toString()), Toast.LENGTH_SHORT).show();
					}
				}
				
				mAlertDialog.dismiss();
			}

		});

		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		// A null title falls back to the default create-folder string.
		mDialog.setTitle(title == null ? context.getResources()
				.getString(R.string.title_create_folder) : title)
				.setIcon(R.drawable.folder_add).setView(view);

	}

	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);

		return mAlertDialog;
		
	}

	/**
	 * Returns the entered text even when creation failed, and an empty string if OK was never
	 * pressed.
	 */
	public final String getFolderName() {
		return mFolderName;
	}
	
	
}
