/*
 * Adds a selection flag and a folder flag to FileInfo entries.
 */
package com.seldarex.unrar;

public class FileInfoEx extends FileInfo {
    public boolean checked;
    public boolean dir;
}
