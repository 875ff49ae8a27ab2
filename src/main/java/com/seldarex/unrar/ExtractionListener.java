package com.seldarex.unrar;

/**
 * What SimpleUnrarService tells the activity bound to it. The calls come from the extraction
 * thread.
 */
public interface ExtractionListener {
	/** A prompt is waiting: 1 password, 2 file exists, 3 next volume. */
	public void onTaskState(int state);
	public void onProgress(ProgressInfo progress);
	/** An error message and the number of errors so far. */
	public void onError(String message, int errorCount);
	public void onArchiveStarted(String fileName, String destName);
	public void onTaskFinished(boolean canceled, long timeDiff);
	/** The file being extracted and its percentage. */
	public void onFileProgress(String fileName, int percent);
}
