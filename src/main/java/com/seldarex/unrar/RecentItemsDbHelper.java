/*
 * Keeps a history of recent archive operations in one SQLite table, newest first by insert time.
 * addRecentItem stores a row stamped in seconds and then trims the table to the ten newest rows;
 * getRecentItems reads rows back and converts the stamp to milliseconds. Each method opens and
 * closes its own database handle. An upgrade drops the table, so history is lost.
 */
package com.seldarex.unrar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentItemsDbHelper extends SQLiteOpenHelper {
	
	 private static final int DATABASE_VERSION = 1;
	 private static final String DATABASE_NAME = "simple_unrar_db";
	 private static final String TABLE_RECENT_ITEMS = "recent_items";

	 public RecentItemsDbHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	public List<RecentItem> getRecentItems(int count) {
		
		List<RecentItem> recentItems = new ArrayList<RecentItem>();

		// Select All Query
		String selectQuery;
		
		// A count of zero or less means no limit.
		if (count > 0)
			selectQuery = "SELECT  * FROM " + TABLE_RECENT_ITEMS +
			" ORDER BY instime DESC LIMIT " + count;
		else
			selectQuery = "SELECT  * FROM " + TABLE_RECENT_ITEMS + " ORDER BY instime DESC";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// SELECT * columns are read by index, so this order must match the CREATE TABLE
				// order: id, srcpath, dstpath, arcstat, instime.
				int id = cursor.getInt(0);
				String srcPath = cursor.getString(1);
				String dstPath = cursor.getString(2);
				int arcStatus = cursor.getInt(3);
				// Stored in seconds and returned in milliseconds; for example, 1000 becomes
				// 1000000.
				long time = cursor.getLong(4) * 1000;

				RecentItem item = new RecentItem(id, srcPath, dstPath, arcStatus, time);
				recentItems.add(item);
			} while (cursor.moveToNext());
		}

		// closing connection
		cursor.close();
		db.close();
		return recentItems;
	}
	
	 public void addRecentItem(RecentItem item) {
		 
	        SQLiteDatabase db = this.getWritableDatabase();

	        ContentValues values = new ContentValues();
	        values.put("srcpath", item.getSourcePath());
	        values.put("dstpath", item.getDestPath());
	        values.put("arcstat", item.getArchiveStatus());
	        // Stored as whole seconds, so rows added within the same second have equal instime and
	        // their relative order is not fixed.
	        values.put("instime", new Date().getTime()/1000);

	        // insert row
	        db.insert(TABLE_RECENT_ITEMS, null, values);
	        // closing database connection
	        db.close(); 
	        
			/* Trim history */
			trimHistory(10);
	    }
	
	/**
	 * LIMIT -1 means no limit in SQLite, so the subquery selects every row after the newest
	 * `limit`. With 12 rows and a limit of 10, the two oldest are deleted.
	 */
	public void trimHistory(int limit) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String trimQuery = "DELETE FROM " + TABLE_RECENT_ITEMS + 
				" WHERE id IN (SELECT id FROM " + TABLE_RECENT_ITEMS + " ORDER BY " +
				"instime DESC LIMIT -1 OFFSET " + limit + ")";
				
		db.execSQL(trimQuery);
		db.close();
	}

	 
	 @Override
	    public void onCreate(SQLiteDatabase db) {
	        // The id is an INTEGER PRIMARY KEY, so SQLite assigns it when addRecentItem leaves it
	        // out.
	        String CREATE_RECENT_ITEMS_TABLE = "CREATE TABLE " + 
	        		TABLE_RECENT_ITEMS + "(" + 
	        		"id INTEGER PRIMARY KEY," +
	        		"srcpath TEXT," +
	        		"dstpath TEXT," +
	        		"arcstat INTEGER," +
	        		"instime INTEGER NOT NULL)";
	        db.execSQL(CREATE_RECENT_ITEMS_TABLE);
	    }

	    // Upgrading database
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Drop older table if existed
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_ITEMS);

	        // Create tables again
	        onCreate(db);
	    }
	    
	    
}
