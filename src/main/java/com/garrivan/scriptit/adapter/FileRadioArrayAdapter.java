package com.garrivan.scriptit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrivan.scriptit.R;

import java.util.ArrayList;

/**
 * Uses the same "<dir>" and "[archive]" entry encoding as FileArrayAdapter, and adds a single
 * selection tracked by row position.
 */
public class FileRadioArrayAdapter extends ArrayAdapter<String> {
	private final Context mContext;
	private final ListView mListView;
	private ArrayList<String> mValues;

	/**
	 * -1 means no row is selected.
	 */
	private int mSelected = -1; // nothing selected

	public FileRadioArrayAdapter(Context context, ListView lv, ArrayList<String> values) {
		super(context, R.layout.file_list_rdo, values);

		mContext = context;
		mListView = lv;
		mValues = values;

		// remember the clicked row as the selection
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				mSelected = position;
				notifyDataSetChanged();
			}
		});
	}

	private class ViewHolder {
		private TextView tvFilename;
		private ImageView ivGlyph;
		private RadioButton rbSelected;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View theConvertView = convertView;

		LayoutInflater inflater = LayoutInflater.from(mContext);

		// where the view is new, inflate and grab holders
		if (theConvertView == null) {
			holder = new ViewHolder();
			theConvertView = inflater.inflate(R.layout.file_list_rdo, parent, false);
			holder.tvFilename = (TextView) theConvertView.findViewById(R.id.tv_title);
			holder.ivGlyph = (ImageView) theConvertView.findViewById(R.id.iv_icon);
			holder.rbSelected = (RadioButton) theConvertView.findViewById(R.id.rb_single);
			theConvertView.setTag(holder);
		} else {
			// view already defined, get holders
			holder = (ViewHolder) theConvertView.getTag();
		}

		String s = mValues.get(position);

		// only ONE of these will be true: "<dir>", "[archive]" or a plain file
		if (s.substring(0, 1).equals("<")) {
			holder.ivGlyph.setImageResource(R.drawable.folder);
			holder.tvFilename.setText(s.substring(1, s.length() - 1));
			// Only directory rows can show as checked, when the row position equals mSelected.
			// The other rows clear the check that a recycled view may carry.
			holder.rbSelected.setChecked(mSelected == position);
		} else if (s.substring(0, 1).equals("[")) {
			holder.ivGlyph.setImageResource(R.drawable.zipped_file);
			holder.tvFilename.setText(s.substring(1, s.length() - 1));
			holder.rbSelected.setChecked(false);
		} else {
			holder.ivGlyph.setImageResource(R.drawable.document);
			holder.tvFilename.setText(s);
			holder.rbSelected.setChecked(false);
		}

		return theConvertView;
	}

	/**
	 * The position is not range-checked, and -1 clears the selection.
	 */
	public final void setPosition(int position) {
		mSelected = position;
	}

	public final int getPosition() {
		return mSelected;
	}
}
