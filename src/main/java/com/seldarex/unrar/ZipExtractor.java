/*
 * Unpacks every entry of a zip archive into the folder that holds the archive and reports progress
 * through the listener field it inherits. A constructor stores the archive path, its size and the
 * destination folder. extract() then builds a ZipExtractTask, runs it on the calling thread and
 * surrounds the run with onStart, onError and onComplete calls. The task walks the entries in
 * archive order, checks that each one resolves inside the destination, creates folders and copies
 * files in 4096-byte blocks, reporting per-entry percentages and entry counts. cancel() sets a
 * volatile flag on that task, which the copy loop checks after each read.
 */
package com.seldarex.unrar;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive, by default into the folder that holds the archive.
 */

public class ZipExtractor extends ArchiveHandler {
    private Context context;
    private ExtractTask task;

    public ZipExtractor(Context context, File file) throws IOException {
        this.context = context;
        // setArchivePath either returns true or throws, so a null file is the case that reaches
        // this throw.
        if (file == null || !setArchivePath(file.getAbsolutePath()))
            throw new IOException();
    }

    public ZipExtractor(Context context, String path) throws IOException {
        this.context = context;
        setArchivePath(path);
    }

    private boolean setArchivePath(String path) throws IOException {
        if (path != null) {
            archivePath = path;
            // Size in bytes of the archive file; File.length() gives 0 if the file does not exist.
            totalSize = new File(archivePath).length();
            // The text before the last '/' is kept in destPath. For "/sdcard/a.zip" that is
            // "/sdcard", which extract() uses as the destination folder. The path must contain '/'.
            destPath = archivePath.substring(0, archivePath.lastIndexOf('/'));
            return true;
        } else {
            throw new IOException();
        }
    }

    @Override
    public ArrayList<BrowserFileItem> listEntries(String subDir) {
        return null;
    }

    @Override
    public void extract() {
        // Used to pass the elapsed milliseconds to onComplete.
        long startTime = System.currentTimeMillis();
        if (listener != null)
            listener.onStart();

        // execute() runs on the calling thread, so extract() returns only when extraction has
        // finished, failed or been cancelled.
        task = new ZipExtractTask(archivePath, destPath);
        try {
            task.execute();
        } catch (Exception e) {
            // Any failure in the task, including an entry outside the destination, ends up here
            // and is reported as a general error with code 1; onComplete below still runs.
            e.printStackTrace();
            if (listener != null)
                listener.onError(context.getString(R.string.error_txt), 1);
        }
        //task done, or cancelled.
        if (listener != null)
            listener.onComplete(task.cancelled, System.currentTimeMillis() - startTime);
    }

    @Override
    public String getArchivePath() {
        return archivePath;
    }

    @Override
    public void setInfoListener(ArchiveInfoListener infoListener) {

    }

    @Override
    public void close() {
        // After close both paths are null, so a later extract() would pass a null archive path to
        // the task.
        archivePath = null;
        destPath = null;
    }

    @Override
    public void setSilent(boolean silent) {

    }

    @Override
    public void cancel() {
        // task is created only in extract(). Cancelling must therefore come from another thread while
        // extract() runs.
        task.setCancelled(true);
    }

    @Override
    public Object getArchiveInfo() {
        return null;
    }

    @Override
    public boolean isRar() {
        return false;
    }

    abstract class ExtractTask {
        /**
         * Volatile so a flag set by cancel() on another thread is seen by the copy loop running in
         * execute().
         */
        volatile boolean cancelled;
        String archivePath;
        int doneFiles;
        int totalFiles;
        String destDir;

        /**
         * The base constructor ignores its arguments; ZipExtractTask assigns the fields itself.
         */
        public ExtractTask(String srcArchive, String destDir) {
        }

        abstract void execute();

        abstract void setCancelled(boolean cancelled);
    }

    class ZipExtractTask extends ExtractTask {
        /**
         * create a zip-extracting task instance.
         */
        public ZipExtractTask(String srcArchive, String destDir) {
            super(srcArchive, destDir);
            this.archivePath = srcArchive;
            this.destDir = destDir;
            // A trailing separator lets entry names be appended directly, e.g. "/sdcard" +
            // "dir/a.txt" becomes "/sdcard/dir/a.txt".
            if (!this.destDir.endsWith(File.separator)) {
                this.destDir += File.separator;
            }
            //create top directory
            makeDir("");
            cancelled = false;
        }

