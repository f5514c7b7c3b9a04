/*
 * Shows the bundled change_log.htm asset as styled text in a dialog with the app icon and a
 * what's-new title. The asset is read and converted once in the constructor, and show() only
 * displays the prepared builder.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.lang.JsUrl;

public class ChangeLog {

	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;

	public ChangeLog(Context context) {
		
		String html = "";
		
		try
		{
			// If reading fails, the trace is printed and html keeps its initial value, so no text
			// is shown.
			html = JsUrl.readAssetString(context, "change_log.htm");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		View view = LayoutInflater.from(context).inflate(R.layout.dlg_change_log, null);

		TextView tv = (TextView) view.findViewById(R.id.tvItem);

		// Html.fromHtml turns tags such as bold and line breaks into styled text; the empty string
		// left by a failed read gives an empty view.
		tv.setText(Html.fromHtml(html));
		
		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.title_whats_new).setIcon(
				R.mipmap.ic_launcher).setView(view);
	
	}

	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);

		return mAlertDialog;
		
	}

	
}
