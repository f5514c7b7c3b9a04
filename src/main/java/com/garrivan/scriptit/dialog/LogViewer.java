/*
 * Shows a dialog that displays the device log, lets the user refresh, clear or copy it, and
 * highlights text matching a filter field. Reading runs in ReadLogTask. onPreExecute takes the
 * filter and shows a progress dialog on the UI thread. doInBackground runs logcat, trims the
 * output to MAX_LOG_SIZE characters and builds highlight spans with highlightLogUsingFilter.
 * onPostExecute puts the result in the text view and closes the progress dialog. show() starts the
 * first read, and the refresh and clear buttons start later ones, each as a new task.
 */
package com.garrivan.scriptit.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivan.scriptit.R;
import com.garrivan.scriptit.utilities.App;
import com.garrivan.scriptit.utilities.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogViewer {

	/**
	 * Upper bound, in characters, on the log text kept for display: 32768.
	 */
	private static final int MAX_LOG_SIZE = 32*1024;

	private Context mContext = null;
	private AlertDialog.Builder mDialog = null;

	private AlertDialog mAlertDialog = null;

	private TextView mTvItem = null;
	private EditText mEtInput = null;

	public LogViewer(Context context) {

		// The font size preference is read once here, so later changes to it do not affect an open
		// viewer.
		final Float prefTextSize = Float.valueOf(App.Preference.FontSize.get());			

		mContext = context;

		View v = LayoutInflater.from(mContext).inflate(R.layout.dlg_log, null);

		mTvItem = (TextView) v.findViewById(R.id.tvItem);
		// Placeholder shown until the first read finishes.
		mTvItem.setText(R.string.dlg_log_loading);
		mTvItem.setTextSize(prefTextSize);
		mEtInput = (EditText) v.findViewById(R.id.etInput);

		Button bt;

		bt = (Button) v.findViewById(R.id.bt_refresh);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startReadLogTask();
			}
		});
		
		bt  = (Button) v.findViewById(R.id.bt_clear);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearLog();
				startReadLogTask();
			}
		});

		bt = (Button) v.findViewById(R.id.bt_copy);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ClipboardManager clipBoard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the shown text as a plain string, without the highlight spans.
				clipBoard.setText(mTvItem.getText().toString());
			}
		});

		mDialog = new AlertDialog.Builder(context);
		mDialog.
		setTitle(R.string.title_log).
		setIcon(R.drawable.list2).
		setView(v);
	}

	public final AlertDialog show() {
		
		mAlertDialog = mDialog.show();
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mAlertDialog.setCanceledOnTouchOutside(true);
		// The read starts after the dialog is shown, so its progress dialog appears over the
		// viewer.
		startReadLogTask();
		return mAlertDialog;
	}

	private class ReadLogTask extends AsyncTask<String, Void, SpannableString> {

		private ProgressDialog progressDialog = null;
		private String mFilter = null;

		@Override
		protected void onPreExecute() {

            // The filter is copied here on the UI thread, because doInBackground runs on a worker
            // thread and uses only this copy.
            mFilter = mEtInput.getText().toString();
			
			progressDialog = ProgressDialog.show(mContext,
					"",
					mContext.getResources().getString(R.string.dlg_log_reading));
		}

		@Override
		protected SpannableString doInBackground(String ... params) {

			StringBuffer log = new StringBuffer();
			Process process = null;
			try {
				// The -d option dumps the current log and exits instead of following it.
				process = Runtime.getRuntime().exec("logcat -d");
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
				// If the pipe has nothing yet, waits once for one second before the check below.
				if (! bufferedReader.ready()) {
					Thread.sleep(Constants.Time.SECOND_IN_MS);
				}
				// Read only if logcat has produced output after waiting up to one second.
				if (bufferedReader.ready()) {
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						log.append(line + "\n");
					}
				}
			}
			catch (InterruptedException e) {
				// If the wait is interrupted, nothing is read, and the empty-log message is shown.
				Log.i("scriptit", "LogDialog ReadLogTask.doInBackground() exception: " + e.getMessage());
			}
			catch (IOException e) {
				Log.i("scriptit", "LogDialog ReadLogTask.doInBackground() exception: " + e.getMessage());
				// The I/O failure is shown in place of the log, after any lines already read.
				log.append("The log could not be read: " + e.getMessage());
			}
			finally {
				// Ends logcat and closes its output, which the reader reads from.
				if (process != null) {
					process.destroy();
				}
			}

			if (log.length() == 0) {
				// Output that is empty, either because there were no lines or because none arrived
				// within the wait, shows a placeholder message instead of a blank view.
				log.append(mContext.getResources().getString(R.string.dlg_log_empty));
			}

			// keep log's last MAX_LOG_SIZE characters
			if (log.length() > MAX_LOG_SIZE) {
				// Cuts at the first line start after the excess, and also drops the final newline.
				// For example, 40000 characters gives an excess of 7232, and the text is kept from
				// just past the first newline at or after 7232. With no newline there but the final
				// one, it is kept from 7232.
				int i = log.indexOf("\n", log.length() - MAX_LOG_SIZE) + 1;
				log = new StringBuffer(log.subSequence((i > 0 && i < log.length()) ? i : log.length() - MAX_LOG_SIZE, log.length() - 1));
			}

			return highlightLogUsingFilter(log.toString(), mFilter);
		}

		@Override
		protected void onPostExecute(SpannableString result) {

			mTvItem.setText(result);
			progressDialog.dismiss();
		}
	}

	public final void startReadLogTask() {
		// An AsyncTask instance can run only once, so each read builds a new task.
		new ReadLogTask().execute();
	}

	public final void clearLog() {
		
		try {
			// Waits for the clear, so that the read after it sees the emptied log.
			Runtime.getRuntime().exec("logcat -c").waitFor();
		}
		catch (IOException e) {
			Log.i("scriptit", "LogDialog clearLog() exception: " + e.getMessage());
		}
		catch (InterruptedException e) {
			Log.i("scriptit", "LogDialog clearLog() exception: " + e.getMessage());
		}
	}

	/**
	 * Marks every non-overlapping, case-insensitive match of filter in s with a blue foreground
	 * span. For example, filter "err" in "Error error" spans 0 to 3 and 6 to 9. The search resumes
	 * just after each match, so "aa" in "aaa" marks only 0 to 2.
	 */
	public final SpannableString highlightLogUsingFilter(String s, String filter) {

		final int color = Color.parseColor("#287AA9");
		final SpannableString text = new SpannableString(s);

		// An empty filter returns the text with no spans.
		if (filter.length() > 0) {
			int currPos;
			int nextPos;
			int offset;
			
			String haystack = s.toLowerCase();
			String needle = filter.toLowerCase();
			
			int haystackLength = haystack.length();
			int needleLength = needle.length();
			
			if (haystackLength > 0) {
				for (currPos = 0; currPos < haystackLength; ) {
					// offset is relative to currPos, so it is added back to get the match's
					// position in the whole text.
					offset = haystack.substring(currPos).indexOf(needle);
					if (offset == -1) {
						return text;
					}
					nextPos = currPos + offset;
					currPos = nextPos + needleLength;
					text.setSpan(new ForegroundColorSpan(color), nextPos, currPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return text;
	}
	
}
