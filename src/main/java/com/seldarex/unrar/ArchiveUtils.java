/*
 * Static helpers that turn raw values into display strings (sizes, durations, device and app
 * version) and return the app's temp directory under external storage. buildInfoBundle combines
 * them, packing an ArchiveHandler's paths, type, flags and size, plus RarFile error and selection
 * details, into a Bundle of short keys along with app, device and time fields. No helper keeps
 * state, so they can be called in any order.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import java.text.DecimalFormat;

@SuppressWarnings("unused")
public class ArchiveUtils {
    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case: maker "abc"
     * with model "abc X1" gives "Abc X1", and maker "abc" with model "X1" also gives "Abc X1" by
     * joining the two.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased and the rest is left as is; null or empty input
     * gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The unit index comes from the base-1024 logarithm, and the value prints with up to two
     * decimals: 1536 gives a log ratio of about 1.06, so index 1 and 1536/1024 = 1.5, printed as
     * "1.5 KB". Zero or negative sizes give a bare "0" with no unit.
     */
    public static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * The path ends with a slash, so callers can append a file name directly.
     */
    public static String getTempDir(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/temp/";
    }

    public static boolean isContentUri(String path) {
        return path.startsWith("content://");
    }

    /**
     * Each part is taken modulo its range and zero parts are skipped: 3725000 ms gives 1 hour, 2
     * minutes and 5 seconds, which prints as "1h 2m 5s".
     */
    public static String formatDuration(long millis) {
        String s = "";

        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

        if (hours > 0)
            s += hours + "h ";

        if (minutes > 0)
            s += minutes + "m ";

        if (seconds > 0)
            s += seconds + "s ";

        // Every added part ends with a space, so the result is trimmed. If nothing was added, as
        // for 999 ms, the result is "0s".
        if (s.trim().length() == 0)
            s = "0s";
        else
            s = s.trim();

        return s;
    }

    /**
     * Keeps at most the first 100 characters, and null becomes "" so the Bundle never stores a
     * null string from here.
     */
    public static String truncate(String s) {
        if (s == null) return "";

        if (s.length() > 100)
            return s.substring(0, 100);
        return s;
    }

    public static String getPackageNameOf(Context context) {
        return context.getPackageName();
    }

    /**
     * Looks up this app's own package. If that lookup throws NameNotFoundException, the method
     * returns "".
     */
    public static String getAppVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and a name with
     * no dot gives null.
     */
    public static String getFileExtension(String filename) {
        int dot = filename.lastIndexOf(".");
        return dot == -1 ? null : filename.substring(dot + 1);
    }

    /**
     * Both location keys compare the path prefix with the primary external storage root and label
     * any other path "SD". Handlers that are not RarFile get neutral defaults for the RAR-only
     * keys, so every bundle carries the same set of keys.
     */
    public static Bundle buildInfoBundle(Context context, ArchiveHandler archive) {
        Bundle b = new Bundle();
        b.putString("fp", truncate(archive.getArchivePath())); // file path
        b.putString("fn", truncate(archive.getFileName())); // file name
        b.putString("dp", truncate(archive.getDestPath())); // destination
        b.putString("locf", archive.getArchivePath().startsWith(
                Environment.getExternalStorageDirectory().getAbsolutePath())
                ? "Primary" : "SD"); // file location
        b.putString("locd", archive.getDestPath().startsWith(
                Environment.getExternalStorageDirectory().getAbsolutePath())
                ? "Primary" : "SD"); // destination location
        b.putString("type", archive.isRar() ? "RAR" : "ZIP"); // archive type
        b.putBoolean("kb", archive.isKeepBroken()); // keep broken names
        b.putBoolean("e", archive.keepBroken);
        b.putLong("s", archive.getTotalSize()); // size

        if (archive instanceof RarFile) {
            RarFile r = (RarFile) archive;
            b.putString("lem", truncate(r.getLastError())); // error msg
            b.putInt("ec", r.getErrorCount()); // error count
            b.putBoolean("hp", r.isPasswordRequested()); // is pass-request
            b.putBoolean("se", r.hasSelectedFiles());
            b.putInt("ns", r.getSelectedFileCount());
            RarFileInfo info = r.getRarInfo();
            // A missing RarFileInfo is stored as "" so the key is still present.
            b.putString("ai", (info == null) ? "" : info.getSimpleString()); // archive info
        } else {
            b.putString("lem", ""); // error msg
            b.putInt("ec", 0); // error count
            b.putBoolean("hp", false); // is pass-request
            b.putBoolean("se", false);
            b.putInt("ns", 0);
            b.putString("ai", ""); // archive info
        }

        b.putString("v", ArchiveUtils.getAppVersion(context)); // app version
        b.putString("dn", ArchiveUtils.getDeviceName()); // device name
        b.putInt("dvc", Build.VERSION.SDK_INT); // device version code
        b.putString("dv", Build.VERSION.RELEASE); // device version
        b.putLong("et", System.currentTimeMillis());
        b.putString("uid", SettingsActivity.getUniqueId(context));
        return b;
    }
}
