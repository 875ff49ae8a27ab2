/*
 * Lists recent extraction entries from RecentItemsDbHelper. Tapping one opens FilePickerActivity
 * at that entry's destination path with show_extracted set to 1.
 */
package com.seldarex.unrar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class RecentActivity extends AppCompatActivity implements ListView.OnItemClickListener {

	private ListView recentList;
	private RecentAdapter recentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate() so that it applies to the views inflated
		// afterwards.
		setTheme( SettingsActivity.getThemeId(this));
		super.onCreate(savedInstanceState);
		SettingsActivity.applyLocale(this);
		setContentView(R.layout.recent_activity);
		setTitle( R.string.activity_recent);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Setup Recents List
		recentList = (ListView) findViewById(R.id.recent_list);
		recentAdapter = new RecentAdapter( this );
		recentList.setAdapter(recentAdapter);
		recentList.setOnItemClickListener(this);
		// Load Recent Items
		RecentItemsDbHelper items = new RecentItemsDbHelper(this);
		// Loaded once here with 10 as the limit. Nothing in this activity reloads the list later.
		recentAdapter.setItems(items.getRecentItems(10));
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		RecentItem item = (RecentItem)l.getItemAtPosition(position);
		Intent intent = new Intent(this, FilePickerActivity.class);
		intent.putExtra("file_path", item.getDestPath() );
		intent.putExtra("show_extracted",1);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId()){
			// The action-bar up arrow behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
