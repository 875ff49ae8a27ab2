/*
 * Static helpers that turn DOS timestamps, byte counts and durations into display values, plus a
 * helper that builds the app's temp folder path.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.os.Environment;

import java.text.DecimalFormat;
import java.util.Date;

public class Util {
	public static Date FromMSDOSTime(int dosTime)
	{
	    // high word holds the date, low word the time
	    short hiWord = (short) ((~0xffff & dosTime) >> 16);
	    short loWord = (short) (0xffff & dosTime);

	    // Each field is masked before it is shifted, so the sign of the shorts does not matter.
	    // Year is a 7-bit offset from 1980, and seconds are stored halved, so a stored 15 means 30
	    // seconds.
	    int year = ((0xfe00 & hiWord) >> 9) + 1980;
	    int month = (0x1e0 & hiWord) >> 5;
	    int day = 0x1f & hiWord;
	    int hour = (0xf800 & loWord) >> 11;
	    int minute = (0x7e0 & loWord) >> 5;
	    int second = (0x1f & loWord) << 1;

	    // Date counts years from 1900 and months from 0.
	    return new Date(year - 1900, month - 1, day, hour, minute, second);
	}
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // Picks the power of 1024: 1536 gives a log ratio of about 1.06, so group 1, and the
	    // result is "1.5 KB".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	public static String millisToString(long milliseconds){
		String ret = "";

		// Fields wrap at 60, 60 and 24, and zero fields are dropped: 3723000 ms gives "1h 2m 3s"
		// and 3600000 ms gives "1h".
		int seconds = (int) (milliseconds / 1000) % 60 ;
		int minutes = (int) ((milliseconds / (1000*60)) % 60);
		int hours   = (int) ((milliseconds / (1000*60*60)) % 24);

		if(hours > 0)
			ret += Integer.toString(hours) + "h ";
		if(minutes > 0)
			ret += Integer.toString(minutes) + "m ";
		if(seconds > 0)
			ret += Integer.toString(seconds) + "s ";
		
		return (ret.trim().length() == 0)? "0s" : ret.trim();
	}
	
	public static String getTempPath(Context context){
		// Always ends in a slash, so callers can append a file name directly.
		return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/temp/";
	}
}
