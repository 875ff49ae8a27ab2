package com.seldarex.unrar;

/**
 * Total progress of a task. Type 1: current is a percentage of 100; type 2: current files of total.
 */
public class ProgressInfo {
	private int type;
	private int total;
	private int current;

	public ProgressInfo(int type, int total, int current) {
		this.type = type;
		this.total = total;
		this.current = current;
	}

	public int getType() {
		return type;
	}

	public int getTotal() {
		return total;
	}

	public int getCurrent() {
		return current;
	}
}
