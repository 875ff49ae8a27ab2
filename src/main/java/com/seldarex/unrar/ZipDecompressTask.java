/*
 * Extracts a whole zip file to a folder in the background while a progress dialog blocks the
 * screen. onPreExecute shows the dialog and notes the start time. doInBackground runs the inner
 * Decompress over the stored file and folder names and turns any exception into false.
 * onPostExecute closes the dialog and reports either the elapsed time or an error. From that
 * report the user can ask another app to open the destination folder, with a store page offered
 * when no app answers.
 */
package com.seldarex.unrar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompressTask extends AsyncTask<String, Integer, Boolean>{
	private ProgressDialog progressDialog;
	private Context context;
	private String fileName;
	private String destName;
	private long startTime;

	public ZipDecompressTask(Context context, String fileName, String destName) {
		this.context = context;
		this.fileName = fileName;
		this.destName = destName;
		// The dialog cannot be dismissed by the user, so it stays up until onPostExecute dismisses
		// it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.extracting_txt));
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
        String message;
        String title;
        if(result){
        	message = context.getString(R.string.complete_time);
        	// Elapsed time runs from onPreExecute to now, formatted by millisToString, for example
        	// "12s".
        	message += Util.millisToString(System.currentTimeMillis() - startTime);
        	title = context.getString(R.string.success_msg_title);
        }
        else{
        	message = context.getString(R.string.error_txt);
        	title = context.getString(R.string.error_txt);
        }
        new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton(R.string.open_extract_button, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	showExtracted();
		    }
		})
		.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    }
		})
		.show();
	}
	private void showExtracted(){
        try {
			// Asks whichever activity handles this custom action to open destName as a file URI;
			// if no activity does, the catch offers to install one.
			Intent launchIntent = new Intent("com.seldarex.arcfilemanager.OPEN_FOLDER");
			launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
			launchIntent.setData(Uri.fromFile(new File(destName)));
			context.startActivity(launchIntent);
		} catch (ActivityNotFoundException anfe) {
	        new AlertDialog.Builder(context)
	        .setTitle(R.string.error_txt)
	        .setMessage(R.string.arc_not_installed)
	        .setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	try {
	            		// try the Play Store app first
	            		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seldarex.arcfilemanager")));
	            	} catch (ActivityNotFoundException anfe) {
	            		// Play Store is probably not installed, open the web page instead
	            		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.seldarex.arcfilemanager")));
	            	}
	            }
	        })
	        .setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        })
	        .show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	@Override
	protected Boolean doInBackground(String... params) {
        // Decompress is built here on the worker thread, so the destination folder is also created
        // off the UI thread.
        Decompress dec = new Decompress(fileName, destName);
        boolean status;
		try {
			dec.unzip();
			status = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			status = false;
		}
		return status;
	}
	class Decompress {
	    private String _zipFile;
	    private String _location;
	    private long totalSize;
	    private long completed;
	    private  int prevProgress;
	    private  int currentProgress;
	 
	    public Decompress(String zipFile, String location) {
	        _zipFile = zipFile;
	        _location = location;
	 
	        // A trailing separator lets entry names be appended directly: "/sdcard/out" becomes
	        // "/sdcard/out/".
	        if(!_location.endsWith(File.separator)){
	            _location+= File.separator;
	        }
	        totalSize = new File(_zipFile).length();
	        completed = 0;
	        prevProgress = 0;
	        currentProgress = 0;
	        
	        // The root is created up front, so an archive with no entries still leaves an empty
	        // destination folder.
	        _dirChecker("");
	    }
	 
	    public void unzip() throws Exception{
	        try  {
	            FileInputStream fin = new FileInputStream(_zipFile);
	            ZipInputStream zin = new ZipInputStream(fin);
	            ZipEntry ze = null;
	            // One buffer is reused for every entry, copying at most 4096 bytes per read.
	            byte[] buffer = new byte[4096];
	            // The trailing separator stops a sibling such as "/sdcard/out2/a" from passing the
	            // prefix check for "/sdcard/out".
	            String destDir = new File(_location).getCanonicalPath() + File.separator;
	            while ((ze = zin.getNextEntry()) != null) {
	                // skip entries that would land outside the destination folder
	                if(!new File(_location + ze.getName()).getCanonicalPath().startsWith(destDir)) {
	                    // With destination "/sdcard/out/", an entry "../a.txt" resolves to
	                    // "/sdcard/a.txt" and is passed over without extracting.
	                    continue;
	                }
	                if(ze.isDirectory()) {
	                    _dirChecker(ze.getName());
	                } else {
	                    // A zip need not list an entry's folders, so they are made here.
	                    new File(_location + ze.getName()).getParentFile().mkdirs();
	                    FileOutputStream fout = new FileOutputStream(_location + ze.getName());
	                    int count;
	                    while ((count = zin.read(buffer)) != -1) {
	            			// Cancellation is checked once per read, so a stop takes effect within
	            			// one buffer of the current entry.
	            			if(isCancelled()){
	            				zin.closeEntry();
		                        fout.close();
		                        zin.close();
		                        // remove the partially extracted file
		                        File tempFile = new File(_location + ze.getName());
		                        // A file whose length matches the entry size is kept; when the
		                        // size is unknown, getSize returns -1, so the partial file is
		                        // removed.
		                        if(tempFile.exists() && tempFile.length() != (ze.getSize())){
		                        	tempFile.delete();
		                        }
	            				return;
	            			}
	                        fout.write(buffer, 0, count);
	                    }
	                    zin.closeEntry();
	                    fout.close();
	                }
	            }
                zin.close();
	        } catch(Exception e)  {
	            throw e;
	        }
	    }
	 
	    private void _dirChecker(String dir) {
	        File f = new File(_location + dir);
	        // The result of mkdirs is not checked; a folder that could not be made shows up later
	        // as an exception when a file is written into it.
	        if(!f.isDirectory()) {
	            f.mkdirs();
	        }
	    }
	}
}
