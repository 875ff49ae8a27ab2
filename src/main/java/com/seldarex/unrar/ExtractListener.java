/*
 * Callbacks an extraction reports through: start, listing, per-file and total progress, errors and
 * completion, plus questions answered by the receiver about existing files, passwords and further
 * volumes.
 */
package com.seldarex.unrar;

public interface ExtractListener {
	public void onStart();
	public void onListingStarted();
	public void onError(String message, int errorCount);
	public void onListingFinished();
	public boolean onProgress(ProgressInfo info);
	public void onComplete(boolean canceled, long time);
	
	public boolean fileExists(String relativePath);
	public boolean onFileProgress(String fileName, int percent);
	public String onPasswordRequested(String fileName);
	public String onVolumeRequested(String volumePath);
}
