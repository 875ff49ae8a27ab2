/*
 * Lists, describes and extracts RAR archives with junrar, and reports back to the calling RarFile.
 * getEntries converts each junrar header into a FileInfo, with a slash-separated name, an MS-DOS
 * packed time and directory and encrypted flags. For extraction, an Extraction object serves as
 * junrar's VolumeManager, so it opens the first volume and then each next one, asking the RarFile
 * for a path when one is missing. run first sums the sizes of the selected entries so that
 * percentages have a total. A Progress stream then wraps each output file and reports per-file and
 * total percentages, and any callback that sets the shared stopped flag ends the loop.
 */
package unrarjni;

import com.github.junrar.Archive;
import com.github.junrar.exception.NotRarArchiveException;
import com.github.junrar.exception.UnsupportedRarV5Exception;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.volume.FileVolume;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeHelper;
import com.github.junrar.volume.VolumeManager;
import com.seldarex.unrar.Constants;
import com.seldarex.unrar.FileInfo;
import com.seldarex.unrar.RarFile;
import com.seldarex.unrar.RarFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Java side of the stand-in for the native library unrar-jni (unrar-jni.c hands RarFile's natives
 * here): lists, describes and extracts RAR 4 archives with junrar, and makes the library's
 * callbacks on the RarFile that asked.
 */
public final class UnrarJni {
    private UnrarJni() {
    }

    /** Every file and folder of the archive, or null when it cannot be read. */
    public static ArrayList<FileInfo> getEntries(String arcPath) {
        try (Archive archive = new Archive(new File(arcPath))) {
            ArrayList<FileInfo> entries = new ArrayList<FileInfo>();
            for (FileHeader header : archive.getFileHeaders()) {
                FileInfo info = new FileInfo();
                info.name = name(header);
                info.size = header.getFullUnpackSize();
                info.date = dosTime(header.getMTime());
                info.flags = (header.isDirectory() ? Constants.RHDF_DIRECTORY : 0)
                        | (header.isEncrypted() ? Constants.RHDF_ENCRYPTED : 0);
                entries.add(info);
            }
            return entries;
        } catch (Exception e) {
            return null;
        }
    }

    /** The archive's name and main header flags, or null when it cannot be read. */
    public static RarFileInfo getRarInfo(String arcPath) {
        try (Archive archive = new Archive(new File(arcPath))) {
            return new RarFileInfo(new File(arcPath).getName(), null, archive.getMainHeader().getFlags() & 0xffff);
        } catch (Exception e) {
            return null;
        }
    }

    /** Extracts the selected entries (a folder brings all under it), or all without a selection. */
    public static void extractAll(RarFile rar, String arcPath, String dstPath, String[] selected, boolean keepBroken) {
        new Extraction(rar, dstPath, selected, keepBroken).run(new File(arcPath));
    }

    private static String name(FileHeader header) {
        return header.getFileName().replace('\\', '/');
    }

    /** The MS-DOS time that Util.FromMSDOSTime reads. */
    private static int dosTime(Date date) {
        if (date == null)
            return 0;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return ((c.get(Calendar.YEAR) - 1980) << 25) | ((c.get(Calendar.MONTH) + 1) << 21)
                | (c.get(Calendar.DAY_OF_MONTH) << 16) | (c.get(Calendar.HOUR_OF_DAY) << 11)
                | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    }

    private static final class Extraction implements VolumeManager {
        private final RarFile rar;
        private final File dst;
        private final String[] selected;
        private final boolean keepBroken;
        private File first;
        private String password;
        private boolean overwriteAll, skipAll;
        /** Set when the user stops the task in a callback. */
        private boolean stopped;
        private long total, done;
        private int totalPercent = -1;

        Extraction(RarFile rar, String dstPath, String[] selected, boolean keepBroken) {
            this.rar = rar;
            this.dst = new File(dstPath);
            this.selected = selected;
            this.keepBroken = keepBroken;
        }

