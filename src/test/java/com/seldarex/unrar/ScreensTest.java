/*
 * Exercises the screens reached from the main screen: the file and destination pickers, the
 * browser over extracted files, search, recent history, settings, and archives handed over by view
 * intents. Robolectric records started activities without launching them, so open builds the next
 * screen from the last recorded intent and deliver feeds a finished screen's result back to the
 * main activity. Files are laid out under the Host's storage folder with file, and lists are
 * compared as one space-separated string produced by names. Background work such as a search is
 * awaited by polling, with Host.idle between short sleeps and a ten-second cap.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The screens reached from the main screen or from another app. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Host host = new Host();
    private final SimpleUnrarActivity activity = host.startMainScreen();

    /**
     * Creates the parent folders and writes size zero bytes, so only the name, the folder and the
     * length matter to the screens.
     */
    private File file(String path, int size) throws IOException {
        File file = new File(host.storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The names listed, ".." for the way up. */
    private static String names(Activity screen, int id) {
        ListView list = (ListView) screen.findViewById(id);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            names.append(' ').append(((File) list.getItemAtPosition(i)).getName().replace("|^", ".."));
        return names.toString().trim();
    }

    private static void tap(Activity screen, int listId, int position) {
        shadowOf((ListView) screen.findViewById(listId)).performItemClick(position);
    }

    /** Starts the activity that the app asked for last. */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails fast when the app asked for a different screen than the test expects, before
        // building that screen from the intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void deliver(Activity picker) {
        // The picker must have finished itself. Its result code and intent are then passed to the
        // main activity against the picker's own intent, and idle lets the main screen apply them.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        Host.idle();
    }

    @Test
    public void filePickerBrowsesFoldersAndPicksAnArchive() throws Exception {
        // The picker should hide notes.txt, list the docs folder first, and then list a.zip and
        // b.rar.
        file("b.rar", 10);
        file("a.zip", 10);
        file("notes.txt", 10);
        file("docs/inner.rar", 10);
        activity.findViewById(R.id.browse_button).performClick();
        FilePickerActivity picker = open(activity, FilePickerActivity.class);
        assertEquals(host.storage.getPath(), text(picker, R.id.current_dir));
        assertEquals(".. docs a.zip b.rar", names(picker, R.id.list_view));

        // Position 1 is docs; position 0 in any folder is the way up.
        tap(picker, R.id.list_view, 1);
        assertEquals(".. inner.rar", names(picker, R.id.list_view));
        tap(picker, R.id.list_view, 0);
        assertEquals(host.storage.getPath(), text(picker, R.id.current_dir));
        tap(picker, R.id.list_view, 0); // at the root: stays
        assertEquals(host.storage.getPath(), text(picker, R.id.current_dir));
        // Back pressed inside docs returns to the parent folder and keeps the picker open rather
        // than finishing it.
        tap(picker, R.id.list_view, 1);
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(host.storage.getPath(), text(picker, R.id.current_dir));
        assertFalse(picker.isFinishing());

        // Position 3 is b.rar. Picking it finishes the picker, and the main screen takes it as the
        // source and defaults the destination to the archive's folder.
        tap(picker, R.id.list_view, 3);
        deliver(picker);
        assertEquals(new File(host.storage, "b.rar").getPath(), host.text(R.id.rar_src));
        assertEquals(host.storage.getPath(), host.text(R.id.rar_dest));
    }

    private void newFolder(FilePickerActivity picker, String name) {
        // Opens the create-folder dialog, types the name and confirms; idle lets the picker create
        // the folder and refresh its listing.
        shadowOf(picker).clickMenuItem(R.id.menu_create_folder);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dir_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void destinationPickerReturnsItsFolderAndMakesNewOnes() throws Exception {
        new File(host.storage, "exists").mkdirs();
        activity.findViewById(R.id.browse_dest_button).performClick();
        FilePickerActivity picker = open(activity, FilePickerActivity.class);
        // Making a folder that already exists is refused with the dir-exists toast. A new name is
        // created on disk and appears in the listing.
        newFolder(picker, "exists");
        assertEquals(picker.getString(R.string.error_msg_dir_exists), ShadowToast.getTextOfLatestToast());
        newFolder(picker, "fresh");
        assertTrue(new File(host.storage, "fresh").isDirectory());
        assertEquals(".. exists fresh", names(picker, R.id.list_view));

        // In this setup the SD card menu item shows a dialog carrying select_sd_error, which is
        // dismissed before going on.
        shadowOf(picker).clickMenuItem(R.id.menu_sdcard);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(picker.getString(R.string.select_sd_error), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Position 2 enters fresh. OK then returns the picker's current folder rather than a
        // tapped file.
        tap(picker, R.id.list_view, 2);
        picker.findViewById(R.id.dialogButtonOK).performClick();
        deliver(picker);
        assertEquals(new File(host.storage, "fresh").getPath(), host.text(R.id.rar_dest));
    }

    @Test
    public void openExtractedShowsTheFilesAndOpensThem() throws Exception {
        File dest = new File(host.storage, "out");
        // inner.zip holds text rather than ZIP data; only its name matters, since tapping it just
        // loads it as the next source.
        host.type(ZipExtractionTest.zip(new File(host.storage, "set.zip"), "readme.txt", "read me",
                "inner.zip", "not really"), dest.getPath());
        host.extract();
        activity.findViewById(R.id.open_extracted).performClick();
        FilePickerActivity picker = open(activity, FilePickerActivity.class);
        assertEquals(dest.getPath(), text(picker, R.id.current_dir));
        assertEquals(".. inner.zip readme.txt", names(picker, R.id.list_view));

        // Tapping a plain file sends ACTION_VIEW with a content URI from the app's FileProvider
        // authority. Reading that URI through the content resolver gives back the extracted text.
        tap(picker, R.id.list_view, 2);
        Intent view = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.seldarex.unrar.provider", view.getData().getAuthority());
        assertEquals("read me", new String(readAllBytes(picker.getContentResolver().openInputStream(view.getData()))));

        // Tapping an archive instead reopens the main screen with that archive as its source.
        tap(picker, R.id.list_view, 1);
        SimpleUnrarActivity main = open(picker, SimpleUnrarActivity.class);
        assertEquals(new File(dest, "inner.zip").getPath(), text(main, R.id.rar_src));
    }

    @Test
    public void searchFindsArchivesByNameSizeAndFolderAndReturnsOne() throws Exception {
        // Movie.rar is 2048 bytes and the others are 10. movie.txt is not an archive and
        // movie2.rar sits in a subfolder, so each filter change below narrows or widens the
        // expected set.
        file("Movie.rar", 2048);
        file("movie.zip", 10);
        file("movie.txt", 10);
        file("other.rar", 10);
        file("sub/movie2.rar", 10);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        SearchActivity search = open(activity, SearchActivity.class);
        assertEquals(host.storage.getPath(), text(search, R.id.search_dir));
        // With an empty term no search runs and the result list stays hidden.
        search.findViewById(R.id.search_button).performClick(); // no term: nothing happens
        assertFalse(search.findViewById(R.id.list_file_list).isShown());

        // Case-sensitive and without subfolders, "movie" finds only movie.zip: Movie.rar differs
        // in case, movie.txt is not an archive, and movie2.rar sits in sub.
        assertEquals("movie.zip", find(search, "movie"));
        back(search);
        assertTrue(search.findViewById(R.id.search_scroll).isShown());
        ((CheckBox) search.findViewById(R.id.case_insensitive)).setChecked(true);
        ((CheckBox) search.findViewById(R.id.search_subdir)).setChecked(true);
        // Case-insensitive and with subfolders, "MOVIE" matches all three archives.
        assertEquals("Movie.rar movie.zip movie2.rar", find(search, "MOVIE"));
        back(search);
        ((EditText) search.findViewById(R.id.size_greater)).setText("1");
        ((Spinner) search.findViewById(R.id.size_greater_spinner)).setSelection(1); // KB
        // "Greater than 1" with the spinner on KB means over 1024 bytes, so Movie.rar at 2048
        // bytes passes and the 10-byte archives do not.
        assertEquals("Movie.rar", find(search, "movie"));

        tap(search, R.id.list_file_list, 0);
        deliver(search);
        assertEquals(new File(host.storage, "Movie.rar").getPath(), host.text(R.id.rar_src));
        assertEquals(host.storage.getPath(), host.text(R.id.rar_dest));

        // A fresh search screen opened on the same intent shows the form, where back finishes the
        // screen instead of returning from results as it did above.
        search = Robolectric.buildActivity(SearchActivity.class, search.getIntent()).setup().get();
        back(search);
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchResultsChangeOnlyWhenAFilterRunPublishes() throws Exception {
        // The adapter's count changes only once a filter run publishes, so the loop idles until
        // the first file is counted or ten seconds pass.
        SearchListAdapter results = new SearchListAdapter(activity);
        results.setAllFiles(new ArrayList<File>(Arrays.asList(file("a.rar", 1))));
        long end = System.currentTimeMillis() + 10000;
        while (results.getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            Host.idle();
        }
        // addFile alone publishes nothing, so the count still reflects the last published result
        // of one file.
        results.addFile(file("b.rar", 1)); // unannounced to the list view: not shown yet
        assertEquals(1, results.getCount());
    }

    /** Searches for the term; the names of the results, once the search is done. */
    private String find(SearchActivity search, String term) throws InterruptedException {
        ((EditText) search.findViewById(R.id.search_txt)).setText(term);
        search.findViewById(R.id.search_button).performClick();
        assertTrue(search.findViewById(R.id.list_file_list).isShown());
        // Polls every 50 ms until the names read the same twice in a row and the progress view is
        // hidden, so a search that is still adding results is not cut short. After ten seconds,
        // the names are returned as they stand.
        String names = "";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Host.idle();
            String now = names(search, R.id.list_file_list);
            if (now.equals(names) && !search.findViewById(R.id.listing_progress).isShown())
                break;
            names = now;
        }
        return names;
    }

    private static void back(SearchActivity search) {
        // Back is sent as a key press; idle lets the screen act on it before the next check.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        // try-with-resources closes the stream once all its bytes are read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void recentListsTheLastTenNewestFirstAndOpensTheDestination() throws Exception {
        file("out11/extracted.txt", 3);
        RecentItemsDbHelper history = new RecentItemsDbHelper(activity);
        SQLiteDatabase db = history.getWritableDatabase();
        // Eleven history rows with rising instime values: row 11 is the newest and has arcstat 3,
        // and the rest have 1.
        for (int i = 1; i <= 11; i++) {
            ContentValues row = new ContentValues();
            row.put("srcpath", "/archives/" + i + ".rar");
            row.put("dstpath", new File(host.storage, "out" + i).getPath());
            row.put("arcstat", i == 11 ? 3 : 1);
            row.put("instime", 1700000000L + i);
            db.insert("recent_items", null, row);
        }
        db.close();
        shadowOf(activity).clickMenuItem(R.id.menu_recent);
        RecentActivity recent = open(activity, RecentActivity.class);
        ListView list = (ListView) recent.findViewById(R.id.recent_list);
        // Only ten of the eleven rows are listed, so row 1, the oldest, is dropped.
        assertEquals(10, list.getCount());
        shadowOf(list).populateItems();
        // Newest first: row 11 is at the top, shown with the canceled status text, and row 2 is
        // last at position 9.
        assertEquals("/archives/11.rar", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
        assertTrue(((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString()
                .startsWith(recent.getString(R.string.status_canceled) + " - "));
        assertEquals("/archives/2.rar", ((RecentItem) list.getItemAtPosition(9)).getSourcePath());

        // Tapping a recent item opens the file picker on its destination, out11, where file
        // created extracted.txt.
        shadowOf(list).performItemClick(0);
        FilePickerActivity picker = open(recent, FilePickerActivity.class);
        assertEquals(".. extracted.txt", names(picker, R.id.list_view));
    }

    @Test
    public void settingsChooseThemeDefaultFolderAndLanguage() throws Exception {
        // The preferences are set directly on the settings screen's preference objects; the checks
        // below read their effects from screens opened afterwards.
        File folder = new File(host.storage, "start");
        folder.mkdirs();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = open(activity, SettingsActivity.class);
        ((ListPreference) settings.findPreference("theme")).setValue("dark");
        ((EditTextPreference) settings.findPreference("default_directory")).setText(folder.getPath());
        ((ListPreference) settings.findPreference("language")).setValue("de");

        activity.findViewById(R.id.browse_button).performClick();
        FilePickerActivity picker = open(activity, FilePickerActivity.class);
        assertEquals(folder.getPath(), text(picker, R.id.current_dir));
        TypedValue light = new TypedValue();
        // isLightTheme resolves to 0 under the dark theme.
        picker.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertEquals("de", picker.getResources().getConfiguration().getLocales().get(0).getLanguage());
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        // The default folder is also passed to the search screen as its current_dir extra.
        assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("current_dir"));
    }

    @Test
    public void archiveFromAnotherAppLoadsOnTheMainScreen() throws Exception {
        File archive = new Rar().file("a.txt", "alpha").write(new File(host.storage, "in/mail.rar"));
        // A file URI is used in place: its path becomes the source and its parent folder the
        // destination.
        SimpleUnrarActivity main = Robolectric.buildActivity(SimpleUnrarActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup().get();
        Host.idle();
        assertEquals(archive.getPath(), text(main, R.id.rar_src));
        assertEquals(archive.getParent(), text(main, R.id.rar_dest));

        // Maps rar to its MIME type in the shadow MimeTypeMap; the copy checked below is expected
        // to end in .rar.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("rar", "application/x-rar-compressed");
        Uri content = FileProvider.getUriForFile(main, "com.seldarex.unrar.provider", archive);
        main = Robolectric.buildActivity(SimpleUnrarActivity.class, new Intent(Intent.ACTION_VIEW, content)).setup().get();
        // The archive behind a content URI is copied in the background, so the test waits up to
        // ten seconds for the source field to fill.
        long end = System.currentTimeMillis() + 10000;
        while (text(main, R.id.rar_src).length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            Host.idle();
        }
        File copy = new File(text(main, R.id.rar_src));
        // getTempDir's path ends in a slash, hence the "/" added to the copy's parent. The copy
        // must match the original byte for byte, and no destination is proposed.
        assertEquals(ArchiveUtils.getTempDir(main), copy.getParent() + "/");
        assertTrue(copy.getName().endsWith(".rar"));
        assertEquals(Host.read(archive), Host.read(copy));
        assertEquals("", text(main, R.id.rar_dest));
    }
}
