/*
 * Wraps the unrar-jni native library for one archive. The constructors record the archive path and
 * use its directory as the default destination. listEntries() browses a cached entry list one
 * directory level at a time. extract() runs the native extraction on the calling thread, and the
 * public callback-style methods report progress, errors and prompts to the listener. The prompting
 * methods block and poll once per second until another thread sets a reply field, or until
 * cancel() sets cancelRequested.
 */
package com.seldarex.unrar;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Rar-backed ArchiveFile built on the unrar-jni native library. The reply fields targetName,
 * password and status are cleared by extract() and read back by the blocking wait methods below.
 */
public class RarFile extends ArchiveHandler{

	protected String lastPath;
	protected byte [] dataBuffer;
	/**
	 * Cached entry list. null means it is not loaded yet, so listEntries() loads it once and
	 * reuses it until close() sets it back to null.
	 */
	protected ArrayList<FileInfo> entries = null;

	/**
	 * volatile so that the one-second polling loops and extractCB() see a cancel() made on another
	 * thread.
	 */
	private volatile boolean cancelRequested = false;
	private boolean abortRequested = false;
	private boolean passwordRequested = false;
	private Context context;
	private String lastErrorMessage;
	private int errorCount;
	private ArchiveInfoListener infoListener;

	private native void nativeInit(String packageName);
	private native void nativeExtractAll(String arcPath, String dstPath, String[] selectedFiles, boolean keepBroken);
	private native RarFileInfo	nativeGetRarInfo(String arcPath );
	private native ArrayList<FileInfo>	nativeGetEntries(String arcPath );

	protected static boolean libraryLoaded;

