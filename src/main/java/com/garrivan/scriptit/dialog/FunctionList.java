/*
 * Lists the functions found in the editor text and selects the one tapped. initFunctionList scans
 * for each "function " occurrence and takes the name that follows. It records the offset where
 * each name starts. The names are sorted for the list, and a tap selects from that offset over the
 * name's length.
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

public class FunctionList
{
	private LinedEdit mLinedEdit = null;
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * Maps a name to its start offset. A name defined twice keeps the later offset, because the
	 * later put overwrites.
	 */
	private Hashtable<String, Integer> mHashFunctionList = new Hashtable<String, Integer>();
	private String[] mFunctionList = null; 
	
	public FunctionList(Context context, LinedEdit linedEdit)
	{
		mLinedEdit = linedEdit;

		View view = LayoutInflater.from(context).inflate(R.layout.dlg_tv_lv, null);
		
		((TextView) view.findViewById(R.id.tvHeader)).setText(R.string.dlg_functionlist_header);
		
		initFunctionList();
		
		mFunctionList = mHashFunctionList.keySet().toArray(new String[0]);
        Arrays.sort(mFunctionList);

        ListView lv = (ListView) view.findViewById(R.id.lv);

        lv.setAdapter(new ArrayAdapter<String>(context, R.layout.list_item_monospace, R.id.tvItem, mFunctionList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String functionName = mFunctionList[position];
				Integer startingPos = mHashFunctionList.get(functionName);

				// Selects exactly the name's characters, e.g. offset 10 and "foo" select 10 to 13.
				mLinedEdit.setSelection(startingPos, startingPos + functionName.length());
				mAlertDialog.dismiss();
			}
        	
        });

    	mDialog = new AlertDialog.Builder(context);
    	mDialog.setTitle("Function")
    	.setIcon(R.drawable.function)
    	.setView(view);
	}

	/**
	 * Stores the dialog for the item listener, resizes for the keyboard and allows outside-touch
	 * cancel.
	 */
	public final AlertDialog show()
	{
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		return mAlertDialog;
	}

	/**
	 * Example: "function  foo(a)": the keyword ends at 9, spaces are skipped to 10, and the name
	 * runs to '(' at 13, giving "foo" at 10. The match is a plain substring search, so "myfunction
	 * bar" also yields "bar".
	 */
	public final void initFunctionList()
	{
		String functionName = "";
		String keyword = "function ";
		int position = 0;
		int identifierStartPosition = -1;
		int identifierEndPosition = -1;
		String data = mLinedEdit.getText().toString();
		
		while (position < data.length())
		{
			int foundPosition = data.substring(position, data.length()).indexOf(keyword);
			if (foundPosition == -1) {
				break;
			}
			
			// found position is relative to the searched substring
			position = position + foundPosition + keyword.length();
			
			while (position < data.length() && data.charAt(position) == ' ')
			{
				position++;
			}
			// Text ending right after the keyword and spaces has no name, so the scan stops.
			if (position >= data.length()) {
				break;
			}
			identifierStartPosition = position;
			
			while (position < data.length() && data.charAt(position) != ' ' && data.charAt(position) != '(') {
				position++;
			}
			// A name that runs to the end of the text without ' ' or '(' is not recorded.
			if (position >= data.length()) {
				break;
			}
			identifierEndPosition = position;
			
			functionName = data.substring(identifierStartPosition, identifierEndPosition);
			// "function (" yields an empty name, which is skipped.
			if (functionName.length() > 0) {
				mHashFunctionList.put(functionName, identifierStartPosition);
			}
			
		}	
	}
}
