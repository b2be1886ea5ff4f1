/*
 * Shows a list of contact groups, one row each, with the group name and its sort number in an
 * editable field. Row views are reused through a holder kept as each view's tag.
 */
package com.valravik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.ContactGroup;

import java.util.List;

public class UpdGroupSortAdapter extends BaseAdapter{

	private List<ContactGroup> groups;//当前显示的数据信息
	private LayoutInflater mInflater;
	
	public UpdGroupSortAdapter(Context context, List<ContactGroup> groups) {
		// The caller's list is kept by reference, not copied.
		this.groups = groups;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return groups.size();
	}

	public Object getItem(int position) {
		return groups.get(position);
	}

	public long getItemId(int position) {
		// The row position is the id, so an id follows the position and not the group.
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		UpdGroupSortHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.list_update_groups_sort, null);
			holder = new UpdGroupSortHolder();
			holder.name = (TextView) v.findViewById(R.id.list_update_group_name);
			holder.sort = (EditText) v.findViewById(R.id.list_update_group_sort);
			// A recycled view returns its holder from the tag, which skips repeated findViewById
			// lookups.
			v.setTag(holder);
		} else
			holder = (UpdGroupSortHolder) v.getTag();
		ContactGroup g = groups.get(position);
		holder.name.setText(g.getName());
		// The sort number is turned into text for the field, and this adapter never reads edits
		// back.
		holder.sort.setText(String.valueOf(g.getSort()));
		return v;
	}
	
	static class UpdGroupSortHolder {
		TextView name;
		EditText sort;
	}
}
