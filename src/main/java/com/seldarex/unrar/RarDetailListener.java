/*
 * One-method callback that receives a RarDetailInfo to display.
 */
package com.seldarex.unrar;

public interface RarDetailListener {
	void showRarDetails(RarDetailInfo rarDetails);
}
