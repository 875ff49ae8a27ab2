package com.seldarex.unrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, which Robolectric leaves to the tests: one SimpleUnrarService that bindService
 * connects to and that takes the intents startService was given, as Android would, and the
 * storage permission granted as a user's "Allow" would. Then what a user does on the main screen.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final SimpleUnrarService service = Robolectric.buildService(SimpleUnrarService.class).create().get();
    final File storage = Environment.getExternalStorageDirectory();
    SimpleUnrarActivity activity;
    /** The intent last started. */
    Intent started;
    /** The threads that the service started for its task. */
    private final Set<Thread> tasks = new HashSet<Thread>();

    Host() {
        try { // A new process for each test: FileProvider keeps the roots it found, the last test's storage.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SimpleUnrarService.class), service.onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    SimpleUnrarActivity startMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(SimpleUnrarActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Starts the next intent that the app gave to startService, if any; false if none. */
    boolean startRequestedService() {
        Intent intent;
        do { // Robolectric lists bindService's intents, which carry no extras, among the started ones
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getExtras() == null);
        if (intent == null)
            return false;
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.onStartCommand(intent, 0, 1);
        Set<Thread> now = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        now.removeAll(before);
        tasks.addAll(now);
        started = intent;
        return true;
    }

    /** Runs the main looper until the service's task threads have ended. */
    void awaitTask() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        for (Thread task : tasks)
            while (task.isAlive() && System.currentTimeMillis() < end) {
                idle();
                task.join(5);
            }
        for (Thread task : tasks)
            assertFalse("the task ended", task.isAlive());
        tasks.clear();
        idle();
    }

    /** Waits until a task thread is inside a method of this class, such as a FIFO's open. */
    void awaitTaskIn(Class<?> inside) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Thread task : tasks)
                for (StackTraceElement frame : task.getStackTrace())
                    if (frame.getClassName().equals(inside.getName()))
                        return;
            Thread.sleep(5);
        }
        throw new AssertionError("no task in " + inside.getName());
    }

    /** Taps Extract, then starts and waits for the task it asks for. */
    void extract() throws InterruptedException {
        activity.findViewById(R.id.extract_button).performClick();
        startRequestedService();
        awaitTask();
    }

    /**
     * Picks the archive of the tests' set (a.txt, b.txt, docs/c.txt) and the destination, extracts,
     * and finds the set there, none of it beside the archive, and the task complete on the progress
     * screen, in the notification and in the history.
     */
    void extractSet(File archive, File dest) throws Exception {
        pick(R.id.browse_button, archive);
        pick(R.id.browse_dest_button, dest);
        extract();
        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("bravo", read(new File(dest, "b.txt")));
        assertEquals("charlie", read(new File(dest, "docs/c.txt")));
        assertFalse(new File(archive.getParentFile(), "a.txt").exists());

        assertTrue(screen() instanceof ExtractProgressFragment);
        String complete = activity.getString(R.string.complete_time);
        assertTrue(text(R.id.extract_progress_file).startsWith(complete));
        assertFalse(text(R.id.extract_progress_file).contains(activity.getString(R.string.failed_or_error)));
        assertTrue(notificationText().startsWith(complete));

        RecentItem item = new RecentItemsDbHelper(activity).getRecentItems(10).get(0);
        assertEquals(archive.getAbsolutePath(), item.getSourcePath());
        assertEquals(dest.getAbsolutePath(), item.getDestPath());
        assertEquals(1, item.getArchiveStatus());
    }

    /** What the file picker returns for the Browse button with this id. */
    void pick(int browseButton, File picked) {
        activity.findViewById(browseButton).performClick();
        Intent data = new Intent().putExtra("file_path", picked.getAbsolutePath());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        idle();
    }

    void type(File archive, String dest) {
        ((EditText) activity.findViewById(R.id.rar_src)).setText(archive.getAbsolutePath());
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(dest);
    }

    /** The fragment in the activity's container. */
    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.unrar_fragment_container);
    }

    /** The text of a view on the screen, "" while it is not shown. */
    String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Runs the main looper until the view shows the text (any, for null), or ten seconds have passed. */
    void awaitText(int id, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(expected == null ? text(id).length() > 0 : text(id).equals(expected))
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        if (expected != null)
            assertEquals(expected, text(id));
    }

    /** The notification of the latest task. */
    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification latest = null;
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (latest == null || notification.when > latest.when)
                latest = notification;
        return latest;
    }

    String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A FIFO: the task blocks on opening it for writing until the test reads it. */
    static File fifo(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Reads a FIFO, failing after ten seconds if the task never opens it for writing. */
    static String readFifo(File fifo) throws Exception {
        FutureTask<String> reading = new FutureTask<String>(() -> read(fifo));
        Thread thread = new Thread(reading);
        thread.setDaemon(true);
        thread.start();
        return reading.get(10, TimeUnit.SECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
