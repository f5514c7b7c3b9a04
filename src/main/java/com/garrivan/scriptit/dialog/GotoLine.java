/*
 * Dialog that asks for a line number and moves the editor there when OK is pressed.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.widget.LinedEdit;

public class GotoLine
{
	private LinedEdit mLinedEdit = null;
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private EditText mEditTextLineNo = null;
		
	public GotoLine(Context context, LinedEdit linedEdit)
	{
		
		mLinedEdit = linedEdit;
		
		View view = LayoutInflater.from(context).inflate(R.layout.line_number, null);

		mEditTextLineNo = (EditText) view.findViewById(R.id.et_input);
		
		Button bt =(Button) view.findViewById(R.id.bt_ok);
		bt.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String lineNo = mEditTextLineNo.getText().toString();

				// Empty input only closes the dialog. Other input goes through Integer.parseInt,
				// which throws on text that is not a whole number.
				if (lineNo.length() > 0)
				{
					// The typed number is decremented before it is passed to setLine.
					mLinedEdit.setLine(Integer.parseInt(lineNo) - 1);
				}
				
				// Runs for empty and non-empty input alike, so OK always closes the dialog.
				mAlertDialog.dismiss();
			}
		});
		
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle("Line")
		.setIcon(R.drawable.field_numeric)
		.setView(view);
	}

	/**
	 * Keeps the dialog for the OK handler, resizes for the keyboard and allows outside-touch
	 * cancel.
	 */
	public final AlertDialog show()
	{
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}
}
