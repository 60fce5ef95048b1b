/*
 * Groups the integer codes for status columns into nested final classes, one per kind of row; they
 * hold constants only and no behavior.
 */
package com.cn.teltario.vibe.db;

/**
 * 数据表状态字段的取值范围
 *
 */
public final class DBStatus {
	/**
	 * Account表状态字段的值
	 */
	public static final class Account{
		// 0/1.  boolean
		public static final int AUTOLOGIN_FALSE = 0;
		public static final int AUTOLOGIN_TRUE = 1;
		
		public static final int SAVEID_FALSE = 0;
		public static final int SAVEID_TRUE = 1;
		
		/**
		 * Unlike the other flags these are protected, so only code in this package or a subclass
		 * can read them.
		 */
		protected static final int LASTLOGIN_FALSE = 0;
		protected static final int LASTLOGIN_TRUE = 1;
		
	}
	/**
	 * Content的状态
	 */
	public static final class ContentStatus{
		public static final int UNKNOWN = 0;// 未知状态
		public static final int GOT = 1;// 已经获得
		public static final int PURCHASED = 2;// 已购买
		public static final int FREE = 3;// 免费
		/**
		 * The codes 0 to 6 are distinct, so a stored value matches at most one constant.
		 */
		public static final int NEED_TO_PAID = 4;
        
        public static final int EXPIRED = 5;

        public static final int GET = 6;
	}
	public static final class MyContent{
		// 0/1.  boolean
		public static final int INMYFAVORITE_FALSE = 0;//用户没有选择收藏
		public static final int INMYFAVORITE_TRUE = 1;
		
		public static final int INMAINCATEGORY_FALSE = 0;//不在mainCategory
		public static final int INMAINCATEGORY_TRUE = 1;
		
	}
	/**
	 * This is a separate code set from ContentStatus: the same number can mean different things in
	 * each, so values must not be mixed.
	 */
	public static final class DownloadStatus{
		public static final int UNKNOWN = 0;
		public static final int PLAY = 1;
		public static final int CONTINUE = 2;
		public static final int STOP = 3;
		public static final int DOWNLOAD = 4;

	}

}
