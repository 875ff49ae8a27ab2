/*
 * Supplies list rows for archive entries and tracks which ones the user has ticked. setFiles sorts
 * the given list in place, directories first and then by name ignoring case, and refreshes the
 * list. getView reuses row views through a holder kept in the row's tag. The row's checkbox also
 * carries its current item as a tag, so one listener per row writes the checked state into
 * whichever item the row shows and then notifies the context. Tapping the icon toggles the
 * checkbox, which goes through the same listener; hasSelectedItems reads the flags back.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArchiveBrowserAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so that getCount and hasSelectedItems work before setFiles is
     * called.
     */
    private List<BrowserFileItem> files;
    private Context context;

    public ArchiveBrowserAdapter(Context context) {
        this.context = context;
        files = new ArrayList<BrowserFileItem>();
    }

    /**
     * The list is kept by reference, not copied, so the caller's list is reordered by the sort and
     * later changes to it show up here.
     */
    public void setFiles(ArrayList<BrowserFileItem> files) {
        this.files = files;
        Collections.sort(this.files, new FileSortComparator());
        notifyDataSetChanged();
    }

    /**
     * Stops at the first selected item; an empty list gives false.
     */
    public boolean hasSelectedItems() {
        BrowserFileItem item;
        for (int i = 0; i < files.size(); i++) {
            item = files.get(i);
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever setFiles reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.archive_browser_item, parent, false);

            holder = new ItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.file_picker_image);
            holder.nameText = (TextView) convertView.findViewById(R.id.file_picker_text);
            holder.sizeText = (TextView) convertView.findViewById(R.id.file_picker_size);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.browser_file_selected);

            // A final copy lets the two listeners, created once per inflated row, reach the same
            // holder however often the row is reused.
            final ItemViewHolder finalHolder = holder;
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalHolder.checkBox.setChecked(!finalHolder.checkBox.isChecked());
                }
            });

            holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The item comes from the tag, not from position, because the row may have
                    // been reused for another entry. The context must be an ArchiveBrowserList, or
                    // the cast below throws ClassCastException.
                    BrowserFileItem file = (BrowserFileItem) finalHolder.checkBox.getTag();
                    file.selected = buttonView.isChecked();
                    ((ArchiveBrowserList) context).onSelectionChanged();
                }
            });

            convertView.setTag(holder);
            // The tag is set before setChecked runs further down. setChecked fires the listener
            // when the state changes, and the listener must then write to this item and not to the
            // row's previous one.
            holder.checkBox.setTag(files.get(position));
        } else {
            holder = (ItemViewHolder) convertView.getTag();
            holder.checkBox.setTag(files.get(position));
        }

        BrowserFileItem file = files.get(position);

        // On a reused row this can fire the listener. That only rewrites the same value into the
        // item and triggers a selection notification.
        holder.checkBox.setChecked(file.selected);
        holder.nameText.setText(file.name);

        if (!file.isDirectory) {
            // The suffix test is case sensitive, so "A.RAR" gets the unknown-file icon.
            if (file.name.endsWith(".rar"))
                holder.icon.setImageResource(R.drawable.file);
            else if (file.name.endsWith(".zip"))
                holder.icon.setImageResource(R.drawable.icon_zip);
            else
                holder.icon.setImageResource(R.drawable.file_unknown);
            // Made visible again because a reused row may last have shown a directory, which hid
            // the size.
            holder.sizeText.setVisibility(View.VISIBLE);
            holder.sizeText.setText(ArchiveUtils.formatSize(file.size));
        } else {
            holder.icon.setImageResource(R.drawable.folder);
            holder.sizeText.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ItemViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView sizeText;
        public CheckBox checkBox;
    }

    /**
     * Uses the raw Comparator type, so compare casts both arguments; any element that is not a
     * BrowserFileItem throws ClassCastException. For example, folder "z" sorts before file
     * "a.rar", and "a.zip" sorts before "B.rar".
     */
    private class FileSortComparator implements Comparator {

        public int compareEntries(BrowserFileItem left, BrowserFileItem right) {
            // The same object compares equal at once, before any field is read.
            if (left == right)
                return 0;

            if (left.isDirectory && !right.isDirectory)
                return -1;

            if (!left.isDirectory && right.isDirectory)
                return 1;

            return left.name.compareToIgnoreCase(right.name);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((BrowserFileItem) lhs, (BrowserFileItem) rhs);
        }
    }
}
