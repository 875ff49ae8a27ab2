/*
 * Wraps the default SharedPreferences. The screen itself only inflates the preference XML, while
 * static methods read the theme, language and folder for every screen. They also store the
 * removable-storage tree URI and volume roots and a generated id. Missing keys fall back to the
 * light theme, the system language, external storage or null.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.UUID;

/**
 * The settings screen (theme, language, default folder), and the stored values that the other
 * screens read.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window is built with it.
		setTheme(getThemeId(this));
		super.onCreate(savedInstanceState);
		applyLocale(this);
		addPreferencesFromResource(R.xml.preferences);
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getThemeId(Context context) {
		// Any stored value other than "dark", including none, gives the light theme.
		return "dark".equals(preferences(context).getString("theme", "light"))
				? R.style.AppTheme_Dark : R.style.AppTheme_Light;
	}

	/**
	 * Applies the chosen language to the context's resources; none chosen is the system's.
	 */
	public static void applyLocale(Context context) {
		String language = preferences(context).getString("language", "");
		Locale locale = language.length() == 0
				? Resources.getSystem().getConfiguration().locale : new Locale(language);
		// Setting the default locale also changes formatting done with the default locale
		// elsewhere in the process.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		// This changes only the given context's resources, so each screen calls it in onCreate
		// before inflating its layout, as ArchiveBrowserList does.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * The folder where the pickers and the search start: the chosen one, else external storage.
	 */
	public static String getDefaultDirectory(Context context) {
		String directory = preferences(context).getString("default_directory", "");
		return directory.length() > 0
				? directory : Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static String getSdCardTreeUri(Context context) {
		return preferences(context).getString("sd_card_tree_uri", null);
	}

	public static void saveSdCardTreeUri(Context context, String uri) {
		preferences(context).edit().putString("sd_card_tree_uri", uri).apply();
	}

	public static String getVolumeRoot(Context context, String volumeId) {
		// Each volume has its own key: volume id "1A2B" is stored under "volume_root_1A2B". The
		// result is null until saved.
		return preferences(context).getString("volume_root_" + volumeId, null);
	}

	public static void saveVolumeRoot(Context context, String volumeId, String root) {
		preferences(context).edit().putString("volume_root_" + volumeId, root).apply();
	}

	/**
	 * A random id, made once and kept.
	 */
	public static String getUniqueId(Context context) {
		String id = preferences(context).getString("unique_id", null);
		// The first call creates and stores the id, and later calls read it back, so it stays the
		// same across launches.
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences(context).edit().putString("unique_id", id).apply();
		}
		return id;
	}
}
