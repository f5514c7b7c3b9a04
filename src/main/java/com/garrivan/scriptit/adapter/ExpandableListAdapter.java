/*
 * Backs an expandable list with a list of group labels and a map from each label to its child
 * labels. Group and child rows are inflated from the two layout ids given to the constructor, or
 * reused when the list passes back a view. Each row is filled by setting the text of its view with
 * id tvItem.
 */
package com.garrivan.scriptit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrivan.scriptit.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	
	private int mGroupResourceId = 0;
	private int mChildResourceId = 0;
	private Context mContext;
	private List<String> mGroupList;
	private HashMap<String, List<String>> mGroupChildMap;

	public ExpandableListAdapter(Context context, ExpandableListView eLV, List<String> listDataHeader, HashMap<String, List<String>> listChildData, int groupResourceId, int childResourceId) {
		mContext = context;
		mGroupList = listDataHeader;
		mGroupChildMap = listChildData;
		mGroupResourceId = groupResourceId;
		mChildResourceId = childResourceId;
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		// A child is found by taking the group's label at groupPosition and looking up that
		// label's list in the map. Every group label needs a map entry; otherwise the lookup gives
		// null and the call throws, as getChildrenCount does too.
		return mGroupChildMap.get(mGroupList.get(groupPosition))
				.get(childPosition);
	}

	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public final View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		View theConvertView = convertView;

		if (theConvertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theConvertView = inflater.inflate(mChildResourceId, null);
		}

		// Both the group and child layouts must contain a TextView with id tvItem, since both
		// views are filled through it.
		TextView txtListChild = (TextView) theConvertView.findViewById(R.id.tvItem);
		txtListChild.setText((String) getChild(groupPosition, childPosition));
		return theConvertView;
	}

	@Override
	public final int getChildrenCount(int groupPosition) {
		return mGroupChildMap.get(mGroupList.get(groupPosition)).size();
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public final int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, 
			View convertView, ViewGroup parent) {

		View theConvertView = convertView;
		
		if (theConvertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theConvertView = inflater.inflate(mGroupResourceId, null);
		}

		TextView lblListHeader = (TextView) theConvertView.findViewById(R.id.tvItem);
		lblListHeader.setText((String) getGroup(groupPosition));
		return theConvertView;
	}

	@Override
	public final boolean hasStableIds() {
		// False because group and child ids are positions, which shift whenever the list or map
		// contents change.
		return false;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
