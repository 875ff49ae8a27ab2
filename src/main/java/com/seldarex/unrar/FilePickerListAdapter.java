/*
 * Renders a list of java.io.File objects as picker rows with an icon, a name and, for regular
 * files, a readable size. getView inflates a row only when none is offered for reuse, caches its
 * views in a ViewHolder stored as the row's tag, and rebinds that holder on later calls. Row data
 * is read by position from the list passed to the constructor.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Adapter to be used to display files in file browser
 */
public class FilePickerListAdapter extends ArrayAdapter<File> {
	/**
	 * The list handed to the constructor; getView reads each row's File from it by position.
	 */
	private List<File> mObjects;

    /**
     * Initialize the adapter
     * @param   context
     * @param   objects
     */
    public FilePickerListAdapter(Context context, List<File> objects) {
        super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
        mObjects = objects;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder itemHolder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.file_picker_list_item, parent, false);
            
        	itemHolder = new ViewHolder();
        	itemHolder.imageView = (ImageView) v.findViewById(R.id.file_picker_image);
        	itemHolder.fileNameText = (TextView) v.findViewById(R.id.file_picker_text);
        	itemHolder.fileSizeText = (TextView) v.findViewById(R.id.file_picker_size);
        	v.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) v.getTag();
        }

        File object = mObjects.get(position);
        // A first entry named "|^" is drawn as ".." with the up icon and no size; the same name at
        // any other position is shown as is.
        if(position == 0 && object.getName().equals("|^")){
        	itemHolder.fileSizeText.setVisibility(View.GONE);
        	itemHolder.fileNameText.setText("..");
        	itemHolder.imageView.setImageResource(R.drawable.up);
        }
        else{
        	itemHolder.fileNameText.setText(object.getName());
            // Anything that is not a regular file, including a path that no longer exists, gets
            // the folder icon, since isFile returns false for both.
            if(object.isFile()){
                if(object.getName().endsWith(".rar"))
                	itemHolder.imageView.setImageResource(R.drawable.file);
                else if(object.getName().endsWith(".zip"))
                	itemHolder.imageView.setImageResource(R.drawable.icon_zip);
                else
                	itemHolder.imageView.setImageResource(R.drawable.file_unknown);
            	itemHolder.fileSizeText.setVisibility(View.VISIBLE);
            	// Size is read from File.length each time the row is bound; for example, 1536
            	// bytes shows as "1.5 KB".
            	itemHolder.fileSizeText.setText(Util.readableFileSize(object.length()));
            }
            else{
            	itemHolder.imageView.setImageResource(R.drawable.folder);
            	itemHolder.fileSizeText.setVisibility(View.GONE);
            }
        }

        return v;
    }
    
    private class ViewHolder{
    	public ImageView imageView;
    	public TextView fileNameText;
    	public TextView fileSizeText;
    }
}
