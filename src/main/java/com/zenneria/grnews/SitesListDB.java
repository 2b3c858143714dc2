package com.zenneria.grnews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

/**
* 
* Local database of the sites list
* 
*/
public class SitesListDB {

	/**
	 * Table and column names of the sites list.
	 *
	 */
	public static abstract class SitesListDBEntry implements BaseColumns {
		public static final String TABLE_NAME = "sitesList";
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_SITEID = "site_id";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_LOGO = "logo";
	}

	/**
	 * This is the helper which controls creation and upgrades of the database.
	 *
	 */
	public class SitesListDBHelper extends SQLiteOpenHelper {
		public static final int DATABASE_VERSION = 2;
		public static final String DATABASE_NAME = "zenneriaSitesList.db";

		public SitesListDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			// Discard the data and start over
			sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
			onCreate(sqLiteDatabase);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}
	}

	private static final String TEXT_TYPE = " TEXT";
	private static final String COMMA_SEP = ",";
	
	/*
	 * SQL statement that creates the sites list table
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE IF NOT EXISTS " + SitesListDBEntry.TABLE_NAME + " ("
			+ SitesListDBEntry._ID + " INTEGER PRIMARY KEY  AUTOINCREMENT,"
			+ SitesListDBEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP
			+ SitesListDBEntry.COLUMN_SITEID + TEXT_TYPE + COMMA_SEP
			+ SitesListDBEntry.COLUMN_LOGO + TEXT_TYPE + " )";

	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + SitesListDBEntry.TABLE_NAME;
	private static final String SQL_CLEAR_ENTRIES = "DELETE FROM " + SitesListDBEntry.TABLE_NAME;

	/*
	 * Delete all rows from the sites list table
	 */
	public void clearSitesTable(SitesListDBHelper mDbHelper) {
		// Gets the data repository in write mode
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Remove all rows
		db.execSQL(SQL_CLEAR_ENTRIES);
	}

	/*
	 * Add values to the database
	 */
	public void insert(SitesListDBHelper mDbHelper, String name,String logoSource, String siteid) {
		// Gets the data repository in write mode
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Create a new map of values, where column names are the keys

		ContentValues values = new ContentValues();
		values.put(SitesListDBEntry.COLUMN_NAME, name);
		values.put(SitesListDBEntry.COLUMN_LOGO, logoSource);
		values.put(SitesListDBEntry.COLUMN_SITEID, siteid);


		// Insert the new row, returning the primary key value of the new row
		db.insert(SitesListDBEntry.TABLE_NAME, null, values);
	}
	/*
	 * Select data from database
	 */
	public ArrayList<HashMap<String, String>> select(SitesListDBHelper mDbHelper) {

		ArrayList<HashMap<String, String>> perApotelesmaArray = new ArrayList<HashMap<String, String>>();


		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		HashMap<String, String> map = new HashMap<String, String>();


		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { SitesListDBEntry._ID, SitesListDBEntry.COLUMN_NAME,
				SitesListDBEntry.COLUMN_LOGO, SitesListDBEntry.COLUMN_SITEID };

		// How you want the results sorted in the resulting Cursor
		String sortOrder = SitesListDBEntry.COLUMN_NAME;

		Cursor c = db.query(SitesListDBEntry.TABLE_NAME, // The table to query
				projection, // The columns to return
				null, // The columns for the WHERE clause
				null, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortOrder // The sort order
				);
		if (!c.moveToFirst()) {
			c.close();
			return perApotelesmaArray;
		}


			map.put(SitesListDBEntry.COLUMN_NAME,c.getString(c.getColumnIndexOrThrow(SitesListDBEntry.COLUMN_NAME)));
            map.put(SitesListDBEntry.COLUMN_LOGO,c.getString(c.getColumnIndexOrThrow(SitesListDBEntry.COLUMN_LOGO)));
            map.put(SitesListDBEntry.COLUMN_SITEID,c.getString(c.getColumnIndexOrThrow(SitesListDBEntry.COLUMN_SITEID)));

            perApotelesmaArray.add(map);


		while (c.moveToNext()) {


            map = new HashMap<String, String>();
            map.put(SitesListDBEntry.COLUMN_NAME, c.getString(c.getColumnIndexOrThrow(SitesListDBEntry.COLUMN_NAME)));
            map.put(SitesListDBEntry.COLUMN_LOGO, c.getString(c.getColumnIndexOrThrow(SitesListDBEntry.COLUMN_LOGO)));
            map.put(SitesListDBEntry.COLUMN_SITEID, c.getString(c.getColumnIndexOrThrow(SitesListDBEntry.COLUMN_SITEID)));

            perApotelesmaArray.add(map);


		}
		c.close();

		// return arraylist values
		return perApotelesmaArray;
	}

}