        void run(File first) {
            this.first = first;
            Archive archive;
            try {
                archive = new Archive(this, null, null);
            } catch (UnsupportedRarV5Exception | NotRarArchiveException e) {
                rar.showErrorDialog(14, 3, first.getName());
                return;
            } catch (Exception e) {
                rar.showErrorDialog(first.isFile() ? 13 : 15, 2, first.getName());
                return;
            }
            try {
                for (FileHeader header : archive.getFileHeaders())
                    if (isSelected(header))
                        total += header.getFullUnpackSize();
                FileHeader header;
                while (!stopped && (header = archive.nextFileHeader()) != null) {
                    // A file's part in a next volume was extracted with the file.
                    if (!header.isSplitBefore() && isSelected(header))
                        extract(archive, header);
                }
                archive.close();
            } catch (IOException e) {
                rar.showErrorDialog(17, 3, first.getName());
            }
        }

        private boolean isSelected(FileHeader header) {
            if (selected == null || selected.length == 0)
                return true;
            for (String name : selected)
                if (name(header).equals(name) || name(header).startsWith(name + "/"))
                    return true;
            return false;
        }

        private void extract(Archive archive, FileHeader header) {
            File target = new File(dst, name(header));
            if (header.isDirectory()) {
                target.mkdirs();
                return;
            }
            if (rar.extractCB(target.getPath(), 0) == 1) {
                stopped = true;
                return;
            }
            if (target.exists()) {
                int answer = overwriteAll ? 1 : skipAll ? 2 : rar.existsCallback(target.getPath());
                overwriteAll |= answer == 3;
                skipAll |= answer == 4;
                stopped = answer == 7;
                if (answer != 1 && answer != 3) {
                    progress(header.getFullUnpackSize());
                    return;
                }
            }
            if (header.isEncrypted() && password == null) {
                password = rar.getPassword(name(header));
                if (password == null) {
                    stopped = true;
                    return;
                }
            }
            archive.setPassword(password);
            target.getParentFile().mkdirs();
            OutputStream out;
            try {
                out = new Progress(new FileOutputStream(target), target.getPath(), header.getFullUnpackSize());
            } catch (IOException e) {
                rar.showErrorDialog(16, 3, target.getPath());
                return;
            }
            try {
                archive.extractFile(header, out);
                out.close();
            } catch (Exception e) {
                close(out);
                if (stopped || !keepBroken)
                    target.delete();
                if (!stopped) {
                    rar.showErrorDialog(e.getCause() instanceof IOException ? 19 : 12,
                            header.isEncrypted() ? 1 : 3, name(header));
                    if (header.isEncrypted())
                        password = null; // a wrong one: ask again for the next file
                }
            }
        }

        private static void close(OutputStream out) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        private void progress(long bytes) {
            done += bytes;
            int percent = total == 0 ? 100 : (int) Math.min(100, done * 100 / total);
            if (percent != totalPercent) {
                totalPercent = percent;
                rar.updateTotalProgress(String.valueOf(percent));
            }
        }

        @Override
        public Volume nextVolume(Archive archive, Volume last) throws IOException {
            if (last == null)
                return new FileVolume(archive, first);
            File next = new File(VolumeHelper.nextVolumeName(((FileVolume) last).getFile().getAbsolutePath(),
                    !archive.getMainHeader().isNewNumbering()));
            if (!next.exists()) {
                String answer = rar.showNativeNextVolume(next.getAbsolutePath());
                stopped = answer == null;
                if (stopped)
                    throw new IOException("no next volume");
                next = new File(answer);
                if (!next.isFile()) {
                    rar.showErrorDialog(15, 3, answer);
                    stopped = true;
                    throw new IOException("cannot open " + answer);
                }
            }
            return new FileVolume(archive, next);
        }

        /** Counts what is written: the file's percentage to extractCB, the total to updateTotalProgress. */
        private final class Progress extends FilterOutputStream {
            private final String path;
            private final long size;
            private long written;
            private int percent;

            Progress(OutputStream out, String path, long size) {
                super(out);
                this.path = path;
                this.size = size;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written += len;
                progress(len);
                int now = size == 0 ? 100 : (int) (written * 100 / size);
                if (now != percent) {
                    percent = now;
                    if (rar.extractCB(path, now) == 1) {
                        stopped = true;
                        throw new IOException("cancelled");
                    }
                }
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }
        }
    }
}
