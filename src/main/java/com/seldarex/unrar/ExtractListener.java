package com.seldarex.unrar;

/**
 * Callbacks an archive handler makes while it extracts.
 */
public interface ExtractListener {
	public void onStart();
	public void onDone();
	public void onError(String fileName, int errorValue);
	public void onCancel();
	public boolean onProgress(ProgressInfo info);
	public void onComplete(boolean canceled, long time);
	
	public boolean fileExists(String relativePath);
	public boolean shouldExtract(String relativePath, int type);
	public String getOutputPath(String relativePath);
	public String getTargetPath(String relativePath);
}
