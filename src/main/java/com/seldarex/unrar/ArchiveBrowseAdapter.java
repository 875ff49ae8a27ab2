/*
 * Backs a list view of archive entries, each row showing an icon, name, size and a checkbox.
 * addAll swaps in a new entry list and sorts it with folders first. getView binds rows through a
 * cached ViewHolder. Ticking a box writes FileInfoEx.checked and notifies the hosting
 * ArchiveBrowserList, which can then ask hasItem whether anything is selected. The context passed
 * in must be that activity, because the checkbox listener casts it.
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

/**
 * Adapter to be used to display archive contents in Archive Browser
 */
public class ArchiveBrowseAdapter extends BaseAdapter {
	/**
	 * Entries in display order; starts empty, so getCount is 0 until addAll runs.
	 */
	private List<FileInfoEx> mObjects;
	private Context context;
	
	public ArchiveBrowseAdapter(Context context) {
		this.context = context;
		mObjects = new ArrayList<FileInfoEx>();
	}

	/**
	 * is there at least 1 selected checkbox?
	 */
	public boolean hasItem() {
		// Stops at the first checked entry; an empty list yields false.
		boolean hasItem = false;
		for(FileInfoEx ckItem: mObjects) {
			if(ckItem.checked) {
				hasItem = true;
				break;
			}
		}
		return hasItem;
	}

    /**
     * Helper function to set the objects for this adapater. It sets
     * the content and sorts it.
     *
     * @param   files New list of objects to replace the list.
     */
    public void addAll(ArrayList<FileInfoEx> files) {
        // The caller's list itself is kept and sorted in place, not copied, before the view is
        // told to redraw.
        mObjects = files;
        Collections.sort(mObjects, new FileComparator());
    	notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        final ViewHolder itemHolder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.archive_browser_item, parent, false);
            
        	itemHolder = new ViewHolder();
        	itemHolder.imageView = (ImageView) v.findViewById(R.id.file_picker_image);
        	itemHolder.fileNameText = (TextView) v.findViewById(R.id.file_picker_text);
        	itemHolder.fileSizeText = (TextView) v.findViewById(R.id.file_picker_size);
        	itemHolder.chkBox = (CheckBox) v.findViewById(R.id.browser_file_selected);
        	// The listener is attached once per inflated row and finds its entry through the
        	// checkbox tag, so it still works after the row is recycled for another position.
        	itemHolder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					FileInfoEx ckItem = (FileInfoEx)itemHolder.chkBox.getTag();
					ckItem.checked = buttonView.isChecked();
					((ArchiveBrowserList)context).onSelectionChanged();
				}
			});
        	v.setTag(itemHolder);
            itemHolder.chkBox.setTag(mObjects.get(position));
        } else {
            itemHolder = (ViewHolder) v.getTag();
            // The tag is reset before setChecked below because setChecked fires the listener,
            // which would otherwise write this row's state into the entry the row showed before.
            itemHolder.chkBox.setTag(mObjects.get(position));
        }

        FileInfoEx object = mObjects.get(position);

        itemHolder.chkBox.setChecked(object.checked);
        itemHolder.fileNameText.setText(object.name);
        // Icons are picked by a case-sensitive suffix, so "a.RAR" gets the unknown-file icon;
        // folders hide the size field.
        if(object.dir == false){
            if(object.name.endsWith(".rar"))
            	itemHolder.imageView.setImageResource(R.drawable.file);
            else if(object.name.endsWith(".zip"))
            	itemHolder.imageView.setImageResource(R.drawable.icon_zip);
            else
            	itemHolder.imageView.setImageResource(R.drawable.file_unknown);
        	itemHolder.fileSizeText.setVisibility(View.VISIBLE);
        	itemHolder.fileSizeText.setText(Util.readableFileSize(object.size));
        }
        else{
        	itemHolder.imageView.setImageResource(R.drawable.folder);
        	itemHolder.fileSizeText.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the sort order and shift whenever addAll
        // re-sorts.
        return position;
    }
    
    private class ViewHolder{
    	public ImageView imageView;
    	public TextView fileNameText;
    	public TextView fileSizeText;
    	public CheckBox chkBox;
    }
    
    private class FileComparator implements Comparator<FileInfoEx>
    {
        public int compare(FileInfoEx f1, FileInfoEx f2)
        {
            // Folders sort before files, then names compare ignoring case: a folder "zeta" comes
            // before a file "Alpha.rar", and "b.zip" comes before "C.rar".
            if(f1 == f2)
                return 0;
            if(f1.dir && !f2.dir)
                return -1;
            else if(!f1.dir && f2.dir)
                return 1;
            return f1.name.compareToIgnoreCase(f2.name);
        }
    }
}
