/*
 * Names the columns of a download library table and the codes stored in its state column; it holds
 * only string constants.
 */
package com.cn.teltario.vibe.db;

public class MyLibraryTable {

	/**
	 * 下载状态表
	 */
	public static final class States{
		 /**
		  * These states are strings, not ints, so code that reads the state column must compare
		  * them with equals, not as numbers.
		  */
		 public static final String STATE_WAIT = "0";

		 public static final String STATE_DOWNLOADING = "1";

		 public static final String STATE_FAILURE = "2";

		 public static final String STATE_COMPLETED = "3";

		 public static final String STATE_CANCEL = "4";
	}
	
	/**
	 * Each value is a column name string, so changing one changes the name that queries use, not
	 * just a Java identifier, and stored rows would no longer match.
	 */
	public static final class MetaData{
		public static final String _ID = "_id";
		/**
		 * 下载状态
		 */
		public static final String _STATE = "_state";
		/**
		 * 已下载大小
		 */
		public static final String _SIZE = "_size";
		/**
		 * 文件路径
		 */
		public static final String _DATA = "_data";
		/**
		 * 下载地址
		 */
		public static final String BOOK_SOURCE = "book_source";
		/**
		 * 书标题
		 */
		public static final String BOOK_TITLE = "book_title";
		/**
		 * 最后修改时间
		 */
		public static final String DATE_MODIFIED = "date_modified";
		/**
		 * 添加时间
		 */
		public static final String DATE_ADDED = "date_added";
		/**
		 * 请求ID
		 */
		public static final String BOOK_UUID = "book_uuid";

		public static final String BOOK_FORMAT = "book_format";

		/**
		 * 标题
		 */
		public static final String TITLE = "title";
		
		public static final String _DISPLAY_NAME = "_display_name";
		public static final String _ID_DOC = "_id_doc";
		public static final String VIBE_ID = "vibe_id";
		public static final String BOOK_PATH = "book_path";
		public static final String FILE_TYPE = "file_type";
		public static final String DOWNLOAD_PROGRESS = "download_progress";
		public static final String ERROR_MSG = "error_msg";
		public static final String MIME_TYPE = "mime_type";
	}
}
