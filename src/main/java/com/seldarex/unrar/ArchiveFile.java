/*
 * Common operations on an opened archive: naming, choosing a destination folder, extracting and
 * closing.
 */
package com.seldarex.unrar;

public interface ArchiveFile {
	void setVolumePath(String volPath );
	String getName();
    String getDestFolder();
    Object getArchiveInfo();
    void setDestFolder(String txtDir);
	void extractAll(final String[] mSelItems, final boolean fullName);
	void close();
	boolean isRar();
}
