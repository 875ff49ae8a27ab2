/*
 * Collects search options from a form, then walks a directory tree on an AsyncTask looking for
 * .rar and .zip files whose names contain the search term. onClick() swaps the form for the result
 * list and calls startSearch(), which copies the form values into fields that the background walk
 * reads. Each match is published to the UI thread and pushed to the adapter as a fresh copy of the
 * list. Back cancels the search and returns to the form, or finishes the activity if the form is
 * already shown. Tapping a result returns its path as the activity result.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private String currentDir;
	private boolean matchDirectories;
	private boolean searchSubdirs;
	private long maxSize;
	private long minSize;
	private boolean caseSensitive;
	private String searchTerm;
	private RadioButton dirRadio;
	private EditText searchText;
	private ImageButton searchButton;
	private CheckBox caseInsensitiveBox;
	private EditText sizeGreaterText;
	private Spinner sizeGreaterSpinner;
	private EditText sizeSmallerText;
	private Spinner sizeSmallerSpinner;
	private CheckBox subdirBox;
	private CheckBox includeDirsBox;
	private ProgressBar progressBar;
	private ScrollView searchScroll;
	private ListView resultList;
	private SearchListAdapter resultAdapter;
	private SearchTask searchTask;

	/**
	 * Empty search text starts nothing.
	 */
	private void startSearch() {
		if( searchText.getText().toString().length() <= 0 )
			return;

		File dirFile = new File(dirRadio.getText().toString() );

		searchTerm = searchText.getText().toString();
		caseSensitive = !caseInsensitiveBox.isChecked();
		if( !caseSensitive )
			searchTerm = searchTerm.toLowerCase();

		// -1 disables a bound, and so do 0 and negative numbers, because the filter ignores bounds
		// <= 0. The spinner position picks the unit: 0 bytes, 1 ×1024, 2 ×1048576, 3 ×1073741824.
		// For example, "5" at position 2 gives 5242880. Text that does not parse as a long leaves
		// -1.
		minSize = -1;
		if( sizeGreaterText.getText().toString().length() > 0 ) {
			try {
				minSize = Long.parseLong(sizeGreaterText.getText().toString());
				int factor = sizeGreaterSpinner.getSelectedItemPosition();
				if( factor == 1) minSize *= 1024;
				else if( factor == 2) minSize *= 1024*1024;
				else if( factor == 3) minSize *= 1024*1024*1024;
			} catch( Exception e ) {
				minSize = -1; // invalid
				e.printStackTrace();
			}
		}
		maxSize = -1;
		if( sizeSmallerText.getText().toString().length() > 0 ) {
			try {
				maxSize = Long.parseLong(sizeSmallerText.getText().toString());
				int factor = sizeSmallerSpinner.getSelectedItemPosition();
				if( factor == 1) maxSize *= 1024;
				else if( factor == 2) maxSize *= 1024*1024;
				else if( factor == 3) maxSize *= 1024*1024*1024;
			} catch( Exception e ) {
				maxSize = -1; // invalid
				e.printStackTrace();
			}
		}

		searchSubdirs = subdirBox.isChecked();
		matchDirectories = includeDirsBox.isChecked();

		// Each search creates a new task, because an AsyncTask instance can be executed only once.
		searchTask = new SearchTask();
		searchTask.execute(dirFile);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_search_layout,
				container, false);
		return view;
	}

	@Override
	public void onCreate(Bundle state) {
		// Needed so that this fragment's onOptionsItemSelected() receives the home item.
		setHasOptionsMenu(true);
		super.onCreate(state);
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		super.onViewCreated(view, state);
		searchText = (EditText)getView().findViewById(R.id.search_txt);
		searchButton = (ImageButton)getView().findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		dirRadio = (RadioButton)getView().findViewById(R.id.search_dir);
		// The search root comes from the hosting activity's "current_dir" extra. It is shown on
		// the radio button, and startSearch() reads it back from there.
		currentDir = getActivity().getIntent().getStringExtra("current_dir");
		dirRadio.setText(currentDir);

		includeDirsBox =  (CheckBox)getView().findViewById(R.id.include_subdir);
		subdirBox = (CheckBox)getView().findViewById(R.id.search_subdir);
		caseInsensitiveBox = (CheckBox)getView().findViewById(R.id.case_insensitive);

		sizeGreaterText = (EditText)getView().findViewById(R.id.size_greater);
		sizeGreaterSpinner = (Spinner)getView().findViewById(R.id.size_greater_spinner);

		sizeSmallerText = (EditText)getView().findViewById(R.id.size_smaller);
		sizeSmallerSpinner = (Spinner)getView().findViewById(R.id.size_smaller_spinner);

		progressBar = (ProgressBar)getView().findViewById(R.id.listing_progress);

		searchScroll = (ScrollView)getView().findViewById(R.id.search_scroll);
		resultList = (ListView)getView().findViewById(R.id.list_file_list);
		resultAdapter = new SearchListAdapter(getActivity());
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(this);
		if (resultAdapter.getCount() > 0) {
			searchScroll.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The back key is always consumed. Any other key returns false so that the activity applies
	 * its default handling.
	 */
	public boolean handleKeyBack(int keyCode, KeyEvent event) {
		if( event.getKeyCode() != KeyEvent.KEYCODE_BACK ) {
			return false;
		}
		handleBackPress();
		return true;
	}

	private void handleBackPress() {
		// A GONE form means results are showing. cancel(false) does not interrupt the worker,
		// which stops at its next isCancelled() check. Then the form returns and the results are
		// cleared.
		if (searchScroll.getVisibility() == View.GONE) {
			if (searchTask != null) {
				searchTask.cancel(false);
			}
			searchScroll.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.GONE);
			resultAdapter.setAllFiles(new ArrayList<File>());
		} else {
			getActivity().finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId()){
			case android.R.id.home:
				handleBackPress();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.search_button && searchText.getText().length() > 0) {
			searchScroll.setVisibility(View.GONE);
			resultList.setVisibility(View.VISIBLE);
			startSearch();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns the chosen path to the calling activity under "extra_archive_name" and closes
		// the search.
		File file = resultAdapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("extra_archive_name",file.getAbsolutePath());
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
	}

	private class ArchiveFilter implements FilenameFilter {

		private String suffix;

		public ArchiveFilter( String suffix ) {
			this.suffix = suffix;
		}

		/**
		 * Directories are always accepted so that searchDirectory() can recurse into them. Files
		 * pass when they end in the suffix or ".zip", matched case-sensitively, so "A.RAR" is
		 * skipped. With a null suffix only directories pass.
		 */
		@Override
		public boolean accept(File dir, String filename) {
			File sel = new File(dir, filename);
			if (sel.isDirectory()) {
				return true;
			}
			if (suffix != null)
				return filename.endsWith(suffix) || filename.endsWith(".zip");
			return false;
		}
	}


	private class SearchTask extends AsyncTask<File, File, Boolean> {

		ArchiveFilter archiveFilter = new ArchiveFilter(".rar");

		/** The files found so far. */
		private ArrayList<File> found = new ArrayList<File>();

		private void searchDirectory( File dir ) {
			// Checked once per directory, so a cancel takes effect when the walk enters the next
			// directory.
			if (isCancelled()) return;
			File list[] = dir.listFiles(archiveFilter);
			// listFiles returns null when dir is not a directory or cannot be read, and that
			// directory is then skipped.
			if (list == null)
				return;
			for (File f : list) {
				if( f.isDirectory() ) {
					if( matchDirectories) {
						String name = f.getName();

						if( caseInsensitiveBox.isChecked() )
							name = name.toLowerCase();
						if( name.contains(searchTerm))
							publishProgress(f);
					}
					if( searchSubdirs )
						searchDirectory(f);
				} else if ( f.isFile() ) {

					String name = f.getName();

					if( caseInsensitiveBox.isChecked() )
						name = name.toLowerCase();

					// Size bounds apply to files only. For example, minSize 1024 with maxSize -1
					// accepts a 2000-byte file and rejects a 500-byte one.
					if( name.contains(searchTerm) ) {
						// filter result
						if((minSize <= 0 || f.length() >= minSize)
							&&(maxSize <= 0 || f.length() <= maxSize) )
							publishProgress(f);
					}
				}
			}
		}

		protected void hideProgress( Boolean result) {
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Runs on the UI thread through onProgressUpdate. Only the first argument is used, and
		 * anything that is not a regular file is dropped.
		 */
		protected void addResult( File ... results) {
			if( results[0] != null && results[0].isFile() ) {
				// A new list each time: the adapter's filter reads it on its own thread.
				found.add(results[0]);
				resultAdapter.setAllFiles(new ArrayList<File>(found));
			}
		}

		protected Boolean doSearch( File ... params) {
			searchDirectory(params[0]);
			return true;
		}

		protected void onSearchDone(Boolean result) {
			progressBar.setVisibility(View.GONE);
			AppLog.log("Search Done.");
		}

		/**
		 * Runs on a worker thread and always returns true. The search stops early only through
		 * cancellation.
		 */
		@Override
		protected Boolean doInBackground(File ... params) {
			return doSearch(params);
		}

		/**
		 * On cancel only the progress bar is hidden. Results already added stay in the adapter
		 * until handleBackPress() clears them.
		 */
		@Override
		protected void onCancelled(Boolean result) {
			hideProgress(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSearchDone(result);
		}

		/**
		 * Runs on the UI thread before the worker starts.
		 */
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate( File ... results) {
			addResult(results);
		}
	}
}
