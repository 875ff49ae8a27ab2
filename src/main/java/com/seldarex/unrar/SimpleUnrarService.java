package com.seldarex.unrar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Random;

/**
 * SimpleUnrarService is a service used to extract files in background
 * (and report progress in the notification area).
 */
public class SimpleUnrarService extends Service implements ExtractListener {
  /** Used to bind and start the service */
  public class LocalBinder extends Binder {
    /**
     * Only usable in the same process, because the binder hands back this service object itself.
     */
    public SimpleUnrarService getService() {
      return SimpleUnrarService.this;
    }
  }

  /** Used to bind to the service */
  private IBinder binder = new LocalBinder();
  /** Identifier of the notification */
  private int notificationId = 818;

  /** Used to notify the notification area */
  private NotificationManager notificationManager;
  /** Used to make use of notification builder */
  private NotificationCompat.Builder notificationBuilder;
  /** Channel identifier */
  private final String channelId = "unrar-channel";
  /** Used for file information */
  private ArchiveHandler archive;
  /** Used to notify Activity about the archive status */
  private ExtractionListener listener;
  /** Used to request wakelocks while extraction */
  private PowerManager powerManager;
  /** Name of the file that asked for a password */
  private String passwordFileName;
  /** Used to manage existing file name */
  private String existingFileName;

  /** Used to manage volume part name */
  private String volumeName;
  /** Used to post work to the main thread */
  private Handler handler;
  /** Used to manage password state */
  private boolean passwordRequested, existsRequested, volumeRequested,

  /** Used to check if error occurred */
      errorOccurred;
  /** Held while extracting */
  private PowerManager.WakeLock wakeLock;
  /** Name of the file being extracted */
  private String currentFileName;
  /** Used to show notification progress */
  private int lastProgress, progressPercent;

  /**
   * Show an icon in notification when an action is required.
   */
  private void notifyActionNeeded() {
    // The wakelock is released while waiting for the user. submitPassword, submitVolume,
    // setOverwriteMode and cancelTask acquire it again. It is not reference counted, so one
    // release undoes any number of acquires.
    if (wakeLock != null) {
      wakeLock.release();
      AppLog.log("Wakelock released");
    }
    AppLog.log("Action Needed.");
    notificationBuilder.setContentText("Action needed. Click to continue.");
    notificationManager.notify(notificationId, notificationBuilder.build());
  }

  /**
   * Get the destination directory of the archive being extracted.
   * @return String Destination directory.
   */
  public String getDestPath() {
    if (archive != null)
      return archive.getDestPath();
    return null;
  }

  @Override
  public String onPasswordRequested(String fileName) {
    // Records a pending request reported as state 1 and returns null. The stored value is what
    // getPasswordFileName later returns.
    AppLog.log("Password requested.");
    passwordRequested = true;
    passwordFileName = fileName;
    notifyActionNeeded();
    if (listener != null)
      listener.onTaskState(1);
    return null;
  }

  /**
   * Set the file exists mode of the partial extraction.
   * @param status Overwrite choice passed to the archive.
   */
  public void setOverwriteMode(int status) {
    // Clearing existsRequested lets getTaskState move on to the next pending request, or to -1.
    if (wakeLock != null) {
      wakeLock.acquire();
      AppLog.log("Wakelock acquired");
    }
    if (archive != null)
      archive.setStatus(status);
    existingFileName = null;
    existsRequested = false;
  }

