/*
 * Holds one history entry whose fields are set only by the constructor, since the class has no
 * setters; RecentAdapter reads the path, status and time.
 */
package com.seldarex.unrar;

/**
 * One finished extraction. Status 1 done, 2 failed or with errors, 3 cancelled; time in
 * milliseconds.
 */
public class RecentItem {
	/**
	 * Stored, but no getter exposes it.
	 */
	private int id;
	private String sourcePath;
	private String destPath;
	private int archiveStatus;
	private long time;

	public RecentItem(int id, String sourcePath, String destPath, int archiveStatus, long time) {
		this.id = id;
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.archiveStatus = archiveStatus;
		this.time = time;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getDestPath() {
		return destPath;
	}

	public int getArchiveStatus() {
		return archiveStatus;
	}

	public long getTime() {
		return time;
	}
}
