/*
 * Maps plain file paths onto Storage Access Framework documents under the tree URI saved in
 * settings, and falls back to java.io.File when no document URI can be built. getDocumentUri is
 * the hub. It takes the tree's root document id and the volume id before its ':', looks up that
 * volume's mount path, and for a path under it appends the remainder to the root id. The create,
 * delete and open helpers call it first to choose between document-provider calls and direct file
 * I/O. Failures come back as null, false or -1 rather than exceptions.
 */
package com.seldarex.unrar;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DocumentFileHelper
{
	/**
	 * Taken from the application singleton, so a helper can be built anywhere without passing a
	 * context.
	 */
	Context context;
	
	public DocumentFileHelper() {
		context = SimpleUnrarApplication.getInstance();
	}
	
	/* 	Create a file described by path.
	 	If file already exists, it's deleted first */
	@TargetApi(21)
	private Uri createDocumentFor(String path) {
		
		// Builds the file from scratch. Any existing file is deleted first, the missing parents
		// are created recursively, and the document is created under the parent's URI with a MIME
		// type taken from the extension. Each failing step returns null.
		Uri result = null;
		// Delete existing
		File file = new File(path);
		if (file.exists()) {
			if (deleteFile(path) == false)
				return null;
		}
		
		// Create parent
		String parentPath = getParentPath(path);
		if (parentPath == null)
			return null;
		if (!new File(parentPath).exists()) {
			if (ensureDirectory(parentPath) == false)
				return null;
		}
		
		// Create using file name
		String fileName = getFileName(path);
		
		Uri parentUri = getDocumentUri(parentPath);
		if (parentUri == null)
			return null;
		
		String mimeType = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(extension);
		}
		
		
		try {
			// A generic binary type is used when no type is known for the extension.
			if (mimeType == null)
				mimeType = "application/octet-stream";
			result = DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, fileName);
		}
		catch (Exception ex) {
			result = null;
		}
		
		return result;
	}
	
	@TargetApi(21)
	public Uri createDirectory(Uri parentUri, String name) {
		Uri result = null;
		
		try {
			result = DocumentsContract.createDocument(context.getContentResolver(), parentUri,
				DocumentsContract.Document.MIME_TYPE_DIR, name);
		}
		catch (Exception ex) {
			result = null;
		}
		
		return result;
	}

	public OutputStream openOutputStream(Uri uri) {
			
		if (uri == null)
			return null;
		
		OutputStream result = null;
		
		try {
			// Mode "rwt" opens for writing and truncates any existing content, so an old longer
			// file leaves no tail.
			result = context.getContentResolver().openOutputStream(uri, "rwt");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	
	
	
	@TargetApi(21)
    public boolean ensureDirectory(String path) {
		
		// If exists there is nothing to do
		File file = new File(path);
		// Recursive. For "/v/a/b" where only "/v" exists, it first creates "a" under "/v" and then
		// "b" under "/v/a". Whenever a parent has no document URI, it uses mkdirs for the whole
		// remaining path instead.
		if (file.exists())
			return true;
		
		// Create parent
		String parentPath = getParentPath(path);
		if (parentPath == null)
			return false;
		if (!new File(parentPath).exists()) {
			if (ensureDirectory(parentPath) == false)
				return false;
		}
		
		// Directory name
		String name = getFileName(path);

		Uri parentFileUri = getDocumentUri(parentPath);
		if (parentFileUri == null) {
			File folder = new File(path);
			return folder.mkdirs();
		}
		
		Uri fileUri = createDirectory(parentFileUri, name);
		if (fileUri == null)
			return false;
		
		return true;
	}
	
	
	@TargetApi(21)
	public boolean renameFile(String oldPath, String newName) {
		
		// newName is a bare name, not a path. Any exception from the provider is reported as
		// false.
		boolean result = true;
		// Get the actual object
		Uri fileUri = getDocumentUri(oldPath);
		if (fileUri == null)
			return false;

		try {
			Uri newFileUri = DocumentsContract.renameDocument(context.getContentResolver(), fileUri,
					newName);
			if (newFileUri == null)
				result = false;
		}
		catch (Exception ex) {
			result = false;
		}
		return result;
	}
	
	@TargetApi(21)
	public boolean deleteDocument(Uri uri) {
		
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		}
		catch (Exception ex) {
		}
		
		return false;
	}
	
	public boolean deleteFile(String path) {
	
		Uri fileUri = getDocumentUri(path);
		// Paths outside the granted tree are deleted directly on the file system.
		if (fileUri == null) {
			File file = new File(path);
			return file.delete();
		}
		else {
			return deleteDocument(fileUri);
		}
	}
		
	public OutputStream createOutputStream(String path) {
		
		Uri fileUri = getDocumentUri(path);
		
		// Outside the tree, FileOutputStream is used, which truncates or creates the file. Inside
		// the tree, an existing document is reopened with truncation, and a missing one is first
		// created through createDocumentFor.
		if (fileUri == null) {
			try {
				return new FileOutputStream(path);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		else {
			
			// Let's check if file exists
			if (new File(path).exists()) {
				return openOutputStream(fileUri);
			}
			else {

				fileUri = createDocumentFor(path);
				return openOutputStream(fileUri);
			}
		}		
	}
	
	@TargetApi(21)
	public int openFd(String path) {
		
		Uri fileUri = getDocumentUri(path);
		if (fileUri == null)
			return -1;
	
		int result = -1;
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(fileUri, "rw");
			// After detachFd the caller owns the raw descriptor and must close it, because the
			// ParcelFileDescriptor no longer closes it.
			result = pfd.detachFd();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	@TargetApi(21)
	public int createFd(String path) {
		// Always recreates the file through createDocumentFor, so any existing content is lost.
		Uri fileUri = createDocumentFor(path);
		if (fileUri == null)
			return -1;
		
		int result = -1;
		
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(fileUri, "rw");
			result = pfd.detachFd();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
    
    @TargetApi(21)
	public Uri getDocumentUri(String path) {
		
		/* Let's construct URI from root path */
		String treeStr = SettingsActivity.getSdCardTreeUri(context);
		// Returns null when no tree has been granted, which sends every caller to plain file
		// access.
		if (treeStr == null)
			return null;
		
		Uri tree = Uri.parse(treeStr);
		
		/* Let's use "Root" document for building document hierarchy */
		String rootId = DocumentsContract.getTreeDocumentId(tree);
		
		// For a root id such as "primary:Music", this gives "primary".
		String volDocId = getVolumeId(rootId);
		
		
		String volPath = SettingsActivity.getVolumeRoot(context, volDocId);
		if (volPath == null)
			return null;
		
		
		if (path.startsWith(volPath)) {
			// The remainder is measured from the volume root, not from the tree's own folder. With
			// root id "X:" and volume root "/storage/X", the path "/storage/X/a/b.rar" gives the
			// document id "X:/a/b.rar".
			String relPath = path.substring(volPath.length());
			String docPath = rootId + relPath;
			Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, docPath);
			return uri;
		}
		
		return null;
	}
	
	
	public String getParentPath(String path) {
		int slashPos;
		
		// A path with no '/' has no parent, so null is returned and callers stop.
		slashPos = path.lastIndexOf('/');
		if (slashPos < 0)
			return null;
		
		String parentPath = path.substring(0, slashPos);
		return parentPath;
	}
	
	public String getFileName(String path) {
		int slashPos;
		
		slashPos = path.lastIndexOf('/');
		if (slashPos < 0)
			return path;
		
		String fileName = path.substring(slashPos+1);
		return fileName;
	}

	public String getVolumeId(String path) {
	
		// Yields the text before the first ':', or the whole id when there is none.
		String parts[] = path.split(":");
		
		if (parts.length > 0)
			return parts[0];
		else
			return null;
	}

}
