package com.seldarex.unrar;

/**
 * Receives the archive summary that an archive handler reports while it extracts.
 */
public interface ArchiveInfoListener {
	public void onArchiveInfo(ArchiveInfo info);
}
