package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractionTest {
    private final Host host = new Host();
    private final SimpleUnrarActivity activity = host.startMainScreen();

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

    @Test
    public void extractsIntoPickedDestinationWithCompletionNotificationAndHistory() throws Exception {
        File archive = zip(new File(host.storage, "in/set.zip"), "a.txt", "alpha", "b.txt", "bravo",
                "docs/", null, "docs/c.txt", "charlie");
        File dest = new File(host.storage, "out");
        host.extractSet(archive, dest);

        activity.findViewById(R.id.dialogButtonOK).performClick();
        Host.idle();
        assertTrue(host.screen() instanceof SimpleUnrarFragment);
    }

    @Test
    public void runningTaskShowsProgressAndRefusesASecondStart() throws Exception {
        File archive = zip(new File(host.storage, "run.zip"), "first", "1", "pipe", "piped");
        File dest = new File(host.storage, "out");
        File first = Host.fifo(new File(dest, "first"));
        File pipe = Host.fifo(new File(dest, "pipe"));
        host.type(archive, dest.getPath());
        activity.findViewById(R.id.extract_button).performClick();
        host.startRequestedService();
        host.awaitText(R.id.extract_progress_file, null); // the progress screen is shown
        assertEquals("1", Host.readFifo(first));

        // The total comes after the file's name, and the notification before it.
        host.awaitText(R.id.total_progress_text, activity.getString(R.string.total_progress_txt) + "1 of 2");
        assertEquals("pipe", host.text(R.id.extract_progress_file));
        assertEquals(activity.getString(R.string.extracting_txt) + "pipe (0%)", host.notificationText());
        assertEquals(1, host.notification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(2, host.notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        host.service.onStartCommand(host.started, 0, 2);
        assertEquals("Already a task in progress.", ShadowToast.getTextOfLatestToast());

        assertEquals("piped", Host.readFifo(pipe));
        host.awaitTask();
        assertTrue(host.text(R.id.extract_progress_file).startsWith(activity.getString(R.string.complete_time)));
    }

    @Test
    public void emptyDestinationStartsNothing() throws Exception {
        host.pick(R.id.browse_button, zip(new File(host.storage, "set.zip"), "a.txt", "alpha"));
        ((EditText) activity.findViewById(R.id.rar_dest)).setText("");
        activity.findViewById(R.id.extract_button).performClick();
        assertEquals(activity.getString(R.string.select_dest_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(host.startRequestedService());
    }

    @Test
    public void entryOutsideDestinationStopsTheTask() throws Exception {
        File dest = new File(host.storage, "out");
        host.type(zip(new File(host.storage, "slip.zip"), "../x", "evil", "y.txt", "why"), dest.getPath());
        host.extract();

        assertFalse(new File(host.storage, "x").exists());
        assertFalse(new File(dest, "y.txt").exists());
        assertFalse(host.service.isTaskRunning());
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.failed_or_error)));
        assertEquals(2, new RecentItemsDbHelper(activity).getRecentItems(10).get(0).getArchiveStatus());
    }
}
