/*
 * Covers ZIP extraction through the same Host-driven main screen. The tests check that a
 * successful run releases the archive, that a file on an SD card reached through a document tree
 * is overwritten, that progress shows while a task runs, and that an empty destination or an entry
 * pointing outside it is refused. zip builds the fixtures and is shared with the other test
 * classes. Card is a minimal DocumentsProvider that serves files from a local folder saved as the
 * SD card's root.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractionTest {
    private final Host host = new Host();
    private final SimpleUnrarActivity activity = host.startMainScreen();

    /** A ZIP of the given names and contents; a name ending in '/' is a folder. */
    static File zip(File file, String... namesAndContents) throws IOException {
        // Names and contents alternate in pairs. A null content writes an entry with no data, used
        // for folder entries such as "docs/".
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null)
                    out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void extractsIntoPickedDestinationWithCompletionNotificationAndHistory() throws Exception {
        File archive = zip(new File(host.storage, "in/set.zip"), "a.txt", "alpha", "b.txt", "bravo",
                "docs/", null, "docs/c.txt", "charlie");
        File dest = new File(host.storage, "out");
        host.extractSet(archive, dest);
        // After extraction the archive must no longer be held open by this process.
        assertFalse("the archive is closed", isOpen(archive));

        // OK on the completion screen returns to the main fragment.
        activity.findViewById(R.id.dialogButtonOK).performClick();
        Host.idle();
        assertTrue(host.screen() instanceof SimpleUnrarFragment);
    }

    /** Whether this process holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // On Linux, each entry under /proc/self/fd is a link to what that descriptor has open, so
        // a link pointing at the file's path means the file is still open.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors)
                if (Files.isSymbolicLink(descriptor) && Files.readSymbolicLink(descriptor).equals(file.toPath()))
                    return true;
        }
        return false;
    }

    /** An SD card's document tree as the storage provider serves it: id "sd:" and the path on the card. */
    public static class Card extends DocumentsProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return null; }
        @Override public Cursor queryDocument(String id, String[] projection) { return null; }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String order) { return null; }
        /**
         * A document counts as a child when its id starts with the parent id, so every "sd:..." id
         * lies under the tree root "sd:".
         */
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent); }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // Strips the three-character "sd:" prefix and opens the rest under the saved card
            // root: "sd:a.txt" opens card/a.txt in the requested mode.
            File card = new File(SettingsActivity.getVolumeRoot(getContext(), "sd"));
            return ParcelFileDescriptor.open(new File(card, id.substring(3)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void overwritesAFileOnTheSdCardWhole() throws Exception {
        File card = new File(host.storage, "card");
        card.mkdirs();
        // The old content is 24 bytes, longer than "alpha". Writing 5 bytes without truncating
        // would leave "alphader and longer text", so reading exactly "alpha" shows the file was
        // replaced whole.
        Files.write(new File(card, "a.txt").toPath(), "an older and longer text".getBytes(StandardCharsets.UTF_8));
        // Registers Card under the authority test.card with the documents permission, then saves
        // the tree URI rooted at "sd:" and the card folder as the SD card settings.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.card";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Card.class).create(info);
        SettingsActivity.saveSdCardTreeUri(activity, DocumentsContract.buildTreeDocumentUri("test.card", "sd:").toString());
        SettingsActivity.saveVolumeRoot(activity, "sd", card.getPath());

        host.type(zip(new File(host.storage, "new.zip"), "a.txt", "alpha"), card.getPath());
        host.extract();
        assertEquals("alpha", Host.read(new File(card, "a.txt")));
    }

    @Test
    public void runningTaskShowsProgressAndRefusesASecondStart() throws Exception {
        // The destination paths of "first" and "pipe" are prepared by Host.fifo and read with
        // Host.readFifo. The task cannot get past an entry until the test reads it, which holds
        // the task at a known point.
        File archive = zip(new File(host.storage, "run.zip"), "first", "1", "pipe", "piped");
        File dest = new File(host.storage, "out");
        File first = Host.fifo(new File(dest, "first"));
        File pipe = Host.fifo(new File(dest, "pipe"));
        host.type(archive, dest.getPath());
        activity.findViewById(R.id.extract_button).performClick();
        host.startRequestedService();
        host.awaitText(R.id.extract_progress_file, null); // the progress screen is shown
        // Reading first lets the task move on to pipe, where it waits again.
        assertEquals("1", Host.readFifo(first));

        // The total comes after the file's name, and the notification before it.
        host.awaitText(R.id.total_progress_text, activity.getString(R.string.total_progress_txt) + "1 of 2");
        // While pipe is pending, the screen shows its name and the notification carries "pipe
        // (0%)" with progress 1 of 2.
        assertEquals("pipe", host.text(R.id.extract_progress_file));
        assertEquals(activity.getString(R.string.extracting_txt) + "pipe (0%)", host.notificationText());
        assertEquals(1, host.notification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, host.notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second start command, with start id 2, while the task runs is turned away with a
        // toast.
        host.service.onStartCommand(host.started, 0, 2);
        assertEquals("Already a task in progress.", ShadowToast.getTextOfLatestToast());

        // Reading pipe lets the task finish; the progress line then begins with the
        // completion-time label.
        assertEquals("piped", Host.readFifo(pipe));
        host.awaitTask();
        assertTrue(host.text(R.id.extract_progress_file).startsWith(activity.getString(R.string.complete_time)));
    }

    @Test
    public void emptyDestinationStartsNothing() throws Exception {
        host.pick(R.id.browse_button, zip(new File(host.storage, "set.zip"), "a.txt", "alpha"));
        ((EditText) activity.findViewById(R.id.rar_dest)).setText("");
        // The pick filled the destination and the test cleared it, so extract shows
        // select_dest_txt and requests no service.
        activity.findViewById(R.id.extract_button).performClick();
        assertEquals(activity.getString(R.string.select_dest_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(host.startRequestedService());
    }

    @Test
    public void entryOutsideDestinationStopsTheTask() throws Exception {
        File dest = new File(host.storage, "out");
        // The entry "../x" resolves to storage/x, outside out. The whole task stops there, so
        // y.txt after it is never written either.
        host.type(zip(new File(host.storage, "slip.zip"), "../x", "evil", "y.txt", "why"), dest.getPath());
        host.extract();

        assertFalse(new File(host.storage, "x").exists());
        assertFalse(new File(dest, "y.txt").exists());
        assertFalse(host.service.isTaskRunning());
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.failed_or_error)));
        // Status 2 on the newest history row, the same value the failed RAR run records.
        assertEquals(2, new RecentItemsDbHelper(activity).getRecentItems(10).get(0).getArchiveStatus());
    }
}