  /**
   * Create the notification channel on API 26 and later.
   * @param context Calling context.
   */
  public void createNotificationChannel(Context context) {
    // Must run before the first notify in onStart. On API 26 and later, a notification on an
    // unknown channel is not shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Notification channels only supported on API 26+
      return;
    }
    CharSequence channelName = "Simple Unrar";
    String description = "Simple Unrar Notification";
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel channel =
        new NotificationChannel(channelId, channelName, importance);
    channel.setDescription(description);
    notificationManager.createNotificationChannel(channel);
  }

  public void setListener(ExtractionListener listener) {
    this.listener = listener;
  }

  /**
   * Set if broken files must be kept after detecting corrupt archives.
   * @param keep Keep broken files on true.
   */
  public void setKeepBrokenFiles(boolean keep) {
    if (archive != null)
      archive.setSilent(keep);
  }

  @Override
  public void onComplete(final boolean canceled, long time) {
    try {
      // Add item to the recent items database
      int taskStatus = errorOccurred ? 2 : 1;
      taskStatus =
          canceled ? 3 : taskStatus;
      RecentItem item =
          new RecentItem(0, archive.getArchivePath(), archive.getDestPath(),
              taskStatus, 0L);
      new RecentItemsDbHelper(this).addRecentItem(item);
    } catch (Exception e) {
      e.printStackTrace();
    }
    archive.setOverwrite(errorOccurred);
    Intent intent = new Intent(this, RecentActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request code comes from the clock truncated to int. FLAG_CANCEL_CURRENT replaces any
    // earlier matching PendingIntent.
    PendingIntent contentIntent =
        PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setContentIntent(contentIntent);
    String text = getString(R.string.complete_time)
        + ArchiveUtils.formatDuration(time);
    if (canceled) {
      text += " " + getString(R.string.canceled_str);
    } else if (errorOccurred) {
      text += " " + getString(R.string.failed_or_error);
    }
    notificationBuilder.setContentText(text);
    notificationBuilder.setOngoing(false);
    notificationBuilder.setProgress(100, 100, false);
    notificationManager.notify(notificationId, notificationBuilder.build());
    lastProgress = 0;
    if (listener != null)
      listener.onTaskFinished(canceled, time);
    ArchiveUtils.buildInfoBundle(this, archive);
    // handler was created in onCreate on the main thread, so recordCompletion runs there and not
    // on the extraction thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          recordCompletion();
        }
      });
    }
    AppLog.log("Extraction ended.");
  }

  @Override
  public boolean onProgress(ProgressInfo progress) {
    int pe = progress.getCurrent();
    // Notifies only when the current value grows, which limits notification updates. lastProgress
    // starts at -1, so a first value of 0 is still shown. The listener still gets every call.
    if (pe > lastProgress) {
      // The percent shown is the last value stored by onFileProgress, not one computed from
      // progress.
      notificationBuilder.setContentText(getString(R.string.extracting_txt) +
          currentFileName + " (" + progressPercent + "%)");
      notificationBuilder.setProgress(progress.getTotal(), progress.getCurrent(), false);
      notificationManager.notify(notificationId, notificationBuilder.build());
      lastProgress = pe;
    }
    if (listener != null) {
      listener.onProgress(progress);
    }
    return false;
  }

  @Override
  public boolean onFileProgress(String currentFile, int percent) {
    // These two values feed the progress notification text.
    currentFileName = currentFile;
    progressPercent = percent;
    if (listener != null) {
      listener.onFileProgress(currentFile, percent);
    }
    return false;
  }

  @Override
  public void onListingStarted() {
  }

  @Override
  public void onListingFinished() {
  }

  @Override
  public String onVolumeRequested(String volumeFile) {
    AppLog.log("Volume requested.");
    volumeRequested = true;
    volumeName = volumeFile;
    notifyActionNeeded();
    if (listener != null)
      listener.onTaskState(3);
    return null;
  }

  /**
   * Remove the activity listener.
   */
  public void clearListener() {
    listener = null;
  }

  @Override
  public void onError(String message, int errorCount) {
    // Stays set until the next onStart. It turns the final status into 2 and appends the failure
    // text.
    errorOccurred = true;
    if (listener != null) {
      listener.onError(message, errorCount);
    }
  }

  public int getTaskState() {
    // When several requests are pending, exists comes first, then password, then volume. -1 means
    // none is pending.
    if (existsRequested) {
      return 2;
    } else if (passwordRequested) {
      return 1;
    } else if (volumeRequested) {
      return 3;
    }
    return -1;
  }

  @Override
  public boolean fileExists(String currentFile) {
    AppLog.log(currentFile + "Exists.");
    existsRequested = true;
    existingFileName = currentFile;
    notifyActionNeeded();
    if (listener != null) {
      listener.onTaskState(2);
    }
    return false;
  }

  public void cancelTask() {
    if (wakeLock != null) {
      wakeLock.acquire();
      AppLog.log("Wakelock acquired");
    }
    if (archive != null)
      archive.cancel();
  }

  public void submitPassword(String password) {
    if (wakeLock != null) {
      wakeLock.acquire();
      AppLog.log("Wakelock acquired");
    }
    if (archive != null)
      archive.setPassword(password);
    passwordFileName = null;
    this.passwordRequested = false;
  }

  public String getCurrentFile() {
    return archive != null ? archive.getArchivePath() : null;
  }

  public void submitVolume(String path) {
    if (wakeLock != null) {
      wakeLock.acquire();
      AppLog.log("Wakelock acquired");
    }
    if (archive != null)
      archive.setTargetName(path);
    volumeName = null;
    volumeRequested = false;
  }

  public String getArchiveName() {
    return archive != null ? archive.getFileName() : null;
  }

  public String getExistingFileName() {
    return existingFileName;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public String getPasswordFileName() {
    return passwordFileName;
  }

  /**
   * True is a task is alive.
   * @return boolean true if a task is running.
   */
  public boolean isTaskRunning() {
    // archive is set from the start of the worker thread until extract returns or throws.
    return archive != null;
  }

  /**
   * Count completed tasks in preferences, wrapping back to zero after one.
   */
  public void recordCompletion() {
    // With CAP at 1 the stored count cycles 0, 1, 0, 1: a stored 1 becomes 0.
    int c = PreferenceManager.getDefaultSharedPreferences(this).
        getInt("total_task_completed", 0);
    final int CAP = 1;
    if (c < CAP)
      c++;
    else
      c = 0;
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putInt("total_task_completed", c).apply();
  }

  @Override
  public void onStart() {
    // Each task gets a new random id from 0 to 64999. The default of 818 applies only before the
    // first onStart.
    notificationId = new Random().nextInt(65000);
    createNotificationChannel(this);
    notificationBuilder = new NotificationCompat.Builder(this, channelId);
    Intent in = new Intent(this, SimpleUnrarActivity.class);
    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent =
        PendingIntent.getActivity(this, (int)System.currentTimeMillis(), in,
            PendingIntent.FLAG_UPDATE_CURRENT);
    notificationBuilder.setSmallIcon(R.drawable.ic_notif_small);
    // archive must be non-null here.
    notificationBuilder.setContentTitle(archive.getFileName());
    notificationBuilder.setContentText(getString(R.string.extracting_txt));
    notificationBuilder.setContentIntent(contentIntent);
    notificationBuilder.setOngoing(true);
    notificationBuilder.setProgress(100, 0, false);
    errorOccurred = false;
    notificationManager.notify(notificationId, notificationBuilder.build());
    // Per-task state is reset here so flags and progress from a previous run do not carry over.
    // Starting at -1 lets a first progress of 0 update the notification.
    lastProgress = -1;
    passwordRequested = false;
    existsRequested = false;
    volumeRequested = false;
    currentFileName = null;
    progressPercent = 0;
    if (listener != null)
      listener.onArchiveStarted(archive.getFileName(), archive.getDestPath());
    AppLog.log("Extraction started.");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SettingsActivity.applyLocale(this);
    powerManager = (PowerManager)getSystemService(POWER_SERVICE);
    wakeLock = null;
    handler = new Handler();
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  public void onDestroy() {
    if (notificationBuilder != null && notificationManager != null) {
      notificationBuilder.setOngoing(false);
      notificationManager
          .notify(notificationId, notificationBuilder.build());
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only one extraction runs at a time. A start while archive is set is refused with a toast.
    if (archive != null) {
      AppLog.log("Already a task in progress.");
      Toast.makeText(this, "Already a task in progress.", Toast.LENGTH_SHORT)
          .show();
      return START_NOT_STICKY;
    }
    // Every path returns START_NOT_STICKY, but a null intent is still handled here.
    if (intent == null) {
      AppLog.log("Null intent.");
      return START_NOT_STICKY;
    }
    final int command = intent.getIntExtra(
        "ARCHIVE_INFO_COMMAND", 0);
    final String fileName =
        intent.getStringExtra("ARCHIVE_INFO_FILE_NAME");
    final String destName =
        intent.getStringExtra("ARCHIVE_INFO_DEST_NAME");
    final boolean keepBrokenFiles =
        intent.getBooleanExtra("ARCHIVE_INFO_KEEP_BROKEN_NAME",
            false);
    final String[] selectedFiles = intent.getStringArrayExtra(
        "ARCHIVE_INFO_SELECTED_FILES");
    // Command 1 starts an extraction
    if (command == 1) {
      // Extraction runs on its own thread, so onStartCommand returns right away.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (archive != null) {
              archive.close();
              archive = null;
            }
            wakeLock = powerManager.
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "simple_unrar:service");
            // Repeated acquires in the submit methods need only one release.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            AppLog.log("Wakelock acquired");
            // The suffix test ignores case, so "A.RAR" is a RAR too; any other name goes to
            // ZipExtractor. A null fileName throws here and lands in the catch.
            if (fileName.toLowerCase().endsWith(".rar")) {
              archive = new RarFile(SimpleUnrarService.this, fileName);
              archive.setListener(SimpleUnrarService.this);
            } else {
              archive = new ZipExtractor(SimpleUnrarService.this, fileName);
              archive.setListener(SimpleUnrarService.this);
            }
            archive.setDestPath(destName);
            archive.setKeepBroken(keepBrokenFiles);
            archive.setSelectedFiles(selectedFiles);
            AppLog.log("Calling extract.");
            archive.extract();
            // Clearing archive is what makes isTaskRunning report false and lets a new start
            // through.
            archive = null;
            if (wakeLock != null) {
              wakeLock.release();
            }
            AppLog.log("Wakelock released");
          } catch (Exception e) {
            e.printStackTrace();
            if (wakeLock != null)
              wakeLock.release();
            // A task that had started ends as failed, on the screen and in the notification.
            if (archive != null && notificationBuilder != null) {
              onError(getString(R.string.error_txt), 1);
              onComplete(false, 0);
            }
            archive = null;
          }
          // Reached after success and after an exception, so the service stops either way.
          stopSelf();
        }
      }).start();
    }
    return START_NOT_STICKY;
  }

}
