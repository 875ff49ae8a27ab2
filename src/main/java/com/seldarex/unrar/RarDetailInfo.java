/*
 * Carries archive totals for display: file and folder counts, packed and unpacked bytes, and a
 * compression ratio. The constructor takes folderCount second, unlike the field order.
 */
package com.seldarex.unrar;

public class RarDetailInfo {
	public int fileCount;
	public long totalPacked;
	public long totalUnpacked;
	public int compRatio;
	public int folderCount;

	public RarDetailInfo(int fileCount, int folderCount, long totalPacked, long totalUnpacked, int compRatio) {
		super();
		this.fileCount = fileCount;
		this.folderCount = folderCount;
		this.totalPacked = totalPacked;
		this.totalUnpacked = totalUnpacked;
		this.compRatio = compRatio;
	}
}
