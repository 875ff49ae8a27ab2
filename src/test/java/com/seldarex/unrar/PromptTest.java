/*
 * Robolectric tests of the prompts that a running extraction waits on. Each test builds an archive
 * with Rar, and start picks it, types dest, taps Extract and has host run the requested service
 * command. The test then polls the main looper until the prompt fragment appears, answers it
 * through its views, and awaits the task threads before checking dest and the progress text. Tests
 * that run several extractions tap OK on the finished progress screen before the next start.
 */
package com.seldarex.unrar;

import static com.seldarex.unrar.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The prompts that a task waits on, and the progress screen's Cancel. */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    /**
     * Field initializers run in order, so the host's binding and permissions exist before
     * startMainScreen launches the activity below.
     */
    private final Host host = new Host();
    private final SimpleUnrarActivity activity = host.startMainScreen();
    /**
     * Setup does not create it; the file-exists test makes it before writing old copies into it.
     */
    private final File dest = new File(host.storage, "out");

    /** Runs the main looper until the screen of this class is shown. */
    private void await(Class<? extends Fragment> screen) throws InterruptedException {
        // Prompt fragments are shown through callbacks from the task thread, so the main looper
        // must run for the transaction to take effect. After ten seconds the assertion names the
        // screen that never came.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isInstance(host.screen()) && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(5);
        }
        assertTrue(screen.getSimpleName() + " is shown", screen.isInstance(host.screen()));
    }

    /** Picks the archive, types the destination and taps Extract. */
    private void start(File archive) {
        // Flushes work the looper still holds from setup or the previous task before the Browse
        // click.
        Host.idle();
        host.pick(R.id.browse_button, archive);
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(dest.getPath());
        activity.findViewById(R.id.extract_button).performClick();
        // This only starts the task, and start does not wait, since the task soon blocks on a
        // prompt the caller must answer.
        host.startRequestedService();
    }

    private void answerPassword(String file, String password, int button) throws InterruptedException {
        await(PasswordFragment.class);
        // The prompt names the entry that asks, and while the task waits the notification asks the
        // user to come back.
        assertEquals(activity.getString(R.string.password_msg, file), host.text(R.id.password_text));
        assertEquals("Action needed. Click to continue.", host.notificationText());
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(button).performClick();
        Host.idle();
    }

    @Test
    public void passwordPromptTakesTheAnswer() throws Exception {
        start(new Rar().encrypted("s1.txt", "first secret", "right").encrypted("s2.txt", "second secret", "right")
                .write(new File(host.storage, "secret.rar")));
        // Both entries were encrypted with "right" and each is asked for separately. The wrong
        // answer for s1 fails its CRC check, leaving no file and an error naming it, while s2 is
        // extracted.
        answerPassword("s1.txt", "wrong", R.id.dialogButtonOK);
        answerPassword("s2.txt", "right", R.id.dialogButtonOK);
        host.awaitTask();
        assertFalse(new File(dest, "s1.txt").exists());
        assertEquals("second secret", read(new File(dest, "s2.txt")));
        assertEquals(activity.getString(R.string.crc_error_1, "s1.txt"), host.text(R.id.current_error));

        activity.findViewById(R.id.dialogButtonOK).performClick();
        start(new Rar().encrypted("s3.txt", "third secret", "right").file("after.txt", "after")
                .write(new File(host.storage, "cancel.rar")));
        // Cancel submits an empty password. Neither the encrypted entry nor the plain one after it
        // is written, yet the progress screen reports completion, not cancellation.
        answerPassword("s3.txt", "", R.id.dialogButtonCancel);
        host.awaitTask();
        assertFalse(new File(dest, "s3.txt").exists());
        assertFalse(new File(dest, "after.txt").exists());
        assertTrue(host.text(R.id.extract_progress_file).startsWith(activity.getString(R.string.complete_time)));
    }

    private void answerExists(String file, int choice) throws InterruptedException {
        await(FileExistsFragment.class);
        assertEquals(activity.getString(R.string.exists_msg, new File(dest, file).getPath()),
                host.text(R.id.file_exists_text));
        // A negative choice taps Cancel; any other value is a spinner position, with its meaning
        // noted at the calls below.
        if (choice < 0) {
            activity.findViewById(R.id.dialogButtonCancel).performClick();
        } else {
            ((Spinner) activity.findViewById(R.id.exists_choise)).setSelection(choice);
            activity.findViewById(R.id.dialogButtonOK).performClick();
        }
        Host.idle();
    }

    private File existing(String... names) throws Exception {
        // Each name gets the entry "new <name>" in the archive and "old" in dest, so the task
        // finds every target already there; dest must exist first.
        Rar rar = new Rar();
        for (String name : names) {
            rar.file(name, "new " + name);
            Files.write(new File(dest, name).toPath(), "old".getBytes());
        }
        return rar.write(new File(host.storage, "exists.rar"));
    }

    @Test
    public void fileExistsPromptDoesWhatIsChosen() throws Exception {
        dest.mkdirs();
        start(existing("a", "b", "c", "d"));
        answerExists("a", 0); // overwrite
        answerExists("b", 1); // skip
        answerExists("c", 2); // overwrite all: d too, unasked
        host.awaitTask();
        assertEquals(Arrays.asList("new a", "old", "new c", "new d"), Arrays.asList(read(new File(dest, "a")),
                read(new File(dest, "b")), read(new File(dest, "c")), read(new File(dest, "d"))));

        activity.findViewById(R.id.dialogButtonOK).performClick();
        start(existing("e", "f"));
        answerExists("e", 3); // skip all: f too, unasked
        host.awaitTask();
        assertEquals("old", read(new File(dest, "e")));
        assertEquals("old", read(new File(dest, "f")));

        activity.findViewById(R.id.dialogButtonOK).performClick();
        start(existing("g", "h"));
        answerExists("g", -1); // cancel
        host.awaitTask();
        // The cancel on g ends the task before h is reached, so h keeps its old content.
        assertEquals("old", read(new File(dest, "h")));
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.canceled_str)));
    }

    @Test
    public void nextVolumePromptTakesTheMovedVolume() throws Exception {
        File[] volumes = Rar.volumes(host.storage, "set", "big.txt", "the whole split file");
        File moved = new File(host.storage, "elsewhere/set.r00");
        // Moving the second volume away makes the task stop at the next-volume prompt, which names
        // the missing set.r00.
        moved.getParentFile().mkdirs();
        assertTrue(volumes[1].renameTo(moved));
        start(volumes[0]);

        await(NextVolumeFragment.class);
        assertEquals(activity.getString(R.string.vol_missing_txt, "set.r00"), host.text(R.id.next_volume_file));
        activity.findViewById(R.id.dialogButtonOK).performClick(); // nothing typed: back to progress
        Host.idle();
        View warning = activity.findViewById(R.id.warning_action);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        Host.idle();

        await(NextVolumeFragment.class);
        activity.findViewById(R.id.browse_button).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(".rar", ".r00"), browse.getStringArrayListExtra("accepted_file_extensions"));
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("file_path", moved.getPath()));
        assertEquals(moved.getPath(), host.text(R.id.next_volume_src));
        activity.findViewById(R.id.dialogButtonOK).performClick();
        host.awaitTask();
        assertEquals("the whole split file", read(new File(dest, "big.txt")));

        activity.findViewById(R.id.dialogButtonOK).performClick();
        // volumes[1] was already moved away. Deleting the moved copy and the output makes the
        // second run stop at the same prompt, this time to be cancelled.
        assertTrue(moved.delete() && new File(dest, "big.txt").delete());
        start(volumes[0]);
        await(NextVolumeFragment.class);
        activity.findViewById(R.id.dialogButtonCancel).performClick();
        host.awaitTask();
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.canceled_str)));
    }

    @Test
    public void progressCancelStopsRarAndZipLeavingNoPartialFile() throws Exception {
        // A FIFO already at the target name raises the file-exists prompt. It also makes the task
        // block when it opens the target for writing, so Cancel is tapped while a file is half
        // done.
        File rarTarget = Host.fifo(new File(dest, "big"));
        start(new Rar().file("big", "some content").file("next", "n").write(new File(host.storage, "c.rar")));
        answerExists("big", 0); // overwrite: the task opens the FIFO and waits there
        host.awaitTaskIn(FileOutputStream.class);
        activity.findViewById(R.id.dialogButtonCancel).performClick();
        // Reading the FIFO opens its other end, which unblocks the writer so the task can see the
        // cancel and end.
        Host.readFifo(rarTarget);
        host.awaitTask();
        // After the cancel, the partly written target is removed and the following entry is never
        // extracted.
        assertFalse(rarTarget.exists());
        assertFalse(new File(dest, "next").exists());
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.canceled_str)));

        activity.findViewById(R.id.dialogButtonOK).performClick();
        File zipTarget = Host.fifo(new File(dest, "zipped"));
        start(ZipExtractionTest.zip(new File(host.storage, "c.zip"), "zipped", "some content", "next.txt", "n"));
        host.awaitTaskIn(FileOutputStream.class);
        // Waits for any progress text, so the progress screen is up before its Cancel is tapped.
        host.awaitText(R.id.extract_progress_file, null);
        activity.findViewById(R.id.dialogButtonCancel).performClick();
        Host.readFifo(zipTarget);
        host.awaitTask();
        assertFalse(zipTarget.exists());
        assertFalse(new File(dest, "next.txt").exists());
        assertFalse(host.service.isTaskRunning());
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.canceled_str)));
        // Status 3 is the cancelled code of the history entry.
        assertEquals(3, new RecentItemsDbHelper(activity).getRecentItems(10).get(0).getArchiveStatus());
    }
}