        private void makeDir(String dirName) {
            new DocumentFileHelper().ensureDirectory(destDir + dirName);
        }

        @Override
        public void execute() {
            // The archive is closed however the loop ends, and its entry streams with it.
            try (ZipFile file = new ZipFile(archivePath)) {
                // Counts every entry, folders included, and doneFiles is increased for both kinds,
                // so the two reach the same value when the loop finishes.
                totalFiles = file.size();
                doneFiles = 0;
                Enumeration<? extends ZipEntry> entries = file.entries();
                byte[] buff = new byte[4096];
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Inform listener we are moving to new entry
                    if (listener != null) {
                        listener.onFileProgress(entry.getName(), 0);
                        listener.onProgress(new ProgressInfo(2, totalFiles, doneFiles));
                    }
                    // Runs before any folder or file is created, so an entry such as "../x" is
                    // rejected before anything is written for it.
                    ensureInsideDestDir(entry.getName());
                    if (entry.isDirectory()) {
                        makeDir(entry.getName());
                        doneFiles++;
                    } else {  //is file
                        File fileRef = new File(destDir + entry.getName());
                        //make sure parent folder exists
                        File parentDir = fileRef.getParentFile();
                        // Creates missing parents for file entries whose folder entries are absent
                        // or come later in the archive.
                        if (!parentDir.exists()){
                            new DocumentFileHelper().ensureDirectory(parentDir.getAbsolutePath());
                        }

                        InputStream fin = file.getInputStream(entry);
                        OutputStream fon = new DocumentFileHelper().createOutputStream
                                (destDir + entry.getName());
                        long total = entry.getSize();
                        long current = 0;
                        int r;
                        int prog = -1;
                        int interval = 0;
                        while ((r = fin.read(buff)) != -1) {
                            // The check comes after a read and before that block is written, so up
                            // to one read block is dropped when cancelling.
                            if (cancelled) {
                                fon.close();
                                fin.close();
                                File tmpFile = new File(destDir + entry.getName());
                                // A partly written file is deleted when its length differs from
                                // the entry size; entries already finished are kept.
                                if (tmpFile.exists() && tmpFile.length() != entry.getSize()) {
                                    DocumentFileHelper dd = new DocumentFileHelper();
                                    dd.deleteFile(destDir + entry.getName());
                                }
                                return; // task cancelled.
                            }
                            fon.write(buff, 0, r);
                            current += r;
                            interval++;

                            //update overall progress once more than 256 blocks were written
                            if (listener != null && interval > 256) {
                                listener.onProgress(new ProgressInfo(2, totalFiles, doneFiles));
                                interval = 0;
                            }

                            //only inform listener when progress is revised!
                            int percent = (int) ((double) current / total * 100);
                            if (prog < percent) {
                                // Inform progress of current entry
                                if (listener != null) {
                                    listener.onFileProgress(entry.getName(), percent);
                                }
                                prog = percent;
                            }
                        }

                        fon.close();
                        fin.close();
                        doneFiles++;
                    }
                }

                if (listener != null) {
                    listener.onProgress(new ProgressInfo(2, totalFiles, doneFiles));
                }
            } catch (Exception e) {
                // execute() declares no checked exceptions, so IOException and others are passed
                // on unchanged as if unchecked and caught in extract().
                throw rethrowUnchecked(e);
            }
        }

        @Override
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        // makes sure an entry resolves to a location under the destination folder
        private void ensureInsideDestDir(String entryName) throws IOException {
            // Canonical paths resolve ".." and symbolic links, so the comparison is made between
            // real locations.
            String base = new File(destDir).getCanonicalPath();
            String target = new File(destDir + entryName).getCanonicalPath();
            // The trailing separator stops a sibling folder such as "/sdcard/out2" from matching
            // the base "/sdcard/out".
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            // A name that resolves to the destination folder itself, such as an empty one, is
            // allowed.
            if (!target.equals(base) && !target.startsWith(basePrefix)) {
                throw new IOException("Entry is outside of the target dir: " + entryName);
            }
        }

        // rethrows a checked exception without declaring it
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast is unchecked and erased at run time, so the original exception object is
            // thrown with its own type.
            throw (T) thrown;
        }
    }
}
