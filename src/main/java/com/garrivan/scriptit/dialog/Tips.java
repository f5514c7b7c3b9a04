/*
 * Shows one HTML tip at a time, loaded from an asset in TIPS. It starts at the index saved in the
 * TipNumber preference. Previous and next step through the list and wrap around at both ends. On
 * dismiss the index moves one further and is saved, so the next opening shows the following tip.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.lang.JsUrl;
import com.garrivan.scriptit.utilities.App;

public class Tips
{
	/**
	 * The display order of the tips. An index from the preference picks the starting entry.
	 */
	static final String TIPS[] =
	{
		"tips/first_tip.htm",
		"tips/filesystem.htm",
		"tips/use_a_template.htm",
		"tips/make_a_directory.htm",
		"tips/console.htm",
		"tips/undo_redo.htm",
		"tips/use_snippet.htm",
		"tips/layout.htm",
		"tips/backup.htm",
		"tips/restore.htm",
		"tips/format.htm",
		"tips/log.htm",
		"tips/shortcut.htm",
		"tips/get_help.htm",
		"tips/blog.htm"
	};

	private Context				mContext     = null;
	private AlertDialog.Builder	mDialog      = null;
	private AlertDialog       	mAlertDialog = null;
	private TextView			mTvItem      = null;
	/**
	 * The index of the tip on screen. It can be out of range if the stored preference is, in which
	 * case readTip shows the missing-tip text.
	 */
	private int                 mTipNumber   = 0;

	//-------------------------------------------
	/**
	 * Constructor
	 * @param context - calling activity
	 */
	public Tips(Context context)
	{
		mContext = context;

		// parseInt throws if the stored preference is not a whole number.
		mTipNumber = Integer.parseInt(App.Preference.TipNumber.get());

		View v = LayoutInflater.from(mContext).inflate(R.layout.dlg_tips, null);

		mTvItem = (TextView) v.findViewById(R.id.tvItem);
		mTvItem.setText(Html.fromHtml(readTip()));

		Button btPrevious = (Button) v.findViewById(R.id.bt_previous);
		btPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Wraps from the first tip to the last. With 15 entries, 0 goes to 14.
				mTipNumber = (mTipNumber == 0 ? TIPS.length - 1 : mTipNumber - 1);
				mTvItem.setText(Html.fromHtml(readTip()));
			}
		});

		Button btNext = (Button) v.findViewById(R.id.bt_next);
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Wraps past the last tip back to 0. With 15 entries, 14 goes to 0.
				mTipNumber = (mTipNumber + 1 >= TIPS.length ? 0 : mTipNumber + 1);
				mTvItem.setText(Html.fromHtml(readTip()));
			}
		});

		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.title_tips).
		setIcon(R.drawable.lightbulb_on).
		setView(v);
	}
	//-------------------------------------------
	/**
	 * Shows the dialog
	 */
	public final AlertDialog show()
	{
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Advance so the next showing starts at a new tip
				mTipNumber = (mTipNumber + 1 >= TIPS.length ? 0 : mTipNumber + 1);
				App.Preference.TipNumber.set(String.valueOf(mTipNumber));
			}
		});
		return mAlertDialog;
	}
	//-------------------------------------------
	// Retrieves the current tip
	final String readTip()
	{
		String tip = "";

		try
		{
			// An out-of-range mTipNumber throws here as well, and the catch below handles it.
			tip = JsUrl.readAssetString(mContext, TIPS[mTipNumber]);
		}
		catch (Exception e2)
		{
			// Any failure to read, including a bad index, shows the resource's missing-tip text
			// instead of an empty dialog.
			tip = mContext.getResources().getString(R.string.dlg_tips_missing);
		}

		return tip;
	}
}
