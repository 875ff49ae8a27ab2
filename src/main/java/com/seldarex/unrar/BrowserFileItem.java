/*
 * Adds directory and selection flags to FileInfo for listing rows.
 */
package com.seldarex.unrar;

public class BrowserFileItem extends FileInfo {

	public boolean isDirectory;
	public boolean selected;
	
}
