package com.seldarex.unrar;

/**
 * Sizes and entry count of an archive, reported by the native library through
 * RarFile.setArchiveAditionalInfo.
 */
public class ArchiveInfo {
	public int low;
	public int high;
	public long unpackedSize;
	public long packedSize;
	public int count;

	public ArchiveInfo(int low, int high, long unpackedSize, long packedSize, int count) {
		this.low = low;
		this.high = high;
		this.unpackedSize = unpackedSize;
		this.packedSize = packedSize;
		this.count = count;
	}
}
