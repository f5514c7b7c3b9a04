/*
 * Asks a yes/no question with OK and Cancel buttons and records in mValue which one closed the
 * dialog. show() returns straight away. showWaitOnDismiss() keeps the calling thread in a nested
 * message loop until the dialog is dismissed, then returns mValue. Any other way of closing, such
 * as a tap outside, leaves mValue at its current value.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrivan.scriptit.R;

public class Confirm {

	private Context mContext = null;
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private TextView mTvItem = null;

	/**
	 * The button listeners write this before calling dismiss, so it is settled by the time the
	 * dismiss listener ends the wait.
	 */
	private boolean mValue = false;

	public Confirm(Context context, String title, String message) {
		mContext = context;

		View view = LayoutInflater.from(mContext).inflate(R.layout.dlg_confirm,
				null);

		mTvItem = (TextView) view.findViewById(R.id.tvItem);
		mTvItem.setText(message);

		// ok button
		Button btOK = (Button) view.findViewById(R.id.bt_ok);
		btOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mValue = true;
				mAlertDialog.dismiss();
			}

		});

		// cancel button
		Button btCancel = (Button) view.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mValue = false;
				mAlertDialog.dismiss();
			}

		});

		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(title).setIcon(R.drawable.help).setView(view);

	}

	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);

		return mAlertDialog;
		
	}

	/**
	 * Shows the dialog and blocks until it is dismissed.
	 * 
	 * @return true if OK was clicked
	 */
	public final boolean showWaitOnDismiss() {

		// The Handler is tied to the calling thread's Looper. Its message raises the
		// RuntimeException that unwinds out of Looper.loop() below. The empty catch absorbs it so
		// execution reaches the return.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message mesg)
			{
				throw new RuntimeException();
			}
		};

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);

		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				handler.sendMessage(handler.obtainMessage());
			}
		});

		try
		{
			// Events, including the button clicks, are dispatched from inside this call while the
			// method waits.
			Looper.loop();
		}
		catch (RuntimeException e2)
		{
		}
		
		return mValue;
	}

}
