/*
 * Turns a list of RecentItem into two-line rows of the platform's simple_list_item_2 layout. The
 * first line shows the archive path; the second maps the status code to a string and adds the date
 * and time in the device's formats. setItems swaps the whole list and refreshes the view.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of RecentItem: the archive on the first line, its status and date on the second.
 */
public class RecentAdapter extends BaseAdapter {

	private List<RecentItem> items;
	private Context context;

	public RecentAdapter(Context context) {
		this.context = context;
		items = new ArrayList<RecentItem>();
	}

	public void setItems(List<RecentItem> items) {
		// The list passed in is kept as is, not copied, so later changes to it show only after
		// another notifyDataSetChanged.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RecentItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused, and a new row is inflated only when the list has none to give.
		if (v == null)
			v = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);

		RecentItem item = items.get(position);
		// Code 1 shows done and 3 shows cancelled; every other value, including 2, shows failed.
		int status = item.getArchiveStatus() == 1 ? R.string.status_done
				: item.getArchiveStatus() == 3 ? R.string.status_canceled : R.string.status_failed;
		Date date = new Date(item.getTime());
		((TextView) v.findViewById(android.R.id.text1)).setText(item.getSourcePath());
		((TextView) v.findViewById(android.R.id.text2)).setText(context.getString(status) + " - "
				+ DateFormat.getDateFormat(context).format(date) + " "
				+ DateFormat.getTimeFormat(context).format(date));
		return v;
	}
}
