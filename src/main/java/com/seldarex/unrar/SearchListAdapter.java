/*
 * Lists files that match a search text, filtering and sorting them off the UI thread. Files arrive
 * in mObjects through setAllFiles or addFile. setFilterText and setAllFiles start a filter run:
 * its background step copies mObjects, keeps names that contain the text ignoring case and sorts
 * them by name, and its publish step swaps the result into filteredList and redraws. getView,
 * getCount and getItem read only filteredList, so the view shows the last published run.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter to be used to search files in file browser
 */
public class SearchListAdapter extends BaseAdapter implements Filterable {
	private List<File> mObjects;
    /**
     * Starts empty, so the view shows nothing until the first filter run publishes.
     */
    private List<File> filteredList;
	private Context context;
	private SearchFilter filter;
	private String filterText;
	
	public SearchListAdapter(Context context) {
		this.context = context;
		mObjects = new ArrayList<File>();
		// A null text means no filtering, so a run started before any text is set keeps every
		// file.
		filterText = null;
        filteredList = new ArrayList<File>();
	}
	
	public void setFilterText(String ft){
		filterText = ft;
		// Filtering is asynchronous; filteredList changes only later, when publishResults runs.
		getFilter().filter(filterText);
	}
	
	public void setAllFiles(List<File> af){
		// Replaces the list by reference, so addFile then appends to the caller's list.
		mObjects = af;
		getFilter().filter(filterText);
	}
	
	/**
	 * Synchronized on the adapter, the same lock the filter copy takes, so an add never overlaps
	 * that copy; it starts no filter run itself.
	 */
	public synchronized void addFile(File f){
		mObjects.add(f);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder itemHolder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.file_picker_list_item, parent, false);
            
        	itemHolder = new ViewHolder();
        	itemHolder.imageView = (ImageView) v.findViewById(R.id.file_picker_image);
        	itemHolder.fileNameText = (TextView) v.findViewById(R.id.file_picker_text);
        	itemHolder.fileSizeText = (TextView) v.findViewById(R.id.file_picker_size);
        	v.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) v.getTag();
        }

        File object = filteredList.get(position);
        itemHolder.fileNameText.setText(object.getName());
        if(object.isFile()){
            if(object.getName().endsWith(".rar"))
            	itemHolder.imageView.setImageResource(R.drawable.file);
            else if(object.getName().endsWith(".zip"))
            	itemHolder.imageView.setImageResource(R.drawable.icon_zip);
            else
            	itemHolder.imageView.setImageResource(R.drawable.file_unknown);
        	itemHolder.fileSizeText.setVisibility(View.VISIBLE);
        	itemHolder.fileSizeText.setText(Util.readableFileSize(object.length()));
        }
        else{
        	itemHolder.imageView.setImageResource(R.drawable.folder);
        	itemHolder.fileSizeText.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public int getCount() {
        // Counts only the last published result, not every file added.
        return filteredList.size();
    }

    @Override
    public File getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    private class ViewHolder{
    	public ImageView imageView;
    	public TextView fileNameText;
    	public TextView fileSizeText;
    }
    
    private class FileComparator implements Comparator<File> {
        public int compare(File object1, File object2) {
            // Compares by name only, ignoring case; unlike the archive browser, folders are not
            // put first.
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    }

    public Filter getFilter(){
    	// Created on first use and reused, so every call goes through the same SearchFilter.
    	if(filter == null)
    		filter = new SearchFilter();
    	return filter;
    }
    
	private class SearchFilter extends Filter{
	    @Override
	    protected FilterResults performFiltering(CharSequence constraint)
	    {
	        FilterResults ret = new FilterResults();
	        // A copy, taken under addFile's lock: the full list is neither sorted here nor shared
	        // with filteredList, so a file added later shows only after the next run.
	        List<File> all;
	        synchronized (SearchListAdapter.this) {
	            all = new ArrayList<File>(mObjects);
	        }
	        ret.values = all;
	        ret.count = all.size();
	        // A null or empty text keeps the whole copy; otherwise both sides are uppercased, so
	        // "rar" matches "Backup.RAR".
	        if(constraint != null && constraint.toString().length() > 0){
	        	String cs = constraint.toString().toUpperCase();
	            ArrayList<File> filt = new ArrayList<File>();
	            for(File a : all)
	                if(a.getName().toUpperCase().contains(cs))
	                    filt.add(a);
	            ret.values = filt;
	            ret.count = filt.size();
	        }
            // Sorts whichever list ret.values holds, which is either the private copy or the
            // filtered list and never mObjects.
            Collections.sort((List<File>) ret.values, new FileComparator());
	        return ret;
	    }
	    
	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results)
	    {
	        // Android runs this step on the UI thread, so the list swap and the redraw reach the
	        // view together.
	        filteredList = (List<File>) results.values;
	        notifyDataSetChanged();
	    }
	}
}
