/*
 * Presents a prompt with one radio button per choice, plus OK and Cancel, and reports the chosen
 * index to a caller that waits. The constructor creates the buttons and keeps the current pick in
 * mSelected. showWaitOnDismiss() shows the dialog and runs a nested message loop on the calling
 * thread until it is dismissed. It then returns the pick only if OK closed the dialog. Cancel or a
 * tap outside leaves hasClickedOK false.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrivan.scriptit.R;

public class Choice {

	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * Stays -1 when defChoice lies outside 0 to choices.length-1 and no button is tapped, so OK
	 * then also returns -1.
	 */
	private int mSelected = -1;
	private boolean hasClickedOK = false;

	public Choice(Context context, String title, String prompt, String choices[], int defChoice) {

		View view = LayoutInflater.from(context).inflate(R.layout.dlg_choice,
				null);

		TextView tv = (TextView) view.findViewById(R.id.tvItem);
		tv.setText(prompt);

		// using a radio group add the choices dynamically
		RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg);
		RadioButton rbDef = null;
		
		for (int i = 0; i < choices.length; i++) {
			RadioButton rb = new RadioButton(context);
			rb.setText(choices[i]);
			// The tag carries the button's index for the click listener; tapping the third button
			// sets mSelected to 2.
			rb.setTag(i);
			if (defChoice == i) {
				rbDef = rb;
				mSelected = defChoice;
			}
			rb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSelected = (Integer) ((RadioButton) v).getTag();
				}

			});

			rg.addView(rb);
		}
		
		// setChecked does not fire the click listener, which is why the loop already copied
		// defChoice into mSelected.
		if (rbDef != null)
			rbDef.setChecked(true);

		// ok button
		Button btOK = (Button) view.findViewById(R.id.bt_ok);
		btOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hasClickedOK = true;
				// The flag is set before dismiss, because dismissal ends the wait and the return
				// value is read right after.
				mAlertDialog.dismiss();
			}

		});

		// cancel button
		Button btCancel = (Button) view.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}

		});

		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(title).setIcon(R.drawable.help).setView(view);

	}

	/**
	 * Shows the dialog and blocks until it is dismissed.
	 * 
	 * @return the selected index, or -1 if OK was not clicked
	 */
	public final int showWaitOnDismiss() {

		// The Handler is bound to the calling thread's Looper. Its message throws, and that
		// exception is what ends Looper.loop() below.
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
			Looper.loop();
		}
		catch (RuntimeException e2)
		{
		}
		
		return hasClickedOK ? mSelected : -1;
	}

}
