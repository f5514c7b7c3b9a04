/*
 * Builds a titled message box from the dlg_alert layout, whose single OK button dismisses it. The
 * constructor only prepares a builder. show() displays the box and returns at once.
 * showWaitOnDismiss() displays it and keeps the caller waiting until it closes, by running a
 * nested message loop on the calling thread.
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

public class Alert {

	private AlertDialog.Builder mDialog = null;
	/**
	 * Assigned only when the dialog is shown; the OK listener dismisses through it, so one of the
	 * show methods must have run before any click.
	 */
	private AlertDialog mAlertDialog = null;

	public Alert(Context context, String title, String message) {

		View view = LayoutInflater.from(context).inflate(R.layout.dlg_alert,
				null);

		TextView tv = (TextView) view.findViewById(R.id.tvItem);
		tv.setText(message);

		// ok button
		Button btOK = (Button) view.findViewById(R.id.bt_ok);
		btOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}

		});

		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(title).setIcon(R.drawable.info).setView(view);

	}

	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A tap outside the box also dismisses it, and that ends a showWaitOnDismiss() wait just
		// as OK does.
		mAlertDialog.setCanceledOnTouchOutside(true);

		return mAlertDialog;

	}

	/**
	 * Shows the dialog and blocks in a nested message loop until it is
	 * dismissed; the dismiss handler breaks out of the loop by throwing.
	 */
	public final void showWaitOnDismiss() {
		// The Handler is created on the calling thread and so posts to that thread's Looper, so
		// this method needs a thread that has one.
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
			// This loop keeps dispatching events while the dialog is up. It ends only when the
			// handler's RuntimeException propagates out, and the empty catch absorbs that
			// exception so the method returns normally.
			Looper.loop();
		}
		catch (RuntimeException e2)
		{
		}
	}

}
