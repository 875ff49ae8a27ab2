/*
 * Opens the archive named in the launching intent, then sends all display through showFolder,
 * which records currentFolder, shows the archive name plus that path, loads the folder's entries
 * into the adapter and updates the OK button. Tapping a folder row goes down a level and Back goes
 * up one, both by rewriting currentFolder. OK gathers the checked rows of the folder shown and
 * returns each one prefixed with currentFolder.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the entries of the RAR archive named by Constants.file_name, folder by folder, and returns
 * the full paths of the checked ones under Constants.selected_files.
 */
public class ArchiveBrowserList extends AppCompatActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener {

	private RarFile archive;
	private ArchiveBrowserAdapter adapter;
	private TextView currentDirView;
	private Button okButton;
	/** The folder shown: "" at the top, else its path ending in '/'. */
	private String currentFolder = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsActivity.getThemeId(this));
		super.onCreate(savedInstanceState);
		SettingsActivity.applyLocale(this);
		setContentView(R.layout.file_picker_empty_view);
		currentDirView = (TextView) findViewById(R.id.current_dir);
		ListView listView = (ListView) findViewById(R.id.list_view);
		adapter = new ArchiveBrowserAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		findViewById(R.id.file_picker_directory).setVisibility(View.VISIBLE);
		okButton = (Button) findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(this);
		findViewById(R.id.dialogButtonCancel).setOnClickListener(this);
		try {
			// An archive that cannot be opened closes the screen at once, and the return keeps
			// showFolder from running while archive is still null.
			archive = new RarFile(this, getIntent().getStringExtra(Constants.file_name));
		} catch (IOException e) {
			finish();
			return;
		}
		showFolder("");
	}

	private void showFolder(String folder) {
		currentFolder = folder;
		currentDirView.setText(archive.getFileName() + "/" + folder);
		adapter.setFiles(archive.listEntries(folder));
		onSelectionChanged();
	}

	public void onSelectionChanged() {
		// OK stays disabled until at least one row is checked, so an empty selection is never
		// returned.
		okButton.setEnabled(adapter.hasSelectedItems());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BrowserFileItem item = (BrowserFileItem) adapter.getItem(position);
		// File rows do nothing when tapped. A folder named "docs" opened from the top becomes
		// "docs/", keeping the trailing slash that onBackPressed relies on.
		if (item.isDirectory)
			showFolder(currentFolder + item.name + "/");
	}

	@Override
	public void onBackPressed() {
		if (currentFolder.length() == 0) {
			super.onBackPressed();
			return;
		}
		// Drops the trailing slash, then keeps everything up to the previous slash: "docs/sub/"
		// gives "docs/sub" and then "docs/". For "docs/" the result is "docs", where lastIndexOf
		// is -1, so the kept part is "".
		String parent = currentFolder.substring(0, currentFolder.length() - 1);
		showFolder(parent.substring(0, parent.lastIndexOf('/') + 1));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialogButtonOK) {
			ArrayList<String> selected = new ArrayList<String>();
			for (int i = 0; i < adapter.getCount(); i++) {
				BrowserFileItem item = (BrowserFileItem) adapter.getItem(i);
				// Only the rows now in the adapter, those of the current folder, are read, so
				// every path shares the same currentFolder prefix.
				if (item.selected)
					selected.add(currentFolder + item.name);
			}
			Intent data = new Intent();
			data.putStringArrayListExtra(Constants.selected_files, selected);
			setResult(Activity.RESULT_OK, data);
		}
		// Cancel reaches here without setResult, so the caller receives the activity's default
		// cancelled result.
		finish();
	}
}
