/*
 * Contract constants for a content provider's zip table: its authority, URI codes, download status
 * codes, and the table's name, columns, MIME types, sort order and creation SQL. A row pairs an
 * original file name and destination path with a download id and a status code.
 */
package com.cn.teltario.vibe.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Zip
{
	public static final String AUTHORITY = "com.cn.teltario.vibe.zipprovider";

	/**
	 * Distinct codes kept protected, so only this package and subclasses use them.
	 */
	protected static final int ZIP_TABLE = 1;
	protected static final int ZIP_TABLE_ID = 2;
	protected static final int ZIP_TABLE_DOWNLOAD_ID = 3;

	// status for the download Manager
	public static final class ZipStatus
	{
		/**
		 * Values run from 0 to 5 and fit the INTEGER status column.
		 */
		public static final int STATUS_PENDING = 0;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_SUCCESS = 2;
		public static final int STATUS_FAILURE = 3;
		public static final int STATUS_CANCELED = 4;
		public static final int STATUS_UNKNOWN = 5;
	}
	
	public static final class ZipTable implements BaseColumns
	{
		public static final String TABLE_NAME = "ziptable";
		protected static final String CONTENT_ITEM_TYPE_ID = "vnd.android.cursor.item/vnd.vibe.zipid";
		protected static final String CONTENT_ITEM_TYPE_DOWNLOAD_ID = "vnd.android.cursor.item/vnd.vibe.downloadid";
		protected static final String DEFAULT_SORT_ORDER = "_id ASC";
		protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vibe.zip";
		/**
		 * Joins the authority and the table name into the table's content URI.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public static final String ORIGINAL_FILE_NAME = "originalfilename";
		public static final String DESTINATION_PATH = "destinationpath";
		public static final String DOWNLOAD_ID = "downloadid";
		public static final String STATUS = "status";

		/**
		 * The _ID column comes from BaseColumns and is the integer primary key; the download id
		 * and status are integers, and the two paths are text.
		 */
		protected static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + 
				_ID + " INTEGER PRIMARY KEY," + 
				ORIGINAL_FILE_NAME + " TEXT," + 
				DESTINATION_PATH + " TEXT," +
				DOWNLOAD_ID + " INTEGER," + 
				STATUS + " INTEGER" + 
				");";

		private ZipTable() {}
	}

	private Zip() {}
}
