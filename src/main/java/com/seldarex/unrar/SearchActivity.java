package com.seldarex.unrar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class SearchActivity extends AppCompatActivity {

	private SearchFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, as in RecentActivity.
		setTheme( SettingsActivity.getThemeId(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_search);
		searchFragment = (SearchFragment)getSupportFragmentManager().findFragmentById(R.id.search_fragment);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment sees key events first, and only while isVisible() is true. Keys it does not consume
		// get the default handling.
		if (searchFragment != null && searchFragment.isVisible() ) {
			if( searchFragment.handleKeyBack(keyCode,event) ) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

}
