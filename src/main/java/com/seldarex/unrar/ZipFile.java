/*
 * Adapts a zip file on disk to ArchiveFile. It remembers the archive path and a destination
 * folder, which defaults to the archive's own folder. extractAll hands both to a
 * ZipDecompressTask, and the RAR-specific methods do nothing or return null or false.
 */
package com.seldarex.unrar;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class ZipFile implements ArchiveFile {
	private String mDestName;
	private String mName;
	private Context context;

	public ZipFile(Context context, String path) throws IOException {
		this.context = context;
		open(path);
	}
	public ZipFile(Context context, File file) throws IOException {
		this.context = context;
		if (file == null || !open( file.getAbsolutePath() ) ) {throw new IOException();}
	}
	private boolean open(String filename) throws IOException {
		if (filename == null) throw new IOException();
		
		mName = filename;
        
        // The default destination is everything before the last '/': "/sdcard/a/b.zip" gives
        // "/sdcard/a". A name without any '/' throws StringIndexOutOfBoundsException.
        mDestName = filename.substring(0, filename.lastIndexOf('/'));
        
        return true;
    }
    @Override
	public void setDestFolder(String destPath) {
        mDestName = destPath;
    }
	@Override
	public String getDestFolder() {
		return mDestName;
	}
	@Override
	public void extractAll(final String[] excludeFileList, final boolean keepBroken) {
		// Extraction runs asynchronously to the current destination, so this returns before any
		// file is written; AsyncTask requires execute to be called on the UI thread.
		ZipDecompressTask t = new ZipDecompressTask(context, mName, mDestName);
		t.execute("");
	}
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void close() {
		mName = null;
		mDestName = null;
	}
	@Override
	public void setVolumePath(String volPath) {
	}
	@Override
	public Object getArchiveInfo() {
		return null;
	}
	@Override
	public boolean isRar() {
		return false;
	}
}
