package com.seldarex.unrar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which Robolectric leaves to the tests: one SimpleUnrarService that bindService
 * connects to and that takes the intents startService was given, as Android would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final SimpleUnrarService service = Robolectric.buildService(SimpleUnrarService.class).create().get();
    /** The intent last started. */
    Intent started;

    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SimpleUnrarService.class), service.onBind(null));
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    SimpleUnrarActivity startMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SimpleUnrarActivity activity = Robolectric.buildActivity(SimpleUnrarActivity.class, launch).setup().get();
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
        service.onStartCommand(intent, 0, 1);
        started = intent;
        return true;
    }

    /** Runs the main looper until the service's task thread has ended (it stops the service). */
    void awaitTask() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertTrue("the task ended", shadowOf(service).isStoppedBySelf());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
