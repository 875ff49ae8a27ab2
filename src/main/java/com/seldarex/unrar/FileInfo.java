package com.seldarex.unrar;

/**
 * One archive entry as the native library reports it. date is an MS-DOS time, as
 * Util.FromMSDOSTime reads it, and flags hold the RHDF_* bits of Constants.
 */
public class FileInfo {
	public String name;
	public long size;
	public int date;
	public int flags;
}