	static {
		// If the library fails to load, libraryLoaded stays false. extract() then does nothing,
		// getRarInfo() returns null and listEntries() returns an empty list.
		try {
			System.loadLibrary("unrar-jni");
			libraryLoaded = true;
		} catch ( UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress hook. After a cancel it returns 1 once and clears the flag, so the next call goes
	 * on with 0. Otherwise it forwards the path and total to the listener and returns 0.
	 */
	public int extractCB(String destPath, int total) {
		if( cancelRequested ) {
			cancelRequested = false;
			return 1;
		}
		if( listener != null ) {
			listener.onFileProgress(destPath, total);
		}
		return 0;
	}

	@Override
	public void setInfoListener(ArchiveInfoListener listener) {
		infoListener = listener;
	}

	@Override
	public void setSilent(boolean on){
		// extract() resets abortRequested to false before extracting, so a value set here before
		// extract() does not survive.
		abortRequested = on;
	}

	@Override
	public void extract() {
		if( libraryLoaded ) {
			File dir = new File( destPath );
			if(!dir.exists()) {
				dir.mkdirs();
			}
			// Checked again after mkdirs() so that a failed creation is reported through onError
			// with count 1. It returns before onStart() is sent.
			if( !dir.exists() ) {
				if( listener != null ) {
					listener.onError(context.getString(R.string.error_creating_dest), 1 );
				}
				return;
			}
			if( listener != null )
				listener.onStart();

			// status -1 is the "no answer yet" value that existsCallback() waits on.
			targetName = null;
			password = null;
			errorCount = 0;
			status = -1;

			cancelRequested = false;
			abortRequested = false;

			long start = System.currentTimeMillis();
			// Returns only when the native extraction ends. onComplete then receives
			// abortRequested, which cancel() sets to true, and the elapsed time in milliseconds.
			nativeExtractAll(archivePath,destPath, selectedFiles, keepBroken );
			if( listener != null )
				listener.onComplete(abortRequested, System.currentTimeMillis()-start);
		}
	}

	@Override
	public String getArchivePath() {
		return archivePath;
	}

	@Override
	public boolean isRar() {
		return true;
	}

	/**
	 * Notifies the listener, then blocks while holding this object's lock. It checks once per
	 * second until the password field is non-null or a cancel arrives; a cancel returns null. A
	 * non-empty reply is copied and returned, and an empty reply yields null. The field is reset
	 * to null so the next request waits for a fresh answer. passwordRequested stays true
	 * afterwards.
	 */
	public String getPassword( String targetFile ) {
		synchronized(this) {
			passwordRequested = true;
			if( listener != null)
				listener.onPasswordRequested(targetFile);
			String retPassword = null;

			// The sleep comes before the first check, so even a reply that is already present is
			// read only after about one second. An interrupt is printed and the wait continues.
			do {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if( cancelRequested ) {
					return null; // cancel
				}
			} while ( password == null );


			if( password.length() > 0 ) {
				retPassword = new String(password);
			}
			password = null;

			return retPassword;
		}
	}

	/**
	 * Returns null when the library did not load, otherwise whatever nativeGetRarInfo returns.
	 */
	public RarFileInfo getRarInfo() {
		RarFileInfo info = null;
		if( libraryLoaded ) {
			info = nativeGetRarInfo(archivePath);
		}
		return info;
	}

	/**
	 * extract() later passes abortRequested to onComplete. cancelRequested ends the waiting
	 * methods and makes extractCB() return 1 once.
	 */
	@Override
	public void cancel() {
		cancelRequested = true;
		abortRequested = true;
	}

	@Override
	public Object getArchiveInfo() {
		return getRarInfo();
	}


	/**
	 * openArchive() returns true for every non-null path, so an IOException here comes only from a
	 * null path.
	 */
	public RarFile(Context ctx, String path) throws IOException {
		context = ctx;
		if(!openArchive(path)) {
			throw new IOException();
		}
	}

	/**
	 * A null file is rejected with IOException before openArchive() is reached.
	 */
	public RarFile(Context ctx, File file ) throws IOException {
		context = ctx;
		if(file == null || !openArchive(file.getAbsolutePath()))
			throw new IOException();
	}

	/**
	 * Calls the native side without checking libraryLoaded; listEntries() calls it only after that
	 * check. Returns false when the native call yields null, which leaves entries null so the next
	 * listEntries() tries again.
	 */
	public boolean loadEntries() {
		entries = nativeGetEntries(archivePath);
		return entries != null;
	}

	@Override
	public ArrayList<BrowserFileItem> listEntries(String fullPath) {
		ArrayList<BrowserFileItem> files = new ArrayList<BrowserFileItem>();
		if( libraryLoaded ) {
			if(listener != null)
				listener.onListingStarted();
			if( entries == null ) {
				if (!loadEntries()) {
					if (listener != null)
						listener.onListingFinished();
					return files;
				}
			}
			// Normalises the prefix. "" stays "", so every entry matches at the archive root, and
			// "docs" becomes "docs/".
			if ( fullPath.length() != 0 && !fullPath.endsWith("/") ) {
				fullPath += "/";
			}
			int fullPathLength = fullPath.length();
			for (FileInfo info : entries) {
				if(info.name.startsWith(fullPath)) {
					BrowserFileItem item = new BrowserFileItem();
					// Example with fullPath "docs/" (length 5). "docs/a.txt" has no '/' after
					// index 5, so it becomes file item "a.txt". "docs/sub/b.txt" has a '/' at
					// index 8, so it becomes directory item "sub".
					int sep = info.name.indexOf('/',fullPathLength);
					boolean exists = false;
					if( sep == -1 ) { // entry lies directly in this directory
						item.name = info.name.substring(fullPathLength);
						item.size = info.size;
						item.date = info.date;
						item.flags = info.flags;
						item.selected = false;
						item.isDirectory = ( info.flags & Constants.RHDF_DIRECTORY )==Constants.RHDF_DIRECTORY;
					} else {
						// A deeper entry becomes a synthetic directory named after its next path
						// segment. Its size, date and flags are copied from that descendant entry.
						item.name = info.name.substring(fullPathLength, sep);
						item.size = info.size;
						item.date = info.date;
						item.flags = info.flags;
						item.selected = false;
						item.isDirectory = true;
					}
					// Only directory items are de-duplicated by name. So "docs/sub/b.txt" and
					// "docs/sub/c.txt" add "sub" once, and the first entry seen supplies its size
					// and date.
					for(BrowserFileItem check:files) {
						if (item.isDirectory && item.name.equals(check.name)) {
							exists = true;
							break;
						}
					}
					if(!exists)
						files.add(item);
				}
			}
		}
		if(listener != null)
			listener.onListingFinished();
		return files;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public String getLastError() {
		return lastErrorMessage;
	}

	public boolean isPasswordRequested() {
		return passwordRequested;
	}

	public boolean hasSelectedFiles() {
		return selectedFiles != null && selectedFiles.length > 0;
	}

	public int getSelectedFileCount() {
		return selectedFiles == null ? 0 : selectedFiles.length;
	}

	/**
	 * Forwarded only to the listener given to setInfoListener().
	 */
	public void setArchiveAditionalInfo(int low, int high, long unpackedSize, long packedSize, int count) {
		ArchiveInfo info = new ArchiveInfo(low,high,unpackedSize,packedSize,count);
		if( infoListener != null )
			infoListener.onArchiveInfo(info);
	}

	/**
	 * Notifies the listener and blocks, checking once per second, until status is no longer -1. It
	 * then returns that value and resets status to -1 for the next query. If cancel() comes first
	 * it returns 7.
	 */
	public int existsCallback( String path ) {
		if (listener != null) {
			listener.fileExists(path);
		}

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (cancelRequested) {
				return 7; // cancelled, abort
			}
		} while (status == -1);

		int ret = status;

		status = -1;
		return ret;
	}

	/**
	 * Increments errorCount before reporting, so the first error is sent with count 1. Maps type
	 * and sub_type to a localized string, inserting string where the resource takes it. Any
	 * unmatched pair, such as type 13 with sub_type 1, falls back to error_unknown.
	 */
	public void showErrorDialog(int type, int sub_type, String string) {

		String message = null;

		errorCount++;

		switch (type) {
			case 11:
				message = context.getString(R.string.error_no_memory);
				break;
			case 12:
				if (sub_type == 1)
					message = context.getString(R.string.crc_error_1, string);
				else if (sub_type == 2)
					message = context.getString(R.string.error_bad_data);
				else if (sub_type == 3)
					message = context.getString(R.string.crc_error_2, string);
				break;
			case 13:
				if (sub_type == 2)
					message = context.getString(R.string.error_invalid_archive, string);
				else if (sub_type == 3)
					message = context.getString(R.string.error_volume_bad);
				break;
			case 14:
				if (sub_type == 3)
					message = context.getString(R.string.error_unknown_format);
				break;
			case 15:
				if (sub_type == 2)
					message = context.getString(R.string.error_open, string);
				else if (sub_type == 3)
					message = context.getString(R.string.error_volume_open);
				break;
			case 16:
				if (sub_type == 3)
					message = context.getString(R.string.error_create, string);
				break;
			case 17:
				if (sub_type == 3)
					message = context.getString(R.string.error_close, string);
				break;
			case 18:
				if (sub_type == 3)
					message = context.getString(R.string.error_read, string);
				break;
			case 19:
				if (sub_type == 3)
					message = context.getString(R.string.error_write, string);
				break;
			case 21:
				if (sub_type == 3)
					message = context.getString(R.string.error_unknown);
				break;
			case 24:
				if (sub_type == 1)
					message = context.getString(R.string.crc_error_1, string);
				else if (sub_type == 3)
					message = context.getString(R.string.crc_error_2, string);
				break;
			default:
				message = context.getString(R.string.error_unknown);
		}

		if (message == null)
			message = context.getString(R.string.error_unknown);

		lastErrorMessage = message;

		if( listener != null ) {
			listener.onError(message, errorCount);
		}
	}

	/**
	 * Same waiting pattern as getPassword() but on targetName and without the lock. Returns null
	 * on a cancel or an empty reply, otherwise a copy of the reply, and resets targetName to null.
	 */
	public String showNativeNextVolume(String path) {
		if (listener != null) {
			listener.onVolumeRequested(path);
		}

		do {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (cancelRequested) {
				return null; // cancel
			}
		} while (targetName == null);

		String retTarget = null;

		if (targetName.length() > 0) {
			retTarget = new String(targetName);
		}

		targetName = null;

		return retTarget;
	}

	/**
	 * Parses progress as an integer percentage, and text that does not parse reports 0. Nothing is
	 * parsed when there is no listener.
	 */
	public void updateTotalProgress(String progress) {
		if( listener != null ) {
			int perc = 0;
			try {
				perc = Integer.parseInt(progress);
			} catch (Exception e) {
				perc = 0;
			}
			listener.onProgress(new ProgressInfo(1, 100, perc ));
		}

	}

	/**
	 * After this, entries and archivePath are null, so a later listEntries() would reach
	 * loadEntries() with a null archivePath.
	 */
	@Override
	public void close() {
		dataBuffer = null;
		lastPath = null;
		archivePath = null;
		if( entries != null )
			entries.clear();
		entries = null;
		destPath = null;
	}

	/**
	 * Registers the package name with the native side when the library is loaded, then resets
	 * per-archive state. totalSize is 0 for a missing file, as File.length() gives. destPath
	 * defaults to the archive's own directory, e.g. "/sdcard/x/a.rar" gives "/sdcard/x". A path
	 * with no '/' makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private boolean openArchive(String path) throws IOException {
		if(path == null) throw new IOException();
		if( libraryLoaded )
			nativeInit(ArchiveUtils.getPackageNameOf(context));
		dataBuffer = null;
		lastPath = null;
		totalSize = new File(path).length();
		archivePath = path;
		destPath = path.substring(0, path.lastIndexOf('/'));
		keepBroken = false;
		selectedFiles = null;
		return true;
	}

}
