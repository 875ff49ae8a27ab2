/*
 * Holds the extraction settings shared by every archive format in protected fields, while
 * subclasses supply extraction, listing, cancellation and archive info. The setters only store
 * their values without any checks, and the getters hand back the same references, including the
 * selected-files array.
 */
package com.seldarex.unrar;

import java.util.ArrayList;

/**
 * Base for an archive format. Paths, password, listener and flags are set on it before
 * extraction is called.
 */
public abstract class ArchiveHandler {

	/**
	 * Written only through setStatus here; this class never reads it.
	 */
	protected int status;
	protected String archivePath;
	protected String destPath;
	protected String targetName;
	protected ExtractListener listener;
	protected String password;
	protected boolean keepBroken;
	protected String[] selectedFiles;
	protected boolean overwrite;
	protected long totalSize;

	
	public abstract void extract();
	
	public abstract void close();
	
	public abstract boolean isRar();
	
	public abstract void cancel();

	public abstract void setSilent(boolean silent);	
	
	public abstract ArrayList<BrowserFileItem> listEntries(String folder);
		
	public String getFileName() {
		// Returns the text after the last '/', or the whole path when there is none, because
		// lastIndexOf gives -1 and the start index becomes 0. For example, "/sdcard/a.rar" gives
		// "a.rar". This class has no setter for archivePath, and a null value throws
		// NullPointerException.
		return archivePath.substring(archivePath.lastIndexOf('/') + 1);
	}

	public void setStatus(int newStatus) {
		status = newStatus;
	}
	
	public void setKeepBroken(boolean value) {
		keepBroken = value;
	}
	
	public boolean isKeepBroken() {
		return keepBroken;
	}

	public String[] getSelectedFiles() {
		return selectedFiles;
	}
	
	public void setSelectedFiles(String[] selectedFiles) {
		this.selectedFiles = selectedFiles;
	}
	
	public long getTotalSize() {
		return totalSize;
	}

	public void setDestPath(String path) {
		destPath = path;
	}
	
	public void setTargetName(String name) {
		targetName = name;
	}	
	
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}	

	public void setListener(ExtractListener listener) {
		this.listener = listener;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDestPath() {
		return destPath;
	}
	
	public String getArchivePath() {
		return archivePath;
	}

	public abstract Object getArchiveInfo();
	
	public abstract void setInfoListener(ArchiveInfoListener infoListener);
}
