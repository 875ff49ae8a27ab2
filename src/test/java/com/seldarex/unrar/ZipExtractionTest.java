package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractionTest {
    private final Host host = new Host();
    private final File storage = Environment.getExternalStorageDirectory();
    private SimpleUnrarActivity activity;

    @Before
    public void startMainScreen() {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.startMainScreen();
    }

    /** A ZIP of the given names and contents; a name ending in '/' is a folder. */
    static File zip(File file, String... namesAndContents) throws IOException {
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

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** What the file picker returns for the Browse button with this id. */
    private void pick(int browseButton, File picked) {
        activity.findViewById(browseButton).performClick();
        Intent data = new Intent().putExtra("file_path", picked.getAbsolutePath());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    private void type(File archive, String dest) {
        ((EditText) activity.findViewById(R.id.rar_src)).setText(archive.getAbsolutePath());
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(dest);
    }

    /** The text of a view on the screen, "" while it is not shown. */
    private String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void extractsIntoPickedDestinationWithCompletionNotificationAndHistory() throws Exception {
        File archive = zip(new File(storage, "in/set.zip"), "a.txt", "alpha", "b.txt", "bravo",
                "docs/", null, "docs/c.txt", "charlie");
        File dest = new File(storage, "out");
        pick(R.id.browse_button, archive);
        pick(R.id.browse_dest_button, dest);
        activity.findViewById(R.id.extract_button).performClick();
        assertTrue(host.startRequestedService());
        host.awaitTask();

        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("bravo", read(new File(dest, "b.txt")));
        assertEquals("charlie", read(new File(dest, "docs/c.txt")));
        assertFalse(new File(archive.getParentFile(), "a.txt").exists());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.unrar_fragment_container)
                instanceof ExtractProgressFragment);
        String complete = activity.getString(R.string.complete_time);
        assertTrue(text(R.id.extract_progress_file).startsWith(complete));
        assertFalse(text(R.id.extract_progress_file).contains(activity.getString(R.string.failed_or_error)));
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(complete));

        RecentItem item = new RecentItemsDbHelper(activity).getRecentItems(10).get(0);
        assertEquals(archive.getAbsolutePath(), item.getSourcePath());
        assertEquals(dest.getAbsolutePath(), item.getDestPath());
        assertEquals(1, item.getArchiveStatus());

        activity.findViewById(R.id.dialogButtonOK).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.unrar_fragment_container)
                instanceof SimpleUnrarFragment);
    }

    /** A FIFO: the task blocks on opening it for writing until the test reads it. */
    static File fifo(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Reads a FIFO, failing after ten seconds if the task never opens it for writing. */
    static String readFifo(File fifo) throws Exception {
        FutureTask<String> reading = new FutureTask<>(() -> read(fifo));
        Thread thread = new Thread(reading);
        thread.setDaemon(true);
        thread.start();
        return reading.get(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the view shows the text (any, for null), or ten seconds have passed. */
    private void awaitText(int id, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(expected == null ? text(id).length() > 0 : text(id).equals(expected))
                && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(5);
        }
        if (expected != null)
            assertEquals(expected, text(id));
    }

    @Test
    public void runningTaskShowsProgressAndRefusesASecondStart() throws Exception {
        File archive = zip(new File(storage, "run.zip"), "first", "1", "pipe", "piped");
        File dest = new File(storage, "out");
        File first = fifo(new File(dest, "first"));
        File pipe = fifo(new File(dest, "pipe"));
        type(archive, dest.getPath());
        activity.findViewById(R.id.extract_button).performClick();
        host.startRequestedService();
        awaitText(R.id.extract_progress_file, null); // the progress screen is shown
        assertEquals("1", readFifo(first));

        awaitText(R.id.extract_progress_file, "pipe");
        assertEquals(activity.getString(R.string.total_progress_txt) + "1 of 2", text(R.id.total_progress_text));
        Notification running = notification();
        assertEquals(activity.getString(R.string.extracting_txt) + "pipe (0%)",
                running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, running.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, running.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        host.service.onStartCommand(host.started, 0, 2);
        assertEquals("Already a task in progress.", ShadowToast.getTextOfLatestToast());

        assertEquals("piped", readFifo(pipe));
        host.awaitTask();
        assertTrue(text(R.id.extract_progress_file).startsWith(activity.getString(R.string.complete_time)));
    }

    @Test
    public void emptyDestinationStartsNothing() throws Exception {
        pick(R.id.browse_button, zip(new File(storage, "set.zip"), "a.txt", "alpha"));
        ((EditText) activity.findViewById(R.id.rar_dest)).setText("");
        activity.findViewById(R.id.extract_button).performClick();
        assertEquals(activity.getString(R.string.select_dest_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(host.startRequestedService());
    }

    @Test
    public void entryOutsideDestinationStopsTheTask() throws Exception {
        File dest = new File(storage, "out");
        type(zip(new File(storage, "slip.zip"), "../x", "evil", "y.txt", "why"), dest.getPath());
        activity.findViewById(R.id.extract_button).performClick();
        host.startRequestedService();
        host.awaitTask();

        assertFalse(new File(storage, "x").exists());
        assertFalse(new File(dest, "y.txt").exists());
        assertFalse(host.service.isTaskRunning());
        assertTrue(text(R.id.extract_progress_file).endsWith(activity.getString(R.string.failed_or_error)));
        assertEquals(2, new RecentItemsDbHelper(activity).getRecentItems(10).get(0).getArchiveStatus());
    }
}
