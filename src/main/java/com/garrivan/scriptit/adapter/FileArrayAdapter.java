/*
 * Shows file-browser rows, each with an icon and a name, from a list of strings whose first
 * character marks the kind: "<name>" is a directory, "[name]" an archive, and anything else a
 * plain file. Each row is inflated once and its child views kept in a ViewHolder tag, so recycled
 * rows are only refilled.
 */
package com.garrivan.scriptit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivan.scriptit.R;

import java.util.ArrayList;

public class FileArrayAdapter extends ArrayAdapter<String> {
	private final Context mContext;
	private ArrayList<String> mValues;

	public FileArrayAdapter(Context context, ArrayList<String> values) {
		super(context, R.layout.file_list, values);
		mContext = context;
		mValues = values;
	}

	/**
	 * Caches a row's name and icon views so that a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		private TextView tvFilename;
		private ImageView ivGlyph;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View theConvertView = convertView;

		LayoutInflater inflater = LayoutInflater.from(mContext);

		// where the view is new, inflate and grab holders
		if (theConvertView == null) {
			holder = new ViewHolder();
			theConvertView = inflater.inflate(R.layout.file_list, parent, false);
			holder.tvFilename = (TextView) theConvertView.findViewById(R.id.tv_title);
			holder.ivGlyph = (ImageView) theConvertView.findViewById(R.id.iv_icon);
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
		} else if (s.substring(0, 1).equals("[")) {
			holder.ivGlyph.setImageResource(R.drawable.zipped_file);
			holder.tvFilename.setText(s.substring(1, s.length() - 1));
		} else {
			holder.ivGlyph.setImageResource(R.drawable.document);
			holder.tvFilename.setText(s);
		}

		return theConvertView;
	}
}
