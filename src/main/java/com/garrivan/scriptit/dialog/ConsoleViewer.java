/*
 * Shows the text collected in App.Console, at the font size from preferences, with buttons to
 * clear it and to copy it to the clipboard. The console is read once, when the viewer is built, so
 * output added later appears only in a new viewer.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;

public class ConsoleViewer {

	private Context mContext = null;
	private AlertDialog.Builder mDialog = null;
	private AlertDialog mAlertDialog = null;
	private TextView mTvItem = null;

	public ConsoleViewer(Context context) {
		mContext = context;

		// setTextSize takes the float in scaled pixels, so the preference value is converted
		// first.
		Float prefTextSize = Float.valueOf(App.Preference.FontSize.get());
		String console = "";
		
		// An empty console shows a placeholder string instead of a blank view.
		if(App.Console.get().length() == 0)
		{
			console = context.getResources().getString(R.string.dlg_console_empty);
		} else {
			console = App.Console.get();
		}

		View view = LayoutInflater.from(mContext).inflate(R.layout.dlg_console,
				null);

		mTvItem = (TextView) view.findViewById(R.id.tvItem);
		mTvItem.setText(console);
		mTvItem.setTextSize(prefTextSize);

		// clear button
		Button btClear = (Button) view.findViewById(R.id.bt_clear);
		btClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the shared console store as well as this view.
				App.Console.set("");
				mTvItem.setText(R.string.dlg_console_empty);
			}

		});
		
		// copy button
		Button btCopy = (Button) view.findViewById(R.id.bt_copy);
		btCopy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clipBoard = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);

				// Copies whatever the view currently shows, so after Clear the placeholder text is
				// what gets copied.
				clipBoard.setText(mTvItem.getText().toString());
			}

		});
		
		// create dialog box
		mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.title_console).setIcon(R.drawable.monitor)
				.setView(view);

	}

	public final AlertDialog show() {

		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);

		return mAlertDialog;
		
	}

}
