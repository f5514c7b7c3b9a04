/*
 * Shows a checkbox dialog for picking several items from a list of choices and blocks the caller
 * until the dialog closes. The constructor copies the default picks into mChoiceList and keeps
 * that list in step with each checkbox as it is toggled. showWaitOnDismiss shows the dialog and
 * runs a nested message loop until the dismiss listener posts a message that ends it. It then
 * returns the picks only if OK was pressed.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivan.scriptit.R;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoice {
	
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private List<Integer> mChoiceList = null;
	/**
	 * Set only by the OK button; cancel, back and outside touches leave it false, so the caller
	 * gets an empty list.
	 */
	private boolean hasClickedOK = false;

	public MultipleChoice(Context context, String title, String prompt, String[] choices, List<Integer> defChoices) {

		// defChoices must be an ArrayList, since it is cast before cloning; toggles change only
		// the copy, so the caller's list stays as passed.
		mChoiceList = (List<Integer>) (((ArrayList<Integer>) defChoices).clone());
		
        View v = LayoutInflater.from(context).inflate(R.layout.dlg_multiple_choice, null);

		TextView tvItem = (TextView) v.findViewById(R.id.tvItem);
		tvItem.setText(prompt);
        
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_container);
        
		for (int index = 0; index < choices.length; index++) {             
			CheckBox cb = new CheckBox(context);                        
			cb.setText(choices[index]);
			// The tag carries the choice index that the listener adds to or removes from
			// mChoiceList.
			cb.setTag(index);
			
			if (mChoiceList.contains(index)) {
				cb.setChecked(true);
			}
					
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					Integer index = (Integer) buttonView.getTag();
					
					if (isChecked) {
						if (! mChoiceList.contains(index)) {
							mChoiceList.add(index);
						}
					} else {
						if (mChoiceList.contains(index)) {
							// index is an Integer, so this removes that value rather than the
							// element at that position.
							mChoiceList.remove(index);
						}
					}
				}
			});
			
			layout.addView(cb);
		}
	        
		Button button = (Button) v.findViewById(R.id.bt_ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				
				hasClickedOK = true;
				mAlertDialog.dismiss();
			}
		});

		button = (Button) v.findViewById(R.id.bt_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				
				mAlertDialog.dismiss();
			 }
		});
		
		mDialog = new AlertDialog.Builder(context);
		mDialog.
		setTitle(title).
		setIcon(R.drawable.help).
		setView(v);
	}
	
	public final List<Integer> showWaitOnDismiss()
	{
		// The handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one, such as the UI thread.
		final Handler handler = new Handler()
		{
	        // Throwing here ends the nested Looper.loop() below.
			@Override
	        public void handleMessage(Message mesg)
			{
	            throw new RuntimeException();
	        }
	    };
	    
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
	    
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Create message.
				handler.sendMessage(handler.obtainMessage());
			}
	    });

		// Block until the dialog is dismissed.
		try {
			// Dispatches this thread's messages, the dialog's own included, until the handler's
			// exception breaks out; that exception is caught and ignored.
			Looper.loop();
		}
		catch(RuntimeException e) {
			
		}
		
		if (hasClickedOK) {
			return mChoiceList;
		}
		
		// Returns a new empty list rather than null, so callers can use the result without
		// checking for null.
		return new ArrayList<Integer>();
	 }
}
