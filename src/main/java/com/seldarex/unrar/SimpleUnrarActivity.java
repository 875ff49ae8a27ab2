/*
 * Hosts the unrar screen: a top-level SimpleUnrarFragment plus progress, password, file-exists and
 * next-volume fragments swapped into one container. While resumed, the activity binds to
 * SimpleUnrarService, registers itself as the extraction listener, and on connection rebuilds the
 * screen from the service's running task and pending request. Service callbacks arrive off the
 * main thread and are posted with runOnUiThread. Each looks up its fragment by class-name tag and
 * drops the update if that fragment is absent. User answers from the fragments go back through the
 * submit and set methods, which do nothing while unbound.
 */
package com.seldarex.unrar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Activity that hosts the extraction fragments and binds to
 * SimpleUnrarService.
 */
public class SimpleUnrarActivity extends AppCompatActivity
    implements View.OnClickListener, View.OnTouchListener, ExtractionListener {

  /** Instance of the service */
  private SimpleUnrarService taskService;
  /** Used to create and monitor task service lifecycle */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cast holds for a same-process bind to SimpleUnrarService, whose onBind returns this
      // binder type.
      SimpleUnrarService.LocalBinder binder =
          (SimpleUnrarService.LocalBinder)service;
      taskService = binder.getService();
      if (taskService != null) {
        if (taskService.isTaskRunning()) {
          // Show the progress fragment if a task is running
          showProgressFragment(
              taskService.getArchiveName(), taskService.getDestPath());
          // Runs after the progress fragment is shown, so a pending prompt replaces it in the
          // container and back returns to progress.
          handleTaskState(taskService.getTaskState());
        }
        // The listener is set last, so callbacks begin only once the restored screen is in place;
        // onPause clears it again.
        taskService.setListener(SimpleUnrarActivity.this);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // A normal unbindService never triggers this call, which is why onPause clears the field
      // itself.
      taskService = null;
    }
  };

  /**
   * Remove files from a directory.
   * @param parent Directory whose files are removed.
   */
  private void deleteRecursively(File parent) {
    try {
      // Only plain files are deleted, and the directories themselves remain. A null listing, when
      // parent isn't a readable directory, throws inside the try and is printed rather than
      // raised.
      for (File child : parent.listFiles()) {
        if (child.exists() && child.isFile()) {
          child.delete();
        } else if (child.exists() && child.isDirectory()) {
          deleteRecursively(child);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Show the fragment for the action the task is waiting for.
   * @param state Password requested: 1, File exists: 2, Volume requested: 3
   */
  private void handleTaskState(int state) {
    // The codes come from the service: 1 after onPasswordRequested, 2 after fileExists, 3 after
    // onVolumeRequested. -1 means nothing is pending. With no bound service there is nothing to read.
    if (state == -1 || taskService == null)
      return;
    if (state == 1) {
      showPasswordFragment(
          taskService.getPasswordFileName(), taskService.getCurrentFile());
    } else if (state == 2) {
      showExistsFragment(taskService.getExistingFileName());
    } else if (state == 3) {
      showVolumeFragment(taskService.getVolumeName());
    }
  }

  @Override
  public void onTaskState(final int state) {
    // This is called from the service's extraction thread, and fragment transactions must run on
    // the main thread, hence the post.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        handleTaskState(state);
      }
    });
  }

  @Override
  public void onProgress(final ProgressInfo progress) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ExtractProgressFragment progressFragment =
            (ExtractProgressFragment)getSupportFragmentManager().findFragmentByTag(
                ExtractProgressFragment.class.getSimpleName());
        // If the progress fragment isn't there yet, this update is dropped without notice.
        if (progressFragment != null)
          progressFragment.updateTotalProgress(progress);
      }
    });
  }

  public void showExistsFragment(String fileName) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FileExistsFragment existsFragment =
        (FileExistsFragment)
            fragmentManager.findFragmentByTag(FileExistsFragment.class.getSimpleName());
    // The tag lookup means a second request while this dialog is already shown adds nothing. The
    // same tag names the back stack entry, so back returns to the previous fragment.
    if (existsFragment == null) {
      existsFragment = FileExistsFragment.newInstance(fileName);
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // replace removes whatever currently fills the container, including the progress fragment,
      // which back later restores.
      transaction.replace(R.id.unrar_fragment_container, existsFragment,
          FileExistsFragment.class.getSimpleName());
      transaction.addToBackStack(FileExistsFragment.class.getSimpleName());
      transaction.commit();
    }
  }

  @Override
  public void onError(final String message, final int errorCount) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ExtractProgressFragment progressFragment =
            (ExtractProgressFragment)getSupportFragmentManager().findFragmentByTag(
                ExtractProgressFragment.class.getSimpleName());
        if (progressFragment != null)
          progressFragment.showError(message, errorCount);
      }
    });
  }

  @Override
  public void onArchiveStarted(
      final String fileName, final String destName) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showProgressFragment(fileName, destName);
      }
    });
  }

  /**
   * Ignored while unbound; the service in turn ignores it when no archive is open.
   */
  public void setKeepBrokenFiles(boolean keep) {
    if (taskService != null)
      taskService.setKeepBrokenFiles(keep);
  }

  @Override
  public void onTaskFinished(final boolean canceled, final long timeDiff) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ExtractProgressFragment progressFragment =
            (ExtractProgressFragment)getSupportFragmentManager().findFragmentByTag(
                ExtractProgressFragment.class.getSimpleName());
        if (progressFragment != null)
          progressFragment.showComplete(canceled, timeDiff);
      }
    });
  }

  public void showVolumeFragment(String volumePath) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    NextVolumeFragment volumeFragment =
        (NextVolumeFragment)
            fragmentManager.findFragmentByTag(NextVolumeFragment.class.getSimpleName());
    // Same add-once rule as showExistsFragment.
    if (volumeFragment == null) {
      volumeFragment = NextVolumeFragment.newInstance(volumePath);
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.unrar_fragment_container, volumeFragment,
          NextVolumeFragment.class.getSimpleName());
      transaction.addToBackStack(NextVolumeFragment.class.getSimpleName());
      transaction.commit();
    }
  }

  @Override
  public void onFileProgress(final String fileName, final int percent) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ExtractProgressFragment progressFragment =
            (ExtractProgressFragment)getSupportFragmentManager().findFragmentByTag(
                ExtractProgressFragment.class.getSimpleName());
        if (progressFragment != null)
          progressFragment.updateFile(fileName, percent);
      }
    });
  }

  public void showProgressFragment(String fileName, String destName) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    ExtractProgressFragment progressFragment =
        (ExtractProgressFragment)
            fragmentManager.findFragmentByTag(ExtractProgressFragment.class.getSimpleName());
    // Same add-once rule as showExistsFragment.
    if (progressFragment == null) {
      progressFragment = ExtractProgressFragment.newInstance(fileName, destName);
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.unrar_fragment_container, progressFragment,
          ExtractProgressFragment.class.getSimpleName());
      transaction.addToBackStack(ExtractProgressFragment.class.getSimpleName());
      transaction.commit();
      // At once, so that the updates already queued behind this one find it.
      fragmentManager.executePendingTransactions();
    }
  }

  /**
   * status goes unchanged to the archive, and the call also clears the service's pending
   * file-exists request.
   */
  public void setOverwriteMode(int status) {
    if (taskService != null)
      taskService.setOverwriteMode(status);
  }

  /**
   * In the service this reacquires the wakelock and clears the pending password request; nothing
   * happens while unbound.
   */
  public void submitPassword(String password) {
    if (taskService != null)
      taskService.submitPassword(password);
  }

  public void showPasswordFragment(String fileName, String archivePath) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    PasswordFragment passwordFragment =
        (PasswordFragment)
            fragmentManager.findFragmentByTag(PasswordFragment.class.getSimpleName());
    // Same add-once rule as showExistsFragment.
    if (passwordFragment == null) {
      passwordFragment = PasswordFragment.newInstance(fileName, archivePath);
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.unrar_fragment_container, passwordFragment,
          PasswordFragment.class.getSimpleName());
      transaction.addToBackStack(PasswordFragment.class.getSimpleName());
      transaction.commit();
    }
  }

  public void submitVolume(String path) {
    if (taskService != null)
      taskService.submitVolume(path);
  }

  public void cancelTask() {
    if (taskService != null)
      taskService.cancelTask();
  }

  /**
   * Reports 0 while unbound, a value distinct both from the service's -1 for nothing pending and
   * from the request codes 1 to 3.
   */
  public int getTaskState() {
    if (taskService != null)
      return taskService.getTaskState();
    return 0;
  }

  @Override
  public void onBackPressed() {
    // While a task is running, close the activity instead of popping fragments
    if (taskService != null && taskService.isTaskRunning()) {
      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View v) {
    SimpleUnrarFragment unrarFragment =
        (SimpleUnrarFragment)getSupportFragmentManager().findFragmentByTag(SimpleUnrarFragment.class.getSimpleName());
    if (unrarFragment != null)
      unrarFragment.lockDestField();
    // The switch has only a default branch, so every click ends after locking the destination
    // field.
    switch (v.getId()) {
      default:
        return;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceBundle) {
    // The theme has to be set before super.onCreate so the window is built with it.
    setTheme(SettingsActivity.getThemeId(this));
    super.onCreate(savedInstanceBundle);
    SettingsActivity.applyLocale(this);
    // Inflated with no parent, so the root's XML layout params are not applied and setContentView
    // sizes the view.
    View view = LayoutInflater.from(this).inflate(R.layout.simple_unrar_activity,
        null);
    setContentView(view);
    // Touches on the background reach onTouch, which locks the destination field.
    view.setOnTouchListener(this);

    // Show the overflow menu button even on devices with a hardware menu key
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField(
          "sHasPermanentMenuKey");
      if (menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    } catch (Exception e) {
    }

    // Add the top level fragment if missing
    FragmentManager fragmentManager = getSupportFragmentManager();
    SimpleUnrarFragment unrarFragment =
        (SimpleUnrarFragment)
            fragmentManager.findFragmentByTag(SimpleUnrarFragment.class.getSimpleName());
    // After recreation the FragmentManager restores the fragment under this tag, so adding it
    // again would stack a duplicate.
    if (unrarFragment == null) {
      unrarFragment = new SimpleUnrarFragment();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.unrar_fragment_container, unrarFragment,
          SimpleUnrarFragment.class.getSimpleName());
      transaction.commit();
    }

    // Refuse to run under a different package name
    String pn = getPackageName();
    if (!pn.equals("com.seldarex.unrar")) {
      throw new NullPointerException();
    }
  }

  // Cleanup temp directory on activity death
  @Override
  protected void onDestroy() {
    // File removal runs on a separate thread so destruction on the main thread isn't held up by
    // disk work.
    final File tempDir = new File(ArchiveUtils.getTempDir(this));
    if (tempDir.exists()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          deleteRecursively(tempDir);
        }
      }).start();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // This unbind matches the bind in onResume. The listener and field are cleared here because
    // unbinding does not call onServiceDisconnected, and the service would otherwise keep calling
    // into a paused activity.
    unbindService(serviceConnection);
    if (taskService != null) {
      taskService.clearListener();
      taskService = null;
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // BIND_AUTO_CREATE creates the service if it isn't running, so the connection comes through
    // even when no task was started.
    bindService(new Intent(this, SimpleUnrarService.class), serviceConnection,
        Context.BIND_AUTO_CREATE);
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
  public boolean onTouch(View v, MotionEvent event) {
    SimpleUnrarFragment unrarFragment = (SimpleUnrarFragment)
        getSupportFragmentManager().findFragmentByTag(SimpleUnrarFragment.class.getSimpleName());
    if (unrarFragment != null)
      unrarFragment.lockDestField();
    // Returning false leaves the touch unconsumed, so normal handling of the event continues.
    return false;
  }


}
