/*
 * Shows a dialog listing script errors and moves the editor to the line of the one tapped.
 * initErrorList splits the text on "__ERROR__" and reads each piece's line number. It maps each
 * error text to that number. The keys are sorted for display, and a tap passes the line minus one
 * to LinedEdit.setLine.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.widget.LinedEdit;

import java.util.Arrays;
import java.util.Hashtable;

public class ErrorList
{
	
	private LinedEdit mLinedEdit = null;
	private String mManyErrors = null;
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * Keyed by the full error text, so identical error strings collapse into one row.
	 */
	private Hashtable<String, Integer> mHashErrorList = new Hashtable<String, Integer>();
	private String[] mErrorList = null; 
	
	public ErrorList(Context context, LinedEdit linedEdit, String manyErrors)
	{
		mLinedEdit = linedEdit;
		mManyErrors = manyErrors;

		View view = LayoutInflater.from(context).inflate(R.layout.dlg_tv_lv, null);
		
		((TextView) view.findViewById(R.id.tvHeader)).setText("Go to one of these functions");
		
		initErrorList();
		
		// Hashtable keys have no order, so the sort fixes the display order that the click
		// position indexes into.
		mErrorList = mHashErrorList.keySet().toArray(new String[0]);
        Arrays.sort(mErrorList);

        ListView lv = (ListView) view.findViewById(R.id.lv);

        lv.setAdapter(new ArrayAdapter<String>(context, R.layout.list_item_monospace, R.id.tvItem, mErrorList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String errorName = mErrorList[position];
				Integer line = mHashErrorList.get(errorName);

				// The stored number is decremented before it is passed to setLine.
				mLinedEdit.setLine(line - 1);
				mAlertDialog.dismiss();
			}
        	
        });

    	mDialog = new AlertDialog.Builder(context);
    	mDialog.setTitle("Error")
    	.setIcon(R.drawable.risk)
    	.setView(view);
	}

	/**
	 * Keeps the dialog so a tap can dismiss it. The window resizes for the soft keyboard, and an
	 * outside touch cancels.
	 */
	public final AlertDialog show()
	{
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}

	public final void initErrorList()
	{
		String[] errors = mManyErrors.split("__ERROR__");
		int line;
		
		// each error carries its line number between '#' and ')'
		for (int i = 0; i < errors.length; i++) {
			// Example: "bad call (#12) here" gives "12) here" after the '#', then "12". A piece
			// with no '#', such as an empty first piece when the text starts with the separator,
			// makes the index 1 lookup throw.
			line = Integer.parseInt((errors[i].split("#")[1]).split("\\)")[0]); 
			mHashErrorList.put(errors[i], line);	
		}
	}
}
