/*
 * Keeps the app's local SQLite store: login accounts with a guest account, cached content items,
 * per-user history, cart and owned-content rows, URL handling rules, category counters, backed-up
 * settings, and a zip table that is exposed through ContentProvider URIs. The shared instance made
 * by getInstance opens the database once, finds or creates the guest account, and then runs every
 * instance query and write on one writable handle. The provider callbacks reach only the zip
 * table, through a second helper. Most listings join contentitem with one per-user table, filter
 * by the logged-in user and the current region from BaseInfo, limit results to the main-category
 * and SP pairs found in vibeauth, and map each row into an ItemAll. Writes that touch several
 * tables, such as adding to the cart or to owned content, run in one transaction and, when an
 * item's free flag has changed, pass new statuses on to other accounts.
 */
package com.cn.teltario.vibe.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.cn.teltario.vibe.R;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.api.APILogInOut;
import com.cn.teltario.vibe.net.data.ItemAll;
import com.cn.teltario.vibe.net.data.UriItem;
import com.cn.teltario.vibe.net.resp.RespVibeAuthDB;
import com.cn.teltario.vibe.net.util.Base64;
import com.cn.teltario.vibe.net.util.PubMethod;
import com.cn.teltario.vibe.util.InitData;
import com.cn.teltario.vibe.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Works in two ways. The platform builds it as a ContentProvider through the public no-argument
 * constructor, and getInstance builds a singleton through the private constructor. The two objects
 * share only static state: the instance field, the URI matcher and the projection map. Instance
 * methods other than the provider callbacks depend on mSQLiteDatabase, which only the object
 * opened by getInstance sets.
 */
public final class DataBaseAdapter extends ContentProvider {

	/**
	 * Creates and migrates the schema. onCreate runs eleven CREATE TABLE IF NOT EXISTS statements,
	 * so calling it again after the drops in onUpgrade rebuilds every table without failing on
	 * tables that still exist.
	 */
	private final static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Name and version come from DB_NAME and DB_VERSION. Raising DB_VERSION makes the
			// platform call onUpgrade on devices that hold an older file, so each increase needs a
			// matching case in the switch below.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(Account.CREATE_TABLE);
			db.execSQL(ContentItem.CREATE_TABLE);
			db.execSQL(History.CREATE_TABLE);
			db.execSQL(ShoppingCart.CREATE_TABLE);
			db.execSQL(MyContent.CREATE_TABLE);
			db.execSQL(Preview.CREATE_TABLE);
			db.execSQL(Rules.CREATE_TABLE);
			db.execSQL(VibeAuth.CREATE_TABLE);
			// A fresh install gets the backup layout that already has the alltotalcount column, so
			// upgrade step 5, which adds that column, only matters for files created before
			// version 5.
			db.execSQL(BackUpTable.CREATE_TABLE_NEW);
			db.execSQL(CountInfo.CREATE_TABLE);
			db.execSQL(Zip.ZipTable.CREATE_TABLE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db,
				final int oldVersion, final int newVersion) {
			BaseInfo.log("dbversion", "oldVersion:" + oldVersion);
			BaseInfo.log("dbversion", "newVersion:" + newVersion);
			// Every step runs inside one transaction. If any statement throws,
			// setTransactionSuccessful is skipped, endTransaction in the finally block ends the
			// transaction without marking it successful, and the exception is only logged.
			db.beginTransaction();
			try {
				// Each intermediate version's step is applied in turn. For example, moving from 7
				// to 10 runs cases 8, 9 and 10 in that order, so a file that skipped releases
				// still receives every change.
				if (newVersion > oldVersion) {
					Cursor cursor = null;
					for (int i = oldVersion + 1; i <= newVersion; ++i) {
						BaseInfo.log("dbversion", "i:" + i);
						switch (i) {
						// Version 2 drops preview and rules and recreates them from the current
						// CREATE_TABLE strings, so any rows stored in those two tables are lost.
						case 2:
							db.execSQL(getDropTableSql(Preview.TABLE_NAME));
                            db.execSQL(getDropTableSql(Rules.TABLE_NAME));
                            db.execSQL(Preview.CREATE_TABLE);
                            db.execSQL(Rules.CREATE_TABLE);
							break;
						case 3:
                            // Version 3 rebuilds backup with the older layout, which lacks
                            // alltotalcount. Case 5 then adds that column, so a file climbing from
                            // version 2 ends with the same backup columns as a fresh install.
                            db.execSQL(getDropTableSql(VibeAuth.TABLE_NAME));
                            db.execSQL(getDropTableSql(BackUpTable.TABLE_NAME));
                            db.execSQL(VibeAuth.CREATE_TABLE);
                            db.execSQL(BackUpTable.CREATE_TABLE_OLD);
							break;
						case 4:
							cursor = null;
							try {
								// Checks for the tag2 column by selecting it. When the column is
								// missing, the query throws, and the catch adds the column and
								// sets every existing row to 0. When it exists, nothing changes,
								// so this step is harmless on files that already have the column.
								cursor = db.query(ContentItem.TABLE_NAME,
										new String[] { ContentItem.TAG2 },
										null, null, null, null, null);
							} catch (Exception e) {
								// the column is missing, add it
								BaseInfo.log(e);
								db.execSQL(ContentItem.ADD_TAG_COL);
								db.execSQL(ContentItem.SET_DEFAULT_TAG_VALUE);
							} finally {
								// The probe cursor is closed whether the probe succeeded or threw.
								// When the probe threw, cursor is still null, and closeCursor
								// accepts null.
								closeCursor(cursor);
							}
							break;
						case 5:
							cursor = null;
							try {
								// The same select-and-catch probe for alltotalcount. The new
								// column gets no UPDATE afterwards, so rows already in backup hold
								// NULL in it.
								cursor = db.query(BackUpTable.TABLE_NAME,
										new String[] { BackUpTable.ALL_TOTAL_COUNT },
										null, null, null, null, null);
							} catch (Exception e) {
								BaseInfo.log(e);
								db.execSQL(BackUpTable.ADD_ALL_TOTAL_COUNT_COL);
							}finally {
								closeCursor(cursor);
								// Because it sits in the finally block, countinfo is dropped and
								// recreated whatever the probe outcome, which clears every stored
								// new-item counter at this step.
								db.execSQL(getDropTableSql(CountInfo.TABLE_NAME));
                                db.execSQL(CountInfo.CREATE_TABLE);
							}
							break;
						case 6:
							cursor = null;
							try {
								// Adds coverpicuri_big when it is missing. Existing content rows
								// keep NULL there until an item is stored again.
								cursor = db.query(ContentItem.TABLE_NAME,
										new String[] { ContentItem.COVERPICURI_BIG },
										null, null, null, null, null);
							} catch (Exception e) {
								BaseInfo.log(e);
								db.execSQL(ContentItem.ADD_COVERPICURI_BIG_COL);
							} finally {
								closeCursor(cursor);
							}
							break;
						case 7:
							// Versions 7 and 9 each drop and rebuild rules from the current
							// CREATE_TABLE, leaving the table empty after the upgrade.
							db.execSQL(getDropTableSql(Rules.TABLE_NAME));
                            db.execSQL(Rules.CREATE_TABLE);
							break;
						case 8:
							cursor = null;
							try {
								// One query checks both favorite index columns. If it fails, both
								// columns are added and reset to FAVORITE_INDEX_DEFAULT_VALUE
								// together, so every row starts with equal indexes and none counts
								// as a new favorite.
								cursor = db.query(MyContent.TABLE_NAME,
										new String[] { MyContent.FAVORITE_NEW_COUNT_INDEX,
                                            MyContent.FAVORITE_ORIGINAL_COUNT_INDEX },
										null, null, null, null, null);
							} catch (Exception e) {
								BaseInfo.log(e);
								db.execSQL(MyContent.ADD_FAVORITE_NEW_INDEX_COL);
								db.execSQL(MyContent.ADD_FAVORITE_ORIGINAL_INDEX_COL);
                                db.execSQL(MyContent.SET_DEFAULT_FAVORITE_INDEX_VALUE);
							} finally {
								closeCursor(cursor);
							}
							break;
						case 9:
							db.execSQL(getDropTableSql(Rules.TABLE_NAME));
                            db.execSQL(Rules.CREATE_TABLE);
							break;
						case 10:
							// Version 10 only adds the table served through the provider
							// callbacks. Other tables keep their rows.
							db.execSQL(Zip.ZipTable.CREATE_TABLE);
							break;
						// Versions that have no case here, version 1 included, need no schema
						// change.
						default:
							break;
						}
					}
				} else {
                    // When newVersion is not above oldVersion, every table is dropped and onCreate
                    // rebuilds the schema, so all local data is discarded.
                    db.execSQL(getDropTableSql(Account.TABLE_NAME));
                    db.execSQL(getDropTableSql(ContentItem.TABLE_NAME));
                    db.execSQL(getDropTableSql(History.TABLE_NAME));
                    db.execSQL(getDropTableSql(ShoppingCart.TABLE_NAME));
                    db.execSQL(getDropTableSql(MyContent.TABLE_NAME));
                    db.execSQL(getDropTableSql(Preview.TABLE_NAME));
                    db.execSQL(getDropTableSql(Rules.TABLE_NAME));
                    db.execSQL(getDropTableSql(VibeAuth.TABLE_NAME));
                    db.execSQL(getDropTableSql(BackUpTable.TABLE_NAME));
                    db.execSQL(getDropTableSql(CountInfo.TABLE_NAME));
					db.execSQL(getDropTableSql(Zip.ZipTable.TABLE_NAME));
					onCreate(db);
				}
				// Reached only if no statement above threw past the inner probe handlers, so a
				// partly applied upgrade is not marked successful.
				db.setTransactionSuccessful();
			} catch (IllegalStateException e) {
				BaseInfo.log(e);
			} catch (Exception e) {
				BaseInfo.log(e);
			} finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * Login accounts keyed by the autoincrement userid, which the per-user tables store as userid.
	 * The flags are stored as integers, and after each successful insertAccount only the account
	 * just logged in keeps lastlogin set to 1.
	 */
	public static final class Account {
		public static final String SAVE_ID = "saveid";
		public static final String AUTO_LOGIN = "autologin";
		/**
		 * Holds the password in encoded form. getPassword and insertAccount pass the stored value
		 * through Base64.decode before they use it.
		 */
		public static final String PASSWORD = "password";
		public static final String USER_NAME = "username";
		public static final String LAST_LOGIN = "lastlogin";
		protected static final String ID = "userid";
		protected static final String TABLE_NAME = "account";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USER_NAME
				+ " TEXT,"
				+ PASSWORD
				+ " TEXT,"
				+ SAVE_ID
				+ " INTEGER,"
				+ AUTO_LOGIN + " INTEGER," + LAST_LOGIN + " INTEGER)";

	}

	/**
	 * Cached catalogue items. Code finds a row by region, maincategoryid, spid and spcontentid,
	 * and its itemid is the value that history, shoppingcart and mycontent store as itemid.
	 */
	public static final class ContentItem {
		protected static final String ID = "itemid";
		protected static final String LOCALE = "locale";
		protected static final String REGION = "region";
		protected static final String MAINCATEGORY_ID = "maincategoryid";
		public static final String SPID = "spid";
		protected static final String SUBCATEGORY_ID = "subcategoryid";
		protected static final String SPCONTENT_ID = "spcontentid";
		/**
		 * Stored as text. Everywhere in this class an item counts as free only when the trimmed
		 * value equals "1", ignoring case; null or any other text means not free.
		 */
		protected static final String ISFREE = "isfree";
		public static final String CONTENT_NAME = "contentname";
		protected static final String SPNAME = "spname";
		protected static final String SUBCATEGORY_NAME = "subcategoryname";
		protected static final String COVERPICURI_SMALL = "coverpicuri_small";
        protected static final String COVERPICURI_BIG = "coverpicuri_big";
		protected static final String TABLE_NAME = "contentitem";
		/**
		 * Integer copied from ItemAll.getTag2. addShoppingCart and addToMyContent overwrite the
		 * stored value whenever the caller's value differs from it.
		 */
		protected static final String TAG2 = "tag2";

		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ LOCALE
				+ " TEXT,"
				+ REGION
				+ " TEXT,"
				+ MAINCATEGORY_ID
				+ " TEXT,"
				+ SPID
				+ " TEXT,"
				+ SUBCATEGORY_ID
				+ " TEXT,"
				+ SPCONTENT_ID
				+ " TEXT,"
				+ ISFREE
				+ " TEXT,"
				+ CONTENT_NAME
				+ " TEXT,"
				+ SPNAME
				+ " TEXT,"
				+ SUBCATEGORY_NAME
				+ " TEXT,"
				+ COVERPICURI_SMALL
				+ " TEXT,"
				+ TAG2 + " INTEGER," + COVERPICURI_BIG + " TEXT)";

		/**
		 * Used only by upgrade step 4, which follows it with SET_DEFAULT_TAG_VALUE so that
		 * existing rows hold 0 instead of NULL.
		 */
		protected static final String ADD_TAG_COL = "ALTER TABLE " + TABLE_NAME
				+ " ADD COLUMN " + TAG2 + " INTEGER";
		protected static final String SET_DEFAULT_TAG_VALUE = "UPDATE "
				+ TABLE_NAME + " SET " + TAG2 + "=" + String.valueOf(0);

        /**
         * Used only by upgrade step 6. No default is written, so older rows keep NULL in this
         * column.
         */
        protected static final String ADD_COVERPICURI_BIG_COL = "ALTER TABLE " + TABLE_NAME
                + " ADD COLUMN " + COVERPICURI_BIG + " TEXT";

	}

	/**
	 * Column names shared by the per-user tables mycontent, history and shoppingcart. Each of
	 * their rows links a userid to an itemid and carries a contentstatus.
	 */
	protected static class MetaField {
		public static final String USER_ID = "userid";
		public static final String ITEM_ID = "itemid";
		public static final String CONTENT_STATUS = "contentstatus";
	}

	/**
	 * Items a user owns, one row per userid and itemid as written by addToMyContent. The row holds
	 * Base64-encoded URLs with their mime types, download state, and the favorite flag and
	 * indexes.
	 */
	public static final class MyContent extends MetaField {
		protected static final String ID = "mycontentid";
		/**
		 * 0 or 1. addToMyContent writes 0 on a new row, addMyFavorite sets 1, deleteMyFavorite
		 * sets 0, and the favorite queries require 1.
		 */
		protected static final String IN_MYFAVORITE = "inmyfavorite";
		/**
		 * Set to 1 by addToMyContent. Every owned-content and favorite query here requires 1, so
		 * rows with any other value stay out of those listings.
		 */
		protected static final String IN_MAINCATEGORY = "inmaincategory";
		protected static final String DOWNLOAD_TIME = "downloadtime";
		/**
		 * This and the other two URL columns are stored as Base64 text by addToMyContent.
		 * getMyFavorite and searchMyContent decode them, while queryInfoForAuer returns the
		 * download URL still encoded.
		 */
		public static final String PREVIEW_URL = "previewurl";
		public static final String MIME_TYPE_PREVIEW = "mimetype_preview";
		public static final String DOWNLOAD_URL = "downloadurl";
		public static final String MIME_TYPE_DOWNLOAD = "mimetype_download";
		public static final String PREMIUM_URL = "premiumurl";
		public static final String MIME_TYPE_PREMIUM = "mimetype_premium";
		public static final String SAVED_FILENAME = "savedfilename";
		public static final String UUID = "uuid";
		public static final String MIME_TYPE = "mimetype_forsavedfile";
		public static final String DOWNLOAD_STATUS = "downloadstatus";
		public static final String PACKAGE_NAME = "packagename";
		/**
		 * Download identifier that updateMyContentTable(long, ContentValues),
		 * queryMyContentTable(long) and queryInfoForAuer match on. addToMyContent seeds a new row
		 * with -312 when the content item was just inserted and with -1 otherwise.
		 */
		public static final String IDINDM = "idindm";
		/**
		 * Together with the new index, marks a favorite as new. A row counts as new while the new
		 * index is above the original. addMyFavorite adds 1 to the new index, and resets write 0
		 * to both.
		 */
		protected static final String FAVORITE_ORIGINAL_COUNT_INDEX = "favorite_original_count_index";
		protected static final String FAVORITE_NEW_COUNT_INDEX = "favorite_new_count_index";
		/**
		 * Starting value for both favorite indexes, used on insert, by the version 8 upgrade and
		 * by getDeleteMyFavoriteStr.
		 */
		protected static final int FAVORITE_INDEX_DEFAULT_VALUE = 0;

		protected static final String TABLE_NAME = "mycontent";

		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USER_ID
				+ " INTEGER,"
				+ ITEM_ID
				+ " INTEGER,"
				+ CONTENT_STATUS
				+ " INTEGER,"
				+ IN_MYFAVORITE
				+ " INTEGER,"
				+ IN_MAINCATEGORY
				+ " INTEGER,"
				+ DOWNLOAD_TIME
				+ " INTEGER,"
				+ PREVIEW_URL
				+ " TEXT,"
				+ MIME_TYPE_PREVIEW
				+ " TEXT,"
				+ DOWNLOAD_URL
				+ " TEXT,"
				+ MIME_TYPE_DOWNLOAD
				+ " TEXT,"
				+ PREMIUM_URL
				+ " TEXT,"
				+ MIME_TYPE_PREMIUM
				+ " TEXT,"
				+ SAVED_FILENAME
				+ " TEXT,"
				+ UUID
				+ " TEXT,"
				+ MIME_TYPE
				+ " TEXT,"
				+ DOWNLOAD_STATUS
				+ " INTEGER,"
				+ PACKAGE_NAME
				+ " TEXT,"
				+ IDINDM
				+ " INTEGER,"
				+ FAVORITE_ORIGINAL_COUNT_INDEX
				+ " INTEGER,"
				+ FAVORITE_NEW_COUNT_INDEX + " INTEGER)";

		protected static final String ADD_FAVORITE_NEW_INDEX_COL = "ALTER TABLE "
				+ TABLE_NAME
				+ " ADD COLUMN "
				+ FAVORITE_NEW_COUNT_INDEX
				+ " INTEGER";

		protected static final String ADD_FAVORITE_ORIGINAL_INDEX_COL = "ALTER TABLE "
				+ TABLE_NAME
				+ " ADD COLUMN "
				+ FAVORITE_ORIGINAL_COUNT_INDEX
				+ " INTEGER";

        /**
         * Used only by upgrade step 8, right after both index columns are added, so every existing
         * row starts at 0 and 0.
         */
        protected static final String SET_DEFAULT_FAVORITE_INDEX_VALUE = "UPDATE "
				+ TABLE_NAME
				+ " SET "
                + FAVORITE_ORIGINAL_COUNT_INDEX
				+ "="
				+ String.valueOf(FAVORITE_INDEX_DEFAULT_VALUE)
				+ ","
				+ FAVORITE_NEW_COUNT_INDEX
				+ "="
				+ String.valueOf(FAVORITE_INDEX_DEFAULT_VALUE);


	}

	/**
	 * Per-user history rows. addToMyContent inserts or updates a row with status 1 or 2,
	 * updateDBForFreeChange may later rewrite the status, and getHistory lists them.
	 */
	private static final class History extends MetaField {
		protected static final String ID = "historyid";
		protected static final String TABLE_NAME = "history";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USER_ID
				+ " INTEGER,"
				+ ITEM_ID
				+ " INTEGER," + CONTENT_STATUS + " INTEGER)";

	}

	/**
	 * Maps a preview URL to a download id. Code here only reads and writes rows whose userid is
	 * the guest id, whoever is logged in.
	 */
	private static final class Preview {
		protected static final String ID = "previewid";
		protected static final String URL = "url";
		protected static final String USER_ID = "userid";
		protected static final String DOWNLOAD_ID = "downloadid";

		protected static final String TABLE_NAME = "preview";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ URL
				+ " TEXT,"
				+ USER_ID
				+ " INTEGER,"
				+ DOWNLOAD_ID
				+ " INTEGER" + ")";
	}

	/**
	 * Per-user cart rows. addShoppingCart creates them, addToMyContent and updateDBForFreeChange
	 * only update the status of rows that already exist.
	 */
	public static final class ShoppingCart extends MetaField {
		protected static final String ID = "shoppingcartid";
		public static final String TABLE_NAME = "shoppingcart";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USER_ID
				+ " INTEGER,"
				+ ITEM_ID
				+ " INTEGER," + CONTENT_STATUS + " INTEGER)";

	}

	/**
	 * Counters of newly added items per user, maincategoryid and region. updateCountInfo adds 1
	 * and resetMainCategoryCountInfo writes 0. The cart's counter is kept under the text
	 * "shoppingcart" in place of a real main category id.
	 */
	private static final class CountInfo {
		public static final String TABLE_NAME = "countinfo";
		public static final String ID = "countinfoid";
		public static final String USER_ID = "userid";
		public static final String MAIN_CATE_ID = "maincategoryid";
		public static final String REGION = "region";
		public static final String NEW_COUNT = "newcount";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ USER_ID
				+ " INTEGER,"
				+ MAIN_CATE_ID
				+ " TEXT," + REGION + " TEXT," + NEW_COUNT + " INTEGER" + ")";
	}

	/**
	 * Rules that tell how a URL of a given type should be handled, optionally narrowed by main
	 * category, SP and mime type. getRuleDBInfo picks the most specific matching row, and getInfo
	 * copies its fields.
	 */
	protected static final class Rules {
		protected static final String ID = "ruleid";
		protected static final String URL_TYPE = "urltype";
		protected static final String MAINCATEGORY_ID = "maincategoryid";
		protected static final String SP_ID = "spid";
		protected static final String MIME_TYPE = "mimetype";
		protected static final String SUFFIX = "suffix";
		protected static final String PKG_NAME = "pkgname";
		protected static final String ACTION = "action";
		protected static final String APK_DOWNLOAD_URL = "apkdownloadurl";
		protected static final String EXTRA_KEY_FOR_INTENT = "extrakeyforintent";
		protected static final String KEY_FROM_URL = "keyfromurl";
		protected static final String VALUE = "value";

		protected static final String TABLE_NAME = "rules";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ URL_TYPE
				+ " INTEGER,"
				+ MAINCATEGORY_ID
				+ " TEXT,"
				+ SP_ID
				+ " TEXT,"
				+ MIME_TYPE
				+ " TEXT,"
				+ SUFFIX
				+ " TEXT,"
				+ PKG_NAME
				+ " TEXT,"
				+ ACTION
				+ " TEXT,"
				+ APK_DOWNLOAD_URL
				+ " TEXT,"
				+ EXTRA_KEY_FOR_INTENT
				+ " TEXT," + KEY_FROM_URL + " TEXT," + VALUE + " INTEGER)";
		/**
		 * Clears every rule. It is public to the package so a caller can pass it to storeNewInfo
		 * when replacing the rule set.
		 */
		protected static final String DELETE_ALL_RECORDS = "DELETE FROM "
				+ TABLE_NAME;
	}

	/**
	 * Main category and SP pairs. getMainIdsAndspIdsForSearch turns its distinct pairs into the
	 * filter used by the listings, and getMainCategoryCountInfo lists its categories in ascending
	 * vibeauthid order.
	 */
	public static final class VibeAuth {
		public static final String ID = "vibeauthid";
		public static final String MAIN_CATE_ID = "maincategoryid";
		public static final String MAIN_CATE_NAME = "maincategoryname";
		public static final String SP_ID = "spid";
		public static final String SP_NAME = "spname";
		public static final String API_VERSION = "apiversion";
		public static final String LOGO_URI = "logouri";
		public static final String CONTENT_URL = "contenturl";
		public static final String CONTENT_DETAIL_URL = "contentdetailurl";
		public static final String RECOMMEND_URL = "recommendurl";
		public static final String PACKAGE_URL = "packageurl";
		public static final String SUB_CATE_ID = "subcategoryid";
		public static final String SUB_CATE_NAME = "subcategoryname";
		public static final String CONTENT_TYPE = "contenttype";

		public static final String TABLE_NAME = "vibeauth";
		protected static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MAIN_CATE_ID
				+ " TEXT,"
				+ MAIN_CATE_NAME
				+ " TEXT,"
				+ SP_ID
				+ " TEXT,"
				+ SP_NAME
				+ " TEXT,"
				+ API_VERSION
				+ " TEXT,"
				+ LOGO_URI
				+ " TEXT,"
				+ CONTENT_URL
				+ " TEXT,"
				+ CONTENT_DETAIL_URL
				+ " TEXT,"
				+ RECOMMEND_URL
				+ " TEXT,"
				+ PACKAGE_URL
				+ " TEXT,"
				+ SUB_CATE_ID
				+ " TEXT,"
				+ SUB_CATE_NAME + " TEXT," + CONTENT_TYPE + " TEXT" + ")";
		/**
		 * Removes all vibeauth rows. It is public, so code outside this class can pass it to
		 * storeNewInfo or storeARecord as the delete step.
		 */
		public static final String DELETE_ALL_RECORDS = "DELETE FROM "
				+ TABLE_NAME;
	}

	/**
	 * Column names for backed-up settings. CREATE_TABLE_NEW and CREATE_TABLE_OLD list the same
	 * columns in the same order, except that the new one ends with alltotalcount.
	 */
	public static final class BackUpTable {
		public static final String ID = "backupid";
		public static final String API_HOST = "API_HOST";
		public static final String HEAD_QUARTER_HOST = "headQuarterHost";
		public static final String RULE_URL = "ruleUrl";
		public static final String PROMOTION_PAGE_URL = "promotionPageUrl";
		public static final String USER_INFO_URL = "userInfoUrl";
		public static final String ACTION_LOG_URL = "actionLogUrl";
		public static final String AD_INFO_URL = "adInfoUrl";
		public static final String USER_INFO_VALIDATE_URL = "userInfoValidateUrl";
		public static final String BUYNOW_INFO_URL = "buyNowInfoUrl";
		public static final String VIBEAUTH_URL = "vibeAuthUrl";
		public static final String CONFIGURATIONS_URL = "configurationsUrl";
		public static final String MEMBER_HOST = "member_Host";
		public static final String REGISTER_URL = "registerUrl";
		public static final String REDIRECT_URL = "redirectUrl";
		public static final String REMIND_PWD_URL = "remindPwdUrl";
		public static final String CHANGE_PWD_URL = "changePwdUrl";
		public static final String CURRENT_API_VERSION = "currentApiVersion";
		public static final String LOCALE = "locale";
		public static final String REAL_REGION = "realRegion";

		public static final String CHANGED_REGION = "changedRegion";
		public static final String CURRENT_IP = "currentIP";
		public static final String USER_NAME = "userName";
		public static final String PWD = "passWord";
		public static final String FEATURED = "Featured";
		public static final String PATH_DOWNLOAD = "PathDownload";
		public static final String PATH_CACHE = "PathCache";
		public static final String USER_ID = "userId";
		public static final String GUEST_ID = "guestId";
		public static final String SWITCHER = "switcher";
		public static final String ALL_COUNT = "ALL_COUNT";
		public static final String RECOMMEND_COUNT = "RECOMMEND_COUNT";
		public static final String CURRENT_CATEGORY_ID = "CurrentCategoryId";
		public static final String SORT_BY = "SortBy";
		public static final String INITIAL_DEBUG_OK = "initialDebugOK";
		public static final String DEBUG_LOCALE = "debugLocale";
		public static final String CONFIGURATION_FLAG = "configurationFlag";
		public static final String VIBE_AUTH_FLAG = "vibeAuthFlag";

		public static final String IS_LOGIN = "isLogin";
		public static final String INITIAL_OK = "initialOk";
		public static final String CLEAR_PATH_CACHE_FLAG = "ClearPathCacheFlag";
		public static final String EDIT_MODE = "EditMode";
		public static final String ON_SEARCH = "OnSearch";
		public static final String APK_CHANGED = "ApkChanged";
		public static final String MYCLOUD_LOGOUT = "MyCloudLogout";
		public static final String ALL_TOTAL_COUNT = "alltotalcount";
		public static final String TABLE_NAME = "backup";
        public static final String PKG_URL = "bp_PackagesUrl";
        public static final String CONTENT_DETAIL_URL = "bp_ContentDetailUrl";
        public static final String RECOMMEND_URL = "bp_RecommendedURL";
        public static final String CONTENT_URL = "bp_ContentUrl";
		/**
		 * Used by onCreate, so fresh installs get the layout that includes alltotalcount.
		 */
		protected static final String CREATE_TABLE_NEW = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ API_HOST
				+ " TEXT,"
				+ HEAD_QUARTER_HOST
				+ " TEXT,"
				+ RULE_URL
				+ " TEXT,"
				+ PROMOTION_PAGE_URL
				+ " TEXT,"
				+ USER_INFO_URL
				+ " TEXT,"
				+ ACTION_LOG_URL
				+ " TEXT,"
				+ AD_INFO_URL
				+ " TEXT,"
				+ USER_INFO_VALIDATE_URL
				+ " TEXT,"
				+ BUYNOW_INFO_URL
				+ " TEXT,"
				+ VIBEAUTH_URL
				+ " TEXT,"
				+ CONFIGURATIONS_URL
				+ " TEXT,"
				+ RECOMMEND_URL
				+ " TEXT,"
				+ CONTENT_URL
				+ " TEXT,"
				+ CONTENT_DETAIL_URL
				+ " TEXT,"
				+ PKG_URL
				+ " TEXT,"
				+ MEMBER_HOST
				+ " TEXT,"
				+ REGISTER_URL
				+ " TEXT,"
				+ REDIRECT_URL
				+ " TEXT,"
				+ REMIND_PWD_URL
				+ " TEXT,"
				+ CHANGE_PWD_URL
				+ " TEXT,"
				+ CURRENT_API_VERSION
				+ " TEXT,"
				+ LOCALE
				+ " TEXT,"
				+ REAL_REGION
				+ " TEXT,"
				+ CHANGED_REGION
				+ " TEXT,"
				+ CURRENT_IP
				+ " TEXT,"
				+ USER_NAME
				+ " TEXT,"
				+ PWD
				+ " TEXT,"
				+ FEATURED
				+ " TEXT,"
				+ PATH_DOWNLOAD
				+ " TEXT,"
				+ PATH_CACHE
				+ " TEXT,"
				+ USER_ID
				+ " INTEGER,"
				+ GUEST_ID
				+ " INTEGER,"
				+ SWITCHER
				+ " INTEGER,"
				+ ALL_COUNT
				+ " INTEGER,"
				+ RECOMMEND_COUNT
				+ " INTEGER,"
				+ CURRENT_CATEGORY_ID
				+ " INTEGER,"
				+ SORT_BY
				+ " INTEGER,"
				+ INITIAL_DEBUG_OK
				+ " INTEGER,"
				+ DEBUG_LOCALE
				+ " INTEGER,"
				+ CONFIGURATION_FLAG
				+ " INTEGER,"
				+ VIBE_AUTH_FLAG
				+ " INTEGER,"
				+ IS_LOGIN
				+ " INTEGER,"
				+ INITIAL_OK
				+ " INTEGER,"
				+ CLEAR_PATH_CACHE_FLAG
				+ " INTEGER,"
				+ EDIT_MODE
				+ " INTEGER,"
				+ ON_SEARCH
				+ " INTEGER,"
				+ APK_CHANGED
				+ " INTEGER,"
				+ MYCLOUD_LOGOUT
				+ " INTEGER,"
				+ ALL_TOTAL_COUNT + " INTEGER)";

		/**
		 * Used only by upgrade step 3. The column it lacks is added by step 5.
		 */
		protected static final String CREATE_TABLE_OLD = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ API_HOST
				+ " TEXT,"
				+ HEAD_QUARTER_HOST
				+ " TEXT,"
				+ RULE_URL
				+ " TEXT,"
				+ PROMOTION_PAGE_URL
				+ " TEXT,"
				+ USER_INFO_URL
				+ " TEXT,"
				+ ACTION_LOG_URL
				+ " TEXT,"
				+ AD_INFO_URL
				+ " TEXT,"
				+ USER_INFO_VALIDATE_URL
				+ " TEXT,"
				+ BUYNOW_INFO_URL
				+ " TEXT,"
				+ VIBEAUTH_URL
				+ " TEXT,"
				+ CONFIGURATIONS_URL
				+ " TEXT,"
				+ RECOMMEND_URL
				+ " TEXT,"
				+ CONTENT_URL
				+ " TEXT,"
				+ CONTENT_DETAIL_URL
				+ " TEXT,"
				+ PKG_URL
				+ " TEXT,"
				+ MEMBER_HOST
				+ " TEXT,"
				+ REGISTER_URL
				+ " TEXT,"
				+ REDIRECT_URL
				+ " TEXT,"
				+ REMIND_PWD_URL
				+ " TEXT,"
				+ CHANGE_PWD_URL
				+ " TEXT,"
				+ CURRENT_API_VERSION
				+ " TEXT,"
				+ LOCALE
				+ " TEXT,"
				+ REAL_REGION
				+ " TEXT,"
				+ CHANGED_REGION
				+ " TEXT,"
				+ CURRENT_IP
				+ " TEXT,"
				+ USER_NAME
				+ " TEXT,"
				+ PWD
				+ " TEXT,"
				+ FEATURED
				+ " TEXT,"
				+ PATH_DOWNLOAD
				+ " TEXT,"
				+ PATH_CACHE
				+ " TEXT,"
				+ USER_ID
				+ " INTEGER,"
				+ GUEST_ID
				+ " INTEGER,"
				+ SWITCHER
				+ " INTEGER,"
				+ ALL_COUNT
				+ " INTEGER,"
				+ RECOMMEND_COUNT
				+ " INTEGER,"
				+ CURRENT_CATEGORY_ID
				+ " INTEGER,"
				+ SORT_BY
				+ " INTEGER,"
				+ INITIAL_DEBUG_OK
				+ " INTEGER,"
				+ DEBUG_LOCALE
				+ " INTEGER,"
				+ CONFIGURATION_FLAG
				+ " INTEGER,"
				+ VIBE_AUTH_FLAG
				+ " INTEGER,"
				+ IS_LOGIN
				+ " INTEGER,"
				+ INITIAL_OK
				+ " INTEGER,"
				+ CLEAR_PATH_CACHE_FLAG
				+ " INTEGER,"
				+ EDIT_MODE
				+ " INTEGER,"
				+ ON_SEARCH
				+ " INTEGER,"
				+ APK_CHANGED
				+ " INTEGER,"
				+ MYCLOUD_LOGOUT + " INTEGER)";

		/**
		 * Executed by clearBackUp. It is public, so it can also serve as the delete step of
		 * storeNewInfo or storeARecord.
		 */
		public static final String DELETE_ALL_RECORDS = "DELETE FROM "
				+ TABLE_NAME;
		/**
		 * Used by upgrade step 5 only when the probe query finds no alltotalcount column.
		 */
		protected static final String ADD_ALL_TOTAL_COUNT_COL = "ALTER TABLE "
				+ TABLE_NAME + " ADD COLUMN " + ALL_TOTAL_COUNT + " INTEGER";

	}

	/**
	 * Database file name. Changing it makes the helper open a different, empty file instead of the
	 * existing data.
	 */
	private static final String DB_NAME = "AsusVibe.db";
	/**
	 * Equals the highest case handled in onUpgrade. A bump without a new case runs the default
	 * branch, which changes nothing.
	 */
	private static final int DB_VERSION = 10;

	/**
	 * The shared instance. getInstance sets it and close clears it, and it is read by the static
	 * getInstance() without a context.
	 */
	private static DataBaseAdapter dataBaseAdapter = null;
	/**
	 * Source of login state, user id, locale and region for the queries. open also writes the
	 * guest id into it.
	 */
	private BaseInfo baseInfo = BaseInfo.getInstance();

	private Context mContext = null;
	/**
	 * The writable handle used by every instance method. open sets it only on the object built by
	 * getInstance, and close sets it back to null.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private DatabaseHelper mDatabaseHelper = null;
	/**
	 * Row id of the guest account, which open finds or inserts. It is left out of account lists
	 * and used as the userid of preview rows and of items when nobody is logged in.
	 */
	private long guestId;

	/**
	 * Helper used only by the provider callbacks, which ask it for a database on each call instead
	 * of keeping a handle.
	 */
	private DatabaseHelper mDatabaseHelperForProvider = null;
	/**
	 * Unknown URIs match NO_MATCH, which each provider callback turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Column names accepted in a provider query projection. SQLiteQueryBuilder maps each listed
	 * name to itself and rejects a projection column that is not in the map.
	 */
	private static HashMap<String, String> sZipProjectionMap;
	static {
		// 1: all rows, 2: row by _id, 3: row by download id
		sUriMatcher.addURI(Zip.AUTHORITY, Zip.ZipTable.TABLE_NAME, Zip.ZIP_TABLE);
		// The # wildcard only matches a numeric segment, so in the callbacks path segment 1 of
		// such a URI is the row id.
		sUriMatcher.addURI(Zip.AUTHORITY, Zip.ZipTable.TABLE_NAME + "/#", Zip.ZIP_TABLE_ID);
		// For this pattern the path has three segments (table, downloadid, number), so the
		// callbacks read the number at index 2.
		sUriMatcher.addURI(Zip.AUTHORITY, Zip.ZipTable.TABLE_NAME + "/" + Zip.ZipTable.DOWNLOAD_ID + "/#", Zip.ZIP_TABLE_DOWNLOAD_ID);

		sZipProjectionMap = new HashMap<String, String>();
		sZipProjectionMap.put("_id", "_id");
		sZipProjectionMap.put("status", "status");
		sZipProjectionMap.put("destinationpath", "destinationpath");
		sZipProjectionMap.put("originalfilename", "originalfilename");
		sZipProjectionMap.put("downloadid", "downloadid");

	}

	/**
	 * Needed so the platform can instantiate the provider. It leaves mContext null, and onCreate
	 * then sets up the provider helper and the shared instance.
	 */
	public DataBaseAdapter() {
	}

	/**
	 * Used only by getInstance. It stores the context that open passes to the helper.
	 */
	private DataBaseAdapter(final Context context) {
		mContext = context;
	}

	/**
	 * Creates and opens the shared instance on the first call. A null context then yields null,
	 * and an SQLException from open resets the field so a later call can try again. Once the
	 * instance exists, the context argument is ignored and the same object is returned.
	 */
	public synchronized static DataBaseAdapter getInstance(final Context context) {
		if (dataBaseAdapter == null) {
			if (context == null) {
				return null;
			}
			dataBaseAdapter = new DataBaseAdapter(context);
			try {
				dataBaseAdapter.open();
			} catch (SQLException e) {
				dataBaseAdapter = null;
			}
		}
		return dataBaseAdapter;
	}

	/**
	 * Returns the current instance without creating one, so it is null before initialization and
	 * after close.
	 */
	public static DataBaseAdapter getInstance() {
		return dataBaseAdapter;
	}

	/**
	 * Same as getInstance(context) with the result dropped, for callers that only need the
	 * instance to exist.
	 */
	public synchronized static void initial(final Context context) {
		getInstance(context);
	}

	/**
	 * Accepts null and swallows any exception from close, so finally blocks can call it on a
	 * cursor that may be null or already closed.
	 */
	public static void closeCursor(final Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Opens the database, which runs onCreate or onUpgrade when needed, and then settles the guest
	 * account before any other method runs.
	 */
	private void open() throws SQLException {
		mDatabaseHelper = new DatabaseHelper(this.mContext);
		mSQLiteDatabase = this.mDatabaseHelper.getWritableDatabase();
		// the guest account is the one without user name and password
		Cursor cursor = mSQLiteDatabase.query(Account.TABLE_NAME, null,
				Account.USER_NAME + " IS NULL AND " + Account.PASSWORD
						+ " IS NULL", null, null, null, null);
		// With no guest row yet, inserts one with NULL name and password and the three flags at 0.
		// The row id returned by insert becomes guestId, and insert returns -1 when it fails.
		if (cursor == null || cursor.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put(Account.AUTO_LOGIN, 0);
			values.put(Account.SAVE_ID, 0);
			values.put(Account.LAST_LOGIN, 0);
			this.guestId = mSQLiteDatabase.insert(Account.TABLE_NAME, null,
					values);
		} else {
			// If several rows have both name and password NULL, the first row returned is used as
			// the guest.
			cursor.moveToFirst();
			this.guestId = cursor.getLong(cursor
					.getColumnIndex(Account.ID));
		}
		BaseInfo.log("GuestID", String.valueOf(this.guestId));
		// The guest id is handed to BaseInfo so code outside this class can read it.
		baseInfo.setGuestId(this.guestId);
		closeCursor(cursor);
	}

	/**
	 * Closes the helper and the handle and clears the shared field, so the next
	 * getInstance(context) builds and opens a new object. Methods called afterwards on this object
	 * see a null database field.
	 */
	public synchronized void close() {
		if (this.mDatabaseHelper != null) {
			this.mDatabaseHelper.close();
		}
		dataBaseAdapter = null;
		if (mSQLiteDatabase != null) {
			mSQLiteDatabase.close();
		}
		mSQLiteDatabase = null;
		// Asks SQLite to release memory it does not need, after the handle is closed.
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * IF EXISTS lets the upgrade drop a table that was never created without throwing.
	 */
	private static final String getDropTableSql(final String tableName) {
		return "DROP TABLE IF EXISTS " + tableName;
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, turning it's
	 * into it''s. String.valueOf turns null into the text null instead of throwing.
	 */
	private static String escapeSqlValue(final String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Lists the stored user names other than the guest's, skipping NULL names. It returns null
	 * instead of an empty list when there are no other rows or any step throws.
	 */
	public List<String> getUserNameList() {
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(Account.TABLE_NAME, null,
					Account.ID + "!=" + String.valueOf(this.guestId), null,
					null, null, null);
			if (cursor == null) {
				return null;
			}
			int count = cursor.getCount();
			if (count <= 0) {
				return null;
			}
			String tmp;
			int col = cursor.getColumnIndex(Account.USER_NAME);
			ArrayList<String> nameList = new ArrayList<String>(count);
			cursor.moveToFirst();
			do {
				tmp = cursor.getString(col);
				if (tmp != null) {
					nameList.add(tmp);
				}
			} while (cursor.moveToNext());
			nameList.trimToSize();
			return nameList;
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Saves a login. It validates and normalizes the name, inserts a new account or updates the
	 * one with the same name, makes that account the only one with lastlogin 1, and reports the
	 * outcome through APILogInOut. Each rejection calls logInError and returns false. The caller's
	 * ContentValues is changed in place.
	 */
	public synchronized boolean insertAccount(final ContentValues values) {
		Cursor cursor = null;
		String name = null;
		String pwd = null;
		boolean flag = true;
		try {
			if (values == null) {
				APILogInOut.logInError();
				return false;
			}
			name = values.getAsString(Account.USER_NAME);
			if (name == null) {
				APILogInOut.logInError();
				return false;
			}
			// Names are kept trimmed and lower-cased, so "  User1 " and "user1" refer to the same
			// account. A name that is empty after trimming is rejected.
			name = name.trim().toLowerCase();
			if (name.length() == 0) {
				APILogInOut.logInError();
				return false;
			}
			pwd = values.getAsString(Account.PASSWORD);
			if (pwd == null || pwd.length() == 0) {
				APILogInOut.logInError();
				return false;
			}
			// Forcing lastlogin to 1 and writing back the normalized name in the caller's values
			// makes both the insert and the update below store them.
			values.put(Account.LAST_LOGIN, 1);
			values.put(Account.USER_NAME, name);
			long accountId = -1;
			cursor = mSQLiteDatabase.query(Account.TABLE_NAME, null,
					Account.USER_NAME + "=?", new String[] { name }, null, null,
					null);
			if (cursor == null || cursor.getCount() == 0) {
                mSQLiteDatabase.beginTransaction();
                try {
                    // Defaults of 0 are added only for new accounts. An update leaves the existing
                    // flags alone unless the caller's values contain them.
                    if (!values.containsKey(Account.SAVE_ID)) {
                        values.put(Account.SAVE_ID, 0);
                    }
                    if (!values.containsKey(Account.AUTO_LOGIN)) {
                        values.put(Account.AUTO_LOGIN, 0);
                    }
                    accountId = mSQLiteDatabase.insert(Account.TABLE_NAME, null,
                            values);
                    mSQLiteDatabase.setTransactionSuccessful();
                }
                finally {
                    mSQLiteDatabase.endTransaction();
                }
								// insert returns -1 on failure, which is reported as a login
								// error.
								if (accountId < 0) {
									APILogInOut.logInError();
									return false;
								}
							} else {
								cursor.moveToFirst();
								accountId = cursor.getLong(cursor
										.getColumnIndex(Account.ID));
				// Writes every key in values onto the existing row, password included, matched by
				// the id read from the lookup.
				mSQLiteDatabase.beginTransaction();
				try {
    								mSQLiteDatabase.update(Account.TABLE_NAME,
    										values, Account.ID + "=="
    												+ String.valueOf(accountId),
    										null);
					mSQLiteDatabase.setTransactionSuccessful();
				} finally {
					mSQLiteDatabase.endTransaction();
				}
			}
			// Runs after either branch, so only the account just saved keeps lastlogin 1. For
			// example, with accounts 1 (guest), 2 and 3, a login as account 3 sets lastlogin to 0
			// on rows 1 and 2.
			mSQLiteDatabase.beginTransaction();
			try {
				String sql = "UPDATE " + Account.TABLE_NAME + " SET "
						+ Account.LAST_LOGIN + "=" + String.valueOf(0)
						+ " WHERE " + Account.ID + "!=" + String.valueOf(accountId);
				mSQLiteDatabase.execSQL(sql);
				mSQLiteDatabase.setTransactionSuccessful();
			} finally {
				mSQLiteDatabase.endTransaction();
			}
			// The values carried the encoded password, so it is decoded before the plain text goes
			// to logInOk.
			pwd = Base64.decode(pwd);
			APILogInOut.logInOk(accountId, name, pwd);
		} catch (Exception e) {
			APILogInOut.logInError();
			flag = false;
		} finally {
			closeCursor(cursor);
		}
		return flag;
	}

	/**
	 * Matches the user name trimmed and lower-cased, as insertAccount stores names.
	 * The caller owns the returned cursor and must close it. Returns null for an empty name or a
	 * failed query.
	 */
	public Cursor getUserInfo(final String userName) {
		if (userName == null) {
			return null;
		}
		String name = userName.trim().toLowerCase();
		if (name.length() == 0) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(Account.TABLE_NAME, null,
					Account.USER_NAME + "=?", new String[] { name }, null,
					null, null);
		} catch (Exception e) {
			return null;
		}

		return cursor;
	}

	/**
	 * Returns a cursor over the rows whose lastlogin is 1, or null if the query throws. After a
	 * successful insertAccount there is one such row. The caller closes the cursor.
	 */
	public Cursor getLastLoginAccount() {
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(Account.TABLE_NAME, null,
					Account.LAST_LOGIN + "=" + String.valueOf(1), null, null,
					null, null);
		} catch (Exception e) {
			// do nothing
		}
		return cursor;
	}

	/**
	 * Returns the decoded password of the first account matching the trimmed, lower-cased name, or
	 * null when there is none or decoding fails.
	 */
	public String getPassword(final String userName) {
		if (userName == null) {
			return null;
		}
		String name = userName.trim().toLowerCase();
		if (name.length() == 0) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(Account.TABLE_NAME, null,
					Account.USER_NAME + "=?", new String[] { name }, null,
					null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			// When several rows share the name, the password of the first row returned is used.
			cursor.moveToFirst();
			String pwd = cursor.getString(cursor
					.getColumnIndex(Account.PASSWORD));
			return Base64.decode(pwd);
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Builds an OR of (maincategoryid AND spid) tests, one per distinct pair in vibeauth, with
	 * columns qualified by the contentitem table name so the text can be appended to the join
	 * queries. Pairs (a,x) and (b,y) give (contentitem.maincategoryid='a' AND
	 * contentitem.spid='x') OR (contentitem.maincategoryid='b' AND contentitem.spid='y'). It
	 * returns null when vibeauth is empty or the query fails, and callers then add no filter.
	 */
	private String getMainIdsAndspIdsForSearch() {
		Cursor cursor = null;
		String idsW = null;
		String tmpMainId = null;
		String tmpSPId = null;
		try {
			cursor = mSQLiteDatabase.rawQuery("SELECT DISTINCT "
					+ VibeAuth.MAIN_CATE_ID + "," + VibeAuth.SP_ID + " FROM "
					+ VibeAuth.TABLE_NAME, null);
			// The first pair starts the string, and each later pair is joined with OR.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int mainIndex = cursor.getColumnIndex(VibeAuth.MAIN_CATE_ID);
				int spIndex = cursor.getColumnIndex(VibeAuth.SP_ID);
				do {
					if (idsW == null) {
						// Values are escaped before being placed in quotes. A NULL column becomes
						// the text null through escapeSqlValue, so that pair matches only items
						// stored with the literal text null.
						tmpMainId = escapeSqlValue(cursor.getString(mainIndex));
						tmpSPId = escapeSqlValue(cursor.getString(spIndex));
						idsW = "(" + ContentItem.TABLE_NAME + "."
								+ ContentItem.MAINCATEGORY_ID + "='"
								+ tmpMainId + "' AND " + ContentItem.TABLE_NAME
								+ "." + ContentItem.SPID + "='" + tmpSPId + "')";
					} else {
						tmpMainId = escapeSqlValue(cursor.getString(mainIndex));
						tmpSPId = escapeSqlValue(cursor.getString(spIndex));
						idsW += " OR ("
								+ ContentItem.TABLE_NAME
								+ "."
								+ ContentItem.MAINCATEGORY_ID
								+ "='"
								+ tmpMainId
								+ "' AND "
								+ ContentItem.TABLE_NAME
								+ "."
								+ ContentItem.SPID
								+ "='"
								+ tmpSPId
								+ "')";
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
		return idsW;
	}

	/**
	 * Lists the logged-in user's history items in the current region, joining history with
	 * contentitem and mapping each row into an ItemAll. It returns null when the app is not
	 * initialized, nobody is logged in, or nothing matches. A query error propagates to the
	 * caller.
	 */
	public List<ItemAll> getHistory(final String keyword) throws Exception {
		Cursor cursor = null;

		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())) {
			return null;
		}
		String region = baseInfo.getChangedRegion();
		long userId = baseInfo.getUserId();
		// DISTINCT covers every selected column, so duplicate history rows for the same user and
		// item that share a status come back once.
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.TAG2 + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SUBCATEGORY_ID
				+ "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.CONTENT_NAME + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPNAME + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.ISFREE + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_SMALL + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_BIG
                + "," + History.TABLE_NAME + "." + History.ITEM_ID + ","
				+ History.TABLE_NAME + "." + History.USER_ID + ","
				+ History.TABLE_NAME + "." + History.CONTENT_STATUS + " FROM "
				+ ContentItem.TABLE_NAME + "," + History.TABLE_NAME + " WHERE "
				+ ContentItem.TABLE_NAME + "." + ContentItem.ID + "="
				+ History.TABLE_NAME + "." + History.ITEM_ID + " AND "
				+ History.TABLE_NAME + "." + History.USER_ID + "="
				+ String.valueOf(userId) + " AND " + ContentItem.TABLE_NAME
				+ "." + ContentItem.REGION + "='" + region + "'";

		String idsW = getMainIdsAndspIdsForSearch();
		if (idsW != null) {
			// The vibeauth filter is wrapped in parentheses so its ORs cannot combine with the
			// surrounding ANDs.
			sql += " AND (" + idsW + ")";
		}

		// Quotes in the keyword are doubled for the literal, but % and _ keep their LIKE meaning.
		// For example, keyword a_b also matches axb.
		if (keyword != null) {
			sql += " AND " + ContentItem.TABLE_NAME + "."
					+ ContentItem.CONTENT_NAME + " LIKE '%" + keyword.replace("'", "''") + "%'";
		}

		// Sorts by the content item's id, which grows as items are first stored, so items stored
		// most recently come first.
		sql += " ORDER BY " + History.TABLE_NAME + "." + History.ITEM_ID
				+ " DESC";
		cursor = mSQLiteDatabase.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		int count = cursor.getCount();
		if (count == 0) {
			closeCursor(cursor);
			return null;
		}
		ArrayList<ItemAll> contentList = new ArrayList<ItemAll>(count);
		// Column indexes are read once, after moving to the first row and before the loop, because
		// they do not change between rows.
		cursor.moveToFirst();
		int itemIdIndex = cursor.getColumnIndex(History.ITEM_ID);
		int statusIndex = cursor.getColumnIndex(History.CONTENT_STATUS);
		int mainIdIndex = cursor.getColumnIndex(ContentItem.MAINCATEGORY_ID);
		int spIdIndex = cursor.getColumnIndex(ContentItem.SPID);
		int subIdIndex = cursor.getColumnIndex(ContentItem.SUBCATEGORY_ID);
		int spContentIdIndx = cursor.getColumnIndex(ContentItem.SPCONTENT_ID);
		int freeIndex = cursor.getColumnIndex(ContentItem.ISFREE);
		int cNameIdx = cursor.getColumnIndex(ContentItem.CONTENT_NAME);
		int spNameIdx = cursor.getColumnIndex(ContentItem.SPNAME);
		int subNameIdx = cursor.getColumnIndex(ContentItem.SUBCATEGORY_NAME);
		int coverSmallIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_SMALL);
        int coverBigIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_BIG);
		int tag2 = cursor.getColumnIndex(ContentItem.TAG2);
		do {
			ItemAll itemAll = new ItemAll();
			itemAll.setCategoryId(InitData.ID_SHOPLIST_HISTORY);// for ui
			String mainId = cursor.getString(mainIdIndex);
			String spId = cursor.getString(spIdIndex);
			String subId = cursor.getString(subIdIndex);

			itemAll.setUserid(userId);
			itemAll.setItemid(cursor.getLong(itemIdIndex));
			itemAll.setContentstatus(cursor.getInt(statusIndex));
			itemAll.setMaincategoryid(mainId);
			itemAll.setSpid(spId);
			itemAll.setSubcategoryid(subId);
			itemAll.setSpcontentid(cursor.getString(spContentIdIndx));
			itemAll.setIsfree(cursor.getString(freeIndex));
			itemAll.setTag2(cursor.getInt(tag2));
			itemAll.setContentname(cursor.getString(cNameIdx));
			if (itemAll.getSpName() == null) {
				itemAll.setSpname(cursor.getString(spNameIdx));
			}
			if (itemAll.getSubCategoryName() == null) {
				itemAll.setSubcategoryname(cursor.getString(subNameIdx));
			}

			itemAll.setCoverpicuri_small(cursor.getString(coverSmallIdx));
            itemAll.setCoverpicuri_big(cursor.getString(coverBigIdx));
			contentList.add(itemAll);
		} while (cursor.moveToNext());
		contentList.trimToSize();
		closeCursor(cursor);
		return contentList;
	}

	public List<ItemAll> getHistory() throws Exception {
		return getHistory(null);
	}

	/**
	 * Counts the distinct cart rows of the logged-in user whose item is in the current region and
	 * in an allowed pair. It returns -1 when the app is not initialized or nobody is logged in,
	 * and 0 when the query fails.
	 */
	public int getShoppingCartCount() throws Exception {
		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())) {
			return -1;
		}
		String region = baseInfo.getChangedRegion();
		long userId = baseInfo.getUserId();
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.SPID + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.CONTENT_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.SPNAME + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.ISFREE + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_SMALL + "," + ShoppingCart.TABLE_NAME
				+ "." + ShoppingCart.ITEM_ID + "," + ShoppingCart.TABLE_NAME
				+ "." + ShoppingCart.USER_ID + "," + ShoppingCart.TABLE_NAME
				+ "." + ShoppingCart.CONTENT_STATUS + " FROM "
				+ ContentItem.TABLE_NAME + "," + ShoppingCart.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + ShoppingCart.TABLE_NAME + "."
				+ ShoppingCart.ITEM_ID + " AND " + ShoppingCart.TABLE_NAME
				+ "." + ShoppingCart.USER_ID + "=" + String.valueOf(userId)
				+ " AND " + ContentItem.TABLE_NAME + "." + ContentItem.REGION
				+ "='" + region + "'";

		String idsW = getMainIdsAndspIdsForSearch();
		if (idsW != null) {
			sql += " AND (" + idsW + ")";
		}

		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			closeCursor(cursor);
		}
	}

	public List<ItemAll> getShoppingCart() throws Exception {
		return getShoppingCart(null);
	}

	/**
	 * Builds cart items with the same join, filters and column mapping as getHistory, sorted by
	 * cart itemid descending, and tags each item with ID_SHOPLIST_CART. It returns null when
	 * logged out or empty, and a query error propagates.
	 */
	public List<ItemAll> getShoppingCart(final String keyword)
			throws Exception {
		Cursor cursor = null;

		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())) {
			return null;
		}

		String region = baseInfo.getChangedRegion();
		long userId = baseInfo.getUserId();
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.TAG2 + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SUBCATEGORY_ID
				+ "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.CONTENT_NAME + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPNAME + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.ISFREE + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_SMALL + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_BIG
                + "," + ShoppingCart.TABLE_NAME + "."
				+ ShoppingCart.ITEM_ID + "," + ShoppingCart.TABLE_NAME + "."
				+ ShoppingCart.USER_ID + "," + ShoppingCart.TABLE_NAME + "."
				+ ShoppingCart.CONTENT_STATUS + " FROM "
				+ ContentItem.TABLE_NAME + "," + ShoppingCart.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + ShoppingCart.TABLE_NAME + "."
				+ ShoppingCart.ITEM_ID + " AND " + ShoppingCart.TABLE_NAME
				+ "." + ShoppingCart.USER_ID + "=" + String.valueOf(userId)
				+ " AND " + ContentItem.TABLE_NAME + "." + ContentItem.REGION
				+ "='" + region + "'";

		String idsW = getMainIdsAndspIdsForSearch();
		if (idsW != null) {
			sql += " AND (" + idsW + ")";
		}

		if (keyword != null) {
			sql += " AND " + ContentItem.TABLE_NAME + "."
					+ ContentItem.CONTENT_NAME + " LIKE '%" + keyword.replace("'", "''") + "%'";
		}

		// Newest stored item first, because contentitem ids grow as items are first stored.
		sql += " ORDER BY " + ShoppingCart.TABLE_NAME + "."
				+ ShoppingCart.ITEM_ID + " DESC";
		cursor = mSQLiteDatabase.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		int count = cursor.getCount();
		if (count == 0) {
			closeCursor(cursor);
			return null;
		}
		ArrayList<ItemAll> contentList = new ArrayList<ItemAll>(count);
		cursor.moveToFirst();
		int itemIdIndex = cursor.getColumnIndex(ShoppingCart.ITEM_ID);
		int statusIndex = cursor.getColumnIndex(ShoppingCart.CONTENT_STATUS);
		int mainIdIndex = cursor.getColumnIndex(ContentItem.MAINCATEGORY_ID);
		int spIdIndex = cursor.getColumnIndex(ContentItem.SPID);
		int subIdIndex = cursor.getColumnIndex(ContentItem.SUBCATEGORY_ID);
		int spContentIdIndx = cursor.getColumnIndex(ContentItem.SPCONTENT_ID);
		int freeIndex = cursor.getColumnIndex(ContentItem.ISFREE);
		int cNameIdx = cursor.getColumnIndex(ContentItem.CONTENT_NAME);
		int spNameIdx = cursor.getColumnIndex(ContentItem.SPNAME);
		int subNameIdx = cursor.getColumnIndex(ContentItem.SUBCATEGORY_NAME);
		int coverSmallIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_SMALL);
        int coverBigIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_BIG);
		int tag2 = cursor.getColumnIndex(ContentItem.TAG2);
		do {			
			ItemAll itemAll = new ItemAll();
			itemAll.setTag2(cursor.getInt(tag2));
			String mainId = cursor.getString(mainIdIndex);
			String spId = cursor.getString(spIdIndex);
			String subId = cursor.getString(subIdIndex);

			itemAll.setCategoryId(InitData.ID_SHOPLIST_CART);// for ui
			itemAll.setUserid(userId);
			itemAll.setItemid(cursor.getLong(itemIdIndex));
			itemAll.setContentstatus(cursor.getInt(statusIndex));
			itemAll.setMaincategoryid(mainId);
			itemAll.setSpid(spId);
			itemAll.setSubcategoryid(subId);
			itemAll.setSpcontentid(cursor.getString(spContentIdIndx));
			itemAll.setIsfree(cursor.getString(freeIndex));
			itemAll.setContentname(cursor.getString(cNameIdx));
			if (itemAll.getSpName() == null) {
				itemAll.setSpname(cursor.getString(spNameIdx));
			}
			if (itemAll.getSubCategoryName() == null) {
				itemAll.setSubcategoryname(cursor.getString(subNameIdx));
			}

			itemAll.setCoverpicuri_small(cursor.getString(coverSmallIdx));
            itemAll.setCoverpicuri_big(cursor.getString(coverBigIdx));
			contentList.add(itemAll);
		} while (cursor.moveToNext());
		contentList.trimToSize();
		closeCursor(cursor);
		return contentList;
	}

	/**
	 * Counts the logged-in user's favorite rows in mycontent that have inmaincategory 1, an item
	 * in the current region and an allowed pair. It returns -1 when the app is not initialized or
	 * nobody is logged in, and 0 when the query fails.
	 */
	public int getMyFavoriteCount(final boolean all) throws Exception {
		Cursor cursor = null;
		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())) {
			return -1;
		}
		String region = baseInfo.getChangedRegion();
		long userId = baseInfo.getUserId();
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SUBCATEGORY_ID
				+ "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.CONTENT_NAME + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPNAME + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.ISFREE
				+ "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_SMALL + "," + MyContent.TABLE_NAME
				+ "." + MyContent.ITEM_ID + "," + MyContent.TABLE_NAME + "."
				+ MyContent.USER_ID + "," + MyContent.TABLE_NAME + "."
				+ MyContent.CONTENT_STATUS + "," + MyContent.TABLE_NAME + "."
				+ MyContent.DOWNLOAD_TIME + "," + MyContent.TABLE_NAME + "."
				+ MyContent.PREVIEW_URL + "," + MyContent.TABLE_NAME + "."
				+ MyContent.PREMIUM_URL + "," + MyContent.TABLE_NAME + "."
				+ MyContent.DOWNLOAD_URL + " FROM "
				+ ContentItem.TABLE_NAME + "," + MyContent.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MAINCATEGORY + "=" + String.valueOf(1)
				+ " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MYFAVORITE + "=" + String.valueOf(1) + " AND "
				+ MyContent.TABLE_NAME + "." + MyContent.USER_ID + "="
				+ String.valueOf(userId) + " AND " + ContentItem.TABLE_NAME
				+ "." + ContentItem.REGION + "='" + region + "'";

		String idsW = getMainIdsAndspIdsForSearch();
		if (idsW != null) {
			sql += " AND (" + idsW + ")";
		}

		// For example, a favorite with new index 1 and original index 0 is counted here, but after
		// resetMyFavoriteNewCount sets both to 0 it is not.
		if (!all) {
			// only favorites added since the last reset
			sql += " AND " + MyContent.FAVORITE_NEW_COUNT_INDEX + ">"
					+ MyContent.FAVORITE_ORIGINAL_COUNT_INDEX;
		}

		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			closeCursor(cursor);
		}
	}

	public List<ItemAll> getMyFavorite(final int orderBy) throws Exception {
		return getMyFavorite(null, orderBy);
	}

	/**
	 * Lists favorites like getHistory does, and also decodes the preview, premium and download
	 * URLs into UriItem objects. It returns null when logged out or empty, and a query error
	 * propagates.
	 */
	public List<ItemAll> getMyFavorite(final String keyword,
			final int orderBy) throws Exception {
		Cursor cursor = null;
		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())) {
			return null;
		}
		String region = baseInfo.getChangedRegion();
		long userId = baseInfo.getUserId();
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.TAG2 + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SUBCATEGORY_ID
				+ "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.CONTENT_NAME + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPNAME + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.ISFREE + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_SMALL + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_BIG
                + "," + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + "," + MyContent.TABLE_NAME + "."
				+ MyContent.USER_ID + "," + MyContent.TABLE_NAME + "."
				+ MyContent.CONTENT_STATUS + "," + MyContent.TABLE_NAME + "."
				+ MyContent.DOWNLOAD_TIME + "," + MyContent.TABLE_NAME + "."
				+ MyContent.PREVIEW_URL + "," + MyContent.TABLE_NAME + "."
				+ MyContent.PREMIUM_URL + "," + MyContent.TABLE_NAME + "."
				+ MyContent.DOWNLOAD_URL + " FROM "
				+ ContentItem.TABLE_NAME + "," + MyContent.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MAINCATEGORY + "=" + String.valueOf(1)
				+ " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MYFAVORITE + "=" + String.valueOf(1) + " AND "
				+ MyContent.TABLE_NAME + "." + MyContent.USER_ID + "="
				+ String.valueOf(userId) + " AND " + ContentItem.TABLE_NAME
				+ "." + ContentItem.REGION + "='" + region + "'";

		String idsW = getMainIdsAndspIdsForSearch();
		if (idsW != null) {
			sql += " AND (" + idsW + ")";
		}

		if (keyword != null) {
			sql += " AND " + ContentItem.TABLE_NAME + "."
					+ ContentItem.CONTENT_NAME + " LIKE '%" + keyword.replace("'", "''") + "%'";
		}

		// OrderBy.DATE sorts by download time, newest first. Any other value sorts by content
		// name, A to Z.
		switch (orderBy) {
		case OrderBy.DATE:
			sql += " ORDER BY " + MyContent.TABLE_NAME + "."
					+ MyContent.DOWNLOAD_TIME + " DESC";
			break;
		default:
			sql += " ORDER BY " + ContentItem.TABLE_NAME + "."
					+ ContentItem.CONTENT_NAME + " ASC";
			break;
		}

		cursor = mSQLiteDatabase.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		int count = cursor.getCount();
		if (count == 0) {
			closeCursor(cursor);
			return null;
		}
		ArrayList<ItemAll> contentList = new ArrayList<ItemAll>(count);
		cursor.moveToFirst();
		int itemIdIndex = cursor.getColumnIndex(MyContent.ITEM_ID);
		int statusIndex = cursor.getColumnIndex(MyContent.CONTENT_STATUS);
		int mainIdIndex = cursor.getColumnIndex(ContentItem.MAINCATEGORY_ID);
		int spIdIndex = cursor.getColumnIndex(ContentItem.SPID);
		int subIdIndex = cursor.getColumnIndex(ContentItem.SUBCATEGORY_ID);
		int spContentIdIndx = cursor.getColumnIndex(ContentItem.SPCONTENT_ID);
		int freeIndex = cursor.getColumnIndex(ContentItem.ISFREE);
		int cNameIdx = cursor.getColumnIndex(ContentItem.CONTENT_NAME);
		int spNameIdx = cursor.getColumnIndex(ContentItem.SPNAME);
		int subNameIdx = cursor.getColumnIndex(ContentItem.SUBCATEGORY_NAME);
		int coverSmallIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_SMALL);
        int coverBigIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_BIG);
		int tag2 = cursor.getColumnIndex(ContentItem.TAG2);
		int previewIdx = cursor.getColumnIndex(MyContent.PREVIEW_URL);
		int premiumIdx = cursor.getColumnIndex(MyContent.PREMIUM_URL);
		int downloadIdx = cursor.getColumnIndex(MyContent.DOWNLOAD_URL);
		do {			
			ItemAll itemAll = new ItemAll();
			itemAll.setTag2(cursor.getInt(tag2));
			itemAll.setCategoryId(InitData.ID_MYFAVORITE);// for ui
			String mainId = cursor.getString(mainIdIndex);
			String spId = cursor.getString(spIdIndex);
			String subId = cursor.getString(subIdIndex);

			itemAll.setUserid(userId);
			itemAll.setItemid(cursor.getLong(itemIdIndex));
			itemAll.setContentstatus(cursor.getInt(statusIndex));
			itemAll.setMaincategoryid(mainId);
			itemAll.setSpid(spId);
			itemAll.setSubcategoryid(subId);
			itemAll.setSpcontentid(cursor.getString(spContentIdIndx));
			itemAll.setIsfree(cursor.getString(freeIndex));
			itemAll.setContentname(cursor.getString(cNameIdx));
			if (itemAll.getSpName() == null) {
				itemAll.setSpname(cursor.getString(spNameIdx));
			}
			if (itemAll.getSubCategoryName() == null) {
				itemAll.setSubcategoryname(cursor.getString(subNameIdx));
			}

			itemAll.setCoverpicuri_small(cursor.getString(coverSmallIdx));
            itemAll.setCoverpicuri_big(cursor.getString(coverBigIdx));
			// Each stored URL is decoded with Base64.decode and wrapped in a new UriItem, so the
			// caller gets the plain URL text.
			UriItem uriItem = new UriItem();
			String tmpUrl = cursor.getString(previewIdx);
			tmpUrl = Base64.decode(tmpUrl);
			uriItem.setValue(tmpUrl);
			itemAll.setPreviewuri(uriItem);
			uriItem = new UriItem();
			tmpUrl = cursor.getString(premiumIdx);
			tmpUrl = Base64.decode(tmpUrl);
			uriItem.setValue(tmpUrl);
			itemAll.setPremiumuri(uriItem);
			uriItem = new UriItem();
			tmpUrl = cursor.getString(downloadIdx);
			tmpUrl = Base64.decode(tmpUrl);
			uriItem.setValue(tmpUrl);
			itemAll.setDownloaduri(uriItem);

			contentList.add(itemAll);
		} while (cursor.moveToNext());
		contentList.trimToSize();
		closeCursor(cursor);
		return contentList;
	}

	/**
	 * Lists owned content for one main category with no keyword filter.
	 */
	public List<ItemAll> getMyContent(final String mainCategoryId,
			final int orderBy) throws Exception {
		return getMyContent(mainCategoryId, null, orderBy);
	}

	/**
	 * Searches owned content across every main category in which the user owns items in the
	 * current region. It builds an OR over those category ids and passes it to the private
	 * searchMyContent. It returns null when logged out or when the user owns nothing there.
	 */
	public List<ItemAll> searchMyContent(final String keyword, final int orderBy)
			throws Exception {
		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())) {
			return null;
		}
		List<String> idList = getMainCategoryIdList();
		if (idList == null) {
			return null;
		}
		int size = idList.size();
		if (size == 0) {
			return null;
		}
		String whereClause;
		// One id gives contentitem.maincategoryid='a'. Ids a, b and c give
		// (contentitem.maincategoryid='a' OR contentitem.maincategoryid='b' OR
		// contentitem.maincategoryid='c'), with each id escaped.
		if (size == 1) {
			whereClause = ContentItem.TABLE_NAME + "."
					+ ContentItem.MAINCATEGORY_ID + "='" + escapeSqlValue(idList.get(0)) + "'";
		} else {
			whereClause = "(";
			for (int i = 0; i < size - 1; i++) {
				whereClause += ContentItem.TABLE_NAME + "."
						+ ContentItem.MAINCATEGORY_ID + "='" + escapeSqlValue(idList.get(i))
						+ "' OR ";
			}
			whereClause += ContentItem.TABLE_NAME + "."
					+ ContentItem.MAINCATEGORY_ID + "='" + escapeSqlValue(idList.get(size - 1))
					+ "')";
			BaseInfo.log("Where", whereClause);
		}
		return searchMyContent(whereClause, keyword, orderBy);
	}

	/**
	 * Shared query behind the owned-content listings. It joins mycontent rows that have
	 * inmaincategory 1 for the logged-in user and current region, and appends idWhereClause as
	 * given, so callers build that clause from escaped values. It returns null when logged out,
	 * when the clause is blank, or when nothing matches.
	 */
	private List<ItemAll> searchMyContent(final String idWhereClause,
			final String keyword, final int orderBy) throws Exception {
		Cursor cursor = null;
		if (!(baseInfo.isInitialOk() && baseInfo.isLogin())
				|| idWhereClause == null
				|| idWhereClause.trim().length() == 0) {
			return null;
		}

		String region = baseInfo.getChangedRegion();
		long userId = baseInfo.getUserId();
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.TAG2 + "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPID + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SUBCATEGORY_ID
				+ "," + ContentItem.TABLE_NAME + "."
				+ ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.CONTENT_NAME + ","
				+ ContentItem.TABLE_NAME + "." + ContentItem.SPNAME + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
				+ "." + ContentItem.ISFREE + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_SMALL + ","
				+ ContentItem.TABLE_NAME + "."
				+ ContentItem.COVERPICURI_BIG
                + "," + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + "," + MyContent.TABLE_NAME + "."
				+ MyContent.USER_ID + "," + MyContent.TABLE_NAME + "."
				+ MyContent.CONTENT_STATUS + "," + MyContent.TABLE_NAME + "."
				+ MyContent.DOWNLOAD_TIME + "," + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MYFAVORITE + "," + MyContent.TABLE_NAME + "."
				+ MyContent.PREVIEW_URL + "," + MyContent.TABLE_NAME + "."
				+ MyContent.PREMIUM_URL + "," + MyContent.TABLE_NAME + "."
				+ MyContent.DOWNLOAD_URL + " FROM "
				+ ContentItem.TABLE_NAME + "," + MyContent.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MAINCATEGORY + "=" + String.valueOf(1)
				+ " AND " + MyContent.TABLE_NAME + "." + MyContent.USER_ID
				+ "=" + String.valueOf(userId) + " AND "
				+ ContentItem.TABLE_NAME + "." + ContentItem.REGION + "='"
				+ region + "' AND " + idWhereClause.trim();

		// The vibeauth pair filter is added after the caller's clause, so a row must satisfy both.
		String idsW = getMainIdsAndspIdsForSearch();
		if (idsW != null) {
			sql += " AND (" + idsW + ")";
		}

		if (keyword != null) {
			sql += " AND " + ContentItem.TABLE_NAME + "."
					+ ContentItem.CONTENT_NAME + " LIKE '%" + keyword.replace("'", "''") + "%'";
		}

		switch (orderBy) {
		case OrderBy.DATE:
			sql += " ORDER BY " + MyContent.TABLE_NAME + "."
					+ MyContent.DOWNLOAD_TIME + " DESC";
			break;
		default:
			sql += " ORDER BY " + ContentItem.TABLE_NAME + "."
					+ ContentItem.CONTENT_NAME + " ASC";
			break;
		}

		cursor = mSQLiteDatabase.rawQuery(sql, null);
		if (cursor == null) {
			return null;
		}
		int count = cursor.getCount();
		if (count == 0) {
			closeCursor(cursor);
			return null;
		}
		ArrayList<ItemAll> contentList = new ArrayList<ItemAll>(count);
		cursor.moveToFirst();
		int tag2 = cursor.getColumnIndex(ContentItem.TAG2);
		int itemIdIndex = cursor.getColumnIndex(MyContent.ITEM_ID);
		int statusIndex = cursor.getColumnIndex(MyContent.CONTENT_STATUS);
		int mainIdIndex = cursor.getColumnIndex(ContentItem.MAINCATEGORY_ID);
		int spIdIndex = cursor.getColumnIndex(ContentItem.SPID);
		int subIdIndex = cursor.getColumnIndex(ContentItem.SUBCATEGORY_ID);
		int spContentIdIndx = cursor.getColumnIndex(ContentItem.SPCONTENT_ID);
		int freeIndex = cursor.getColumnIndex(ContentItem.ISFREE);
		int cNameIdx = cursor.getColumnIndex(ContentItem.CONTENT_NAME);
		int spNameIdx = cursor.getColumnIndex(ContentItem.SPNAME);
		int subNameIdx = cursor.getColumnIndex(ContentItem.SUBCATEGORY_NAME);
		int coverSmallIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_SMALL);
        int coverBigIdx = cursor
				.getColumnIndex(ContentItem.COVERPICURI_BIG);
		int previewIdx = cursor.getColumnIndex(MyContent.PREVIEW_URL);
		int premiumIdx = cursor.getColumnIndex(MyContent.PREMIUM_URL);
		int downloadIdx = cursor.getColumnIndex(MyContent.DOWNLOAD_URL);
		do {
			ItemAll itemAll = new ItemAll();
			String mainId = cursor.getString(mainIdIndex);
			String spId = cursor.getString(spIdIndex);
			String subId = cursor.getString(subIdIndex);

			itemAll.setCategoryId(InitData.ID_CONTENT);// for ui
			itemAll.setUserid(userId);
			itemAll.setItemid(cursor.getLong(itemIdIndex));
			itemAll.setContentstatus(cursor.getInt(statusIndex));
			itemAll.setMaincategoryid(mainId);
			itemAll.setSpid(spId);
			itemAll.setSubcategoryid(subId);
			itemAll.setSpcontentid(cursor.getString(spContentIdIndx));
			itemAll.setIsfree(cursor.getString(freeIndex));
			itemAll.setContentname(cursor.getString(cNameIdx));
			itemAll.setTag2(cursor.getInt(tag2));
			if (itemAll.getSpName() == null) {
				itemAll.setSpname(cursor.getString(spNameIdx));
			}
			if (itemAll.getSubCategoryName() == null) {
				itemAll.setSubcategoryname(cursor.getString(subNameIdx));
			}

			itemAll.setCoverpicuri_small(cursor.getString(coverSmallIdx));
            itemAll.setCoverpicuri_big(cursor.getString(coverBigIdx));
			UriItem uriItem = new UriItem();
			String tmpUrl = cursor.getString(previewIdx);
			tmpUrl = Base64.decode(tmpUrl);
			uriItem.setValue(tmpUrl);
			itemAll.setPreviewuri(uriItem);
			uriItem = new UriItem();
			tmpUrl = cursor.getString(premiumIdx);
			tmpUrl = Base64.decode(tmpUrl);
			uriItem.setValue(tmpUrl);
			itemAll.setPremiumuri(uriItem);
			uriItem = new UriItem();
			tmpUrl = cursor.getString(downloadIdx);
			tmpUrl = Base64.decode(tmpUrl);
			uriItem.setValue(tmpUrl);
			itemAll.setDownloaduri(uriItem);

			contentList.add(itemAll);
		} while (cursor.moveToNext());
		contentList.trimToSize();
		closeCursor(cursor);
		return contentList;
	}

	/**
	 * Trims the category id, returns null for null or blank input, and otherwise limits the search
	 * to that single escaped category id.
	 */
	public List<ItemAll> getMyContent(String mainCategoryId,
			final String keyword, int orderBy) throws Exception {
		if (mainCategoryId == null) {
			return null;
		}
		mainCategoryId = mainCategoryId.trim();
		if (mainCategoryId.length() == 0) {
			return null;
		}
		return searchMyContent(ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + "='" + escapeSqlValue(mainCategoryId) + "'",
				keyword, orderBy);
	}

	/**
	 * Deletes in its own transaction, using whereClause as given with no bind arguments. It
	 * returns false only when the delete throws; matching no rows still returns true.
	 */
	private boolean deleteOneItem(final String tableName, final String whereClause) throws Exception {
		mSQLiteDatabase.beginTransaction();
		boolean flag = true;
		try {
			mSQLiteDatabase
			.delete(tableName, whereClause, null);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			flag = false;
		} catch (Exception e) {
			flag = false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Deletes the row for the userid and itemid already stored on the item. No validateContent
	 * runs first, so the object must carry both ids. A null item counts as success.
	 */
	public boolean deleteHistory(final ItemAll itemAll) {
		boolean flag = true;
		try {
			if (itemAll == null) {
				return true;
			}
			String whereClause = History.USER_ID + "="
					+ String.valueOf(itemAll.getUserid()) + " AND "
					+ History.ITEM_ID + "=" + String.valueOf(itemAll.getItemid());
			flag = deleteOneItem(History.TABLE_NAME, whereClause);
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * All deletes share one transaction, so any failure leaves none of them committed and returns
	 * false. Null elements are skipped, and an empty or null list returns true.
	 */
	public boolean deleteHistory(final List<ItemAll> itemAllList)
			throws Exception {
		if (itemAllList == null || itemAllList.size() == 0) {
			return true;
		}
		Iterator<ItemAll> iterator = itemAllList.iterator();
		if (iterator == null) {
			return true;
		}
		String whereClause;
		boolean flag = true;
		mSQLiteDatabase.beginTransaction();
		try {
			ItemAll itemAll;
			while (iterator.hasNext()) {
				itemAll = iterator.next();
				if (itemAll == null) {
					continue;
				}
				whereClause = History.USER_ID + "="
						+ String.valueOf(itemAll.getUserid()) + " AND "
						+ History.ITEM_ID + "=" + String.valueOf(itemAll.getItemid());
				mSQLiteDatabase.delete(History.TABLE_NAME, whereClause,
						null);
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			flag = false;
		} catch (Exception e) {
			flag = false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Same as deleteHistory for the cart: the ids come from the object as given, and a null item
	 * counts as success.
	 */
	public boolean deleteShoppingCart(final ItemAll itemAll) {
		boolean flag = true;
		try {
			if (itemAll == null) {
				return true;
			}
			String whereClause = ShoppingCart.USER_ID + "="
					+ String.valueOf(itemAll.getUserid()) + " AND "
					+ ShoppingCart.ITEM_ID + "="
					+ String.valueOf(itemAll.getItemid());
			flag = deleteOneItem(ShoppingCart.TABLE_NAME, whereClause);
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * Cart version of the batch delete. Every element's delete shares one transaction, and null
	 * elements are skipped.
	 */
	public boolean deleteShoppingCart(final List<ItemAll> itemAllList)
			throws Exception {
		if (itemAllList == null || itemAllList.size() == 0) {
			return true;
		}
		Iterator<ItemAll> iterator = itemAllList.iterator();
		if (iterator == null) {
			return true;
		}
		String whereClause;
		boolean flag = true;
		mSQLiteDatabase.beginTransaction();
		try {
			ItemAll itemAll;
			while (iterator.hasNext()) {
				itemAll = iterator.next();
				if (itemAll == null) {
					continue;
				}
				whereClause = ShoppingCart.USER_ID + "="
						+ String.valueOf(itemAll.getUserid()) + " AND "
						+ ShoppingCart.ITEM_ID + "="
						+ String.valueOf(itemAll.getItemid());
				mSQLiteDatabase.delete(ShoppingCart.TABLE_NAME,
						whereClause, null);
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			flag = false;
		} catch (Exception e) {
			flag = false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Updates in its own transaction and returns false only when the update throws. Matching no
	 * rows still returns true.
	 */
	private boolean updateOneItem(final String tableName, final ContentValues values,
			final String whereClause, final String[] whereArgs) throws Exception {
		mSQLiteDatabase.beginTransaction();
		boolean flag = true;
		try {
			mSQLiteDatabase.update(tableName, values, whereClause, whereArgs);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			flag = false;
		} catch (Exception e) {
			flag = false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * validateContent runs first, replacing the userid with the current user (or the guest) and
	 * the itemid with the stored one when the item is found. The UPDATE then clears the favorite
	 * flag.
	 */
	public boolean deleteMyFavorite(final ItemAll itemAll) {
		boolean flag = true;
		try {
            if (itemAll == null) {
                return true;
            }
			flag = execSQL(getDeleteMyFavoriteStr(validateContent(itemAll)));
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}
    
    /**
     * Builds the UPDATE that sets inmyfavorite to 0 for one user and item. For example, user 4 and
     * item 12 outside the favorites view give UPDATE mycontent SET
     * inmyfavorite=0,favorite_new_count_index=0,favorite_original_count_index=0 WHERE userid=4 AND
     * itemid=12.
     */
    private String getDeleteMyFavoriteStr(final ItemAll item) {
        String sql = "UPDATE " + MyContent.TABLE_NAME + " SET "
            + MyContent.IN_MYFAVORITE + "=0";
        // The indexes are reset only when the item does not come from the favorites view, so
        // removal there leaves them unchanged.
        if (item.getCategoryId() != InitData.ID_MYFAVORITE) {
            sql += "," + MyContent.FAVORITE_NEW_COUNT_INDEX + "="
                + String.valueOf(MyContent.FAVORITE_INDEX_DEFAULT_VALUE)
                + "," + MyContent.FAVORITE_ORIGINAL_COUNT_INDEX
                + "=" + String.valueOf(MyContent.FAVORITE_INDEX_DEFAULT_VALUE);
        }
        sql += " WHERE " + MyContent.USER_ID + "="
            + String.valueOf(item.getUserid()) + " AND "
            + MyContent.ITEM_ID + "=" + String.valueOf(item.getItemid());
        return sql;
    }

	/**
	 * Unlike the single-item form, elements are not passed through validateContent, so each must
	 * already carry its userid and itemid. All updates share one transaction.
	 */
	public boolean deleteMyFavorite(final List<ItemAll> itemAllList)
			throws Exception {
		if (itemAllList == null || itemAllList.size() == 0) {
			return true;
		}
		Iterator<ItemAll> iterator = itemAllList.iterator();
		if (iterator == null) {
			return true;
		}
		boolean flag = true;
		mSQLiteDatabase.beginTransaction();
		try {
			ItemAll itemAll;
			while (iterator.hasNext()) {
				itemAll = iterator.next();
				if (itemAll == null) {
					continue;
				}
                mSQLiteDatabase.execSQL(getDeleteMyFavoriteStr(itemAll));
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			flag = false;
		} catch (Exception e) {
			flag = false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Deletes the user's mycontent row inside a transaction after validateContent fills in the
	 * ids. flag turns true only once the delete has been marked successful. History and cart rows
	 * for the item are left in place.
	 */
	public boolean deleteMyContent(final ItemAll itemAll) throws Exception {
		boolean flag = true;
		if (itemAll == null) {
			return true;
		}
		flag = false;
		mSQLiteDatabase.beginTransaction();
		try {
			ItemAll validItem = this.validateContent(itemAll);
			String whereClause = MyContent.USER_ID + "="
					+ String.valueOf(validItem.getUserid()) + " AND "
					+ MyContent.ITEM_ID + "="
					+ String.valueOf(validItem.getItemid());
			mSQLiteDatabase.delete(MyContent.TABLE_NAME,
					whereClause, null);
			mSQLiteDatabase.setTransactionSuccessful();
			flag = true;
		} catch (IllegalStateException e) {
            // do nothing
		} catch (Exception e) {
            // do nothing
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Batch delete of mycontent rows using the ids stored on each element. It returns true only
	 * when every delete in the shared transaction went through.
	 */
	public boolean deleteMyContent(final List<ItemAll> itemAllList)
			throws Exception {
		if (itemAllList == null || itemAllList.size() == 0) {
			return true;
		}
		Iterator<ItemAll> iterator = itemAllList.iterator();
		if (iterator == null) {
			return true;
		}
		String whereClause;
		boolean flag = false;
		mSQLiteDatabase.beginTransaction();
		try {
			ItemAll itemAll;
			while (iterator.hasNext()) {
				itemAll = iterator.next();
				if (itemAll == null) {
					continue;
				}
				whereClause = MyContent.USER_ID + "="
						+ String.valueOf(itemAll.getUserid()) + " AND "
						+ MyContent.ITEM_ID + "=" + String.valueOf(itemAll.getItemid());
				mSQLiteDatabase.delete(MyContent.TABLE_NAME, whereClause,
						null);
			}
			mSQLiteDatabase.setTransactionSuccessful();
			flag = true;
		} catch (IllegalStateException e) {
			// do nothing
		} catch (Exception e) {
			// do nothing
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Returns the ids of all accounts except the guest. When exceptionUserId is 0 or more, that
	 * account is left out too, and -1 leaves out nobody else. It returns null when no ids remain
	 * or the query fails.
	 */
	private long[] getAllAccountIdArray(final long exceptionUserId) {
		Cursor cursor = null;
		try {
			String where = Account.ID + "!=" + String.valueOf(this.guestId);
			if (exceptionUserId >= 0) {
				where += " AND " + Account.ID + "!="
						+ String.valueOf(exceptionUserId);
			}
			cursor = mSQLiteDatabase.query(true, Account.TABLE_NAME,
					new String[] { Account.ID }, where, null, null, null, null,
					null);
			if (cursor == null) {
				return null;
			}
			int count = cursor.getCount();
			if (count <= 0) {
				return null;
			}
			if (cursor.moveToFirst()) {
				long[] accountIdArray = new long[count];
				int userIdIndex = cursor.getColumnIndex(Account.ID);
				int i = 0;
				do {
					accountIdArray[i++] = cursor.getLong(userIdIndex);
				} while (cursor.moveToNext());
				return accountIdArray;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Returns the distinct non-guest users that have a mycontent row for itemId, leaving out
	 * exceptionUserId when it is 0 or more. It returns null for a negative item id, no rows or a
	 * failure.
	 */
	private long[] getMyContentAccountIdArray(final long itemId,
			final long exceptionUserId) {
		Cursor cursor = null;
		if (itemId < 0) {
			closeCursor(cursor);
			return null;
		}
		try {
			String where = MyContent.ITEM_ID + "="
					+ String.valueOf(itemId) + " AND " + MyContent.USER_ID
					+ "!=" + String.valueOf(this.guestId);
			if (exceptionUserId >= 0) {
				where += " AND " + MyContent.USER_ID + "!="
						+ String.valueOf(exceptionUserId);
			}
			cursor = mSQLiteDatabase.query(true, MyContent.TABLE_NAME,
					new String[] { MyContent.USER_ID }, where, null, null,
					null, null, null);
			if (cursor == null) {
				return null;
			}
			int count = cursor.getCount();
			if (count <= 0) {
				return null;
			}
			if (cursor.moveToFirst()) {
				long[] accountIdArray = new long[count];
				int userIdIndex = cursor.getColumnIndex(MyContent.USER_ID);
				int i = 0;
				do {
					accountIdArray[i++] = cursor.getLong(userIdIndex);
				} while (cursor.moveToNext());
				return accountIdArray;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Spreads a change of an item's free flag to other accounts. For owners in accountArray, free
	 * sets their mycontent status to 1; otherwise their mycontent rows are deleted. Their cart and
	 * history rows get 1 if free, else 4. The remaining accounts of allAccountArray get 3 if free,
	 * else 4, in cart and history. This method opens no transaction of its own; callers run it
	 * inside theirs.
	 */
	private void updateDBForFreeChange(final boolean free, final long itemId,
			final long[] allAccountArray, final long[] accountArray) {
		// With no accounts to update there is nothing to spread, so the method returns before
		// building any clause.
		if (allAccountArray == null || allAccountArray.length <= 0) {
			return;
		}
		int allAcSize = allAccountArray.length;
		ContentValues values = new ContentValues();
		// accounts that do not have the item in their content
		long[] otherAccountArray;
		int otherAcSize;
		// With no owners, every account in allAccountArray is treated as a non-owner.
		if (accountArray == null || (otherAcSize = accountArray.length) <= 0) {
			otherAcSize = allAcSize;
			otherAccountArray = new long[otherAcSize];
			for (int i = 0; i < allAcSize; ++i) {
				otherAccountArray[i] = allAccountArray[i];
			}
		} else {
			// The non-owner count is all accounts minus owners, which matches the number of filled
			// entries when every owner id also appears in allAccountArray. For example, all
			// {2,3,5} and owners {3} give others {2,5} with otherAcSize 2.
			otherAcSize = allAcSize - otherAcSize;
			if (otherAcSize > 0) {
				otherAccountArray = new long[otherAcSize];
				int index = 0;
				for (int i = 0; i < allAcSize; ++i) {
					boolean flag = false;
					for (int j = 0; j < accountArray.length; j++) {
						if (allAccountArray[i] == accountArray[j]) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						otherAccountArray[index++] = allAccountArray[i];
					}
				}
			} else {
				otherAccountArray = null;
			}
			// Owners {3,7} and item 12 give itemid=12 AND (userid=3 OR userid=7). The last id is
			// added outside the loop so that no trailing OR is left.
			String whereClause = MyContent.ITEM_ID + "="
					+ String.valueOf(itemId) + " AND (";
			int i;
			for (i = 0; i < accountArray.length - 1; i++) {
				whereClause += MyContent.USER_ID + "="
						+ String.valueOf(accountArray[i]) + " OR ";
			}
			whereClause += MyContent.USER_ID + "="
					+ String.valueOf(accountArray[accountArray.length - 1])
					+ ")";
			if (free) {
				values.clear();
				values.put(MyContent.CONTENT_STATUS, 1);
				mSQLiteDatabase.update(MyContent.TABLE_NAME, values,
						whereClause, null);
			} else {
				mSQLiteDatabase.delete(MyContent.TABLE_NAME, whereClause, null);
			}
			whereClause = ShoppingCart.ITEM_ID + "="
					+ String.valueOf(itemId) + " AND (";
			for (i = 0; i < accountArray.length - 1; i++) {
				whereClause += ShoppingCart.USER_ID + "="
						+ String.valueOf(accountArray[i]) + " OR ";
			}
			whereClause += ShoppingCart.USER_ID + "="
					+ String.valueOf(accountArray[accountArray.length - 1])
					+ ")";
			// values is cleared before each table so a column set for the previous table is not
			// written into the next one.
			values.clear();
			if (free) {
				values.put(ShoppingCart.CONTENT_STATUS, 1);
			} else {
				values.put(ShoppingCart.CONTENT_STATUS, 4);
			}
			mSQLiteDatabase.update(ShoppingCart.TABLE_NAME, values, whereClause,
					null);
			whereClause = History.ITEM_ID + "=" + String.valueOf(itemId)
					+ " AND (";
			for (i = 0; i < accountArray.length - 1; i++) {
				whereClause += History.USER_ID + "="
						+ String.valueOf(accountArray[i]) + " OR ";
			}
			whereClause += History.USER_ID + "="
					+ String.valueOf(accountArray[accountArray.length - 1])
					+ ")";
			values.clear();
			if (free) {
				values.put(History.CONTENT_STATUS, 1);
			} else {
				values.put(History.CONTENT_STATUS, 4);
			}
			mSQLiteDatabase.update(History.TABLE_NAME, values, whereClause, null);
		}
		// When every account owns the item, otherAcSize is 0 or less and otherAccountArray is
		// null, so this block is skipped.
		if (otherAcSize > 0) {
			String whereClause = ShoppingCart.ITEM_ID + "="
					+ String.valueOf(itemId) + " AND (";
			int i;
			for (i = 0; i < otherAcSize - 1; i++) {
				whereClause += ShoppingCart.USER_ID + "="
						+ String.valueOf(otherAccountArray[i]) + " OR ";
			}
			whereClause += ShoppingCart.USER_ID + "="
					+ String.valueOf(otherAccountArray[otherAcSize - 1]) + ")";
			values.clear();
			if (free) {
				values.put(ShoppingCart.CONTENT_STATUS, 3);
			} else {
				values.put(ShoppingCart.CONTENT_STATUS, 4);
			}
			mSQLiteDatabase.update(ShoppingCart.TABLE_NAME, values, whereClause,
					null);
			whereClause = History.ITEM_ID + "=" + String.valueOf(itemId)
					+ " AND (";
			for (i = 0; i < otherAcSize - 1; i++) {
				whereClause += History.USER_ID + "="
						+ String.valueOf(otherAccountArray[i]) + " OR ";
			}
			whereClause += History.USER_ID + "="
					+ String.valueOf(otherAccountArray[otherAcSize - 1]) + ")";
			values.clear();
			if (free) {
				values.put(History.CONTENT_STATUS, 3);
			} else {
				values.put(History.CONTENT_STATUS, 4);
			}
			mSQLiteDatabase.update(History.TABLE_NAME, values, whereClause, null);
		}
	}

	/**
	 * Adds an item to the logged-in user's cart inside one transaction. It finds or inserts the
	 * contentitem row, syncs tag2 and the free flag, works out the cart status, inserts or updates
	 * the cart row, and spreads new statuses to other accounts when the free flag changed. It
	 * returns false when logged out, when the item has neither an id nor its three keys, or on any
	 * exception. On success the stored id is written back to the item.
	 */
	public boolean addShoppingCart(final ItemAll itemAll) {
		if (itemAll == null || !baseInfo.isLogin()) {
			return false;
		}
		Cursor cursor = null;
		long id = itemAll.getItemid();
		boolean free = false;
		if (itemAll.getIsfree() != null
				&& itemAll.getIsfree().trim().equalsIgnoreCase("1")) {
			free = true;
		}
		String mainId = itemAll.getMaincategoryid();
		String spId = itemAll.getSpid();
		String subId = itemAll.getSubcategoryid();
		String spContentId = itemAll.getSpcontentid();
		boolean refreshed = false;
		long userId;
		// Proceeds when the item has a stored id or all three lookup keys. The lookup below still
		// binds the keys and the current region.
		if (id >= 0 || (mainId != null && spId != null && spContentId != null)) {
			mSQLiteDatabase.beginTransaction();
			try {
				String region = baseInfo.getChangedRegion();
				String where = ContentItem.REGION + "=?" + " AND "
						+ ContentItem.MAINCATEGORY_ID + "=?" + " AND "
						+ ContentItem.SPID + "=?" + " AND "
						+ ContentItem.SPCONTENT_ID + "=?";
				cursor = mSQLiteDatabase
						.query(ContentItem.TABLE_NAME, null, where,
								new String[] { region, mainId, spId,
										spContentId }, null, null, null);
				ContentValues values = new ContentValues();
				// No stored row: a new contentitem row is inserted from the caller's fields, and
				// its id replaces the caller's. Nothing was stored before, so there is no change
				// of the free flag to spread.
				if (cursor == null || cursor.getCount() == 0) {
					values.put(ContentItem.LOCALE, baseInfo.getLocale());
					values.put(ContentItem.REGION, region);
					values.put(ContentItem.MAINCATEGORY_ID, mainId);
					values.put(ContentItem.SPID, spId);
					values.put(ContentItem.SUBCATEGORY_ID, subId);
					values.put(ContentItem.SPCONTENT_ID, spContentId);
					values.put(ContentItem.CONTENT_NAME,
							itemAll.getContentname());
					values.put(ContentItem.COVERPICURI_SMALL,
							itemAll.getCoverpicuri_small());
                    values.put(ContentItem.COVERPICURI_BIG,
                            itemAll.getCoverpicuri_big());
					values.put(ContentItem.SPNAME, itemAll.getSpName());
					values.put(ContentItem.SUBCATEGORY_NAME,
							itemAll.getSubCategoryName());
					values.put(ContentItem.ISFREE, itemAll.getIsfree());
					values.put(ContentItem.TAG2, itemAll.getTag2());

					id = mSQLiteDatabase.insert(ContentItem.TABLE_NAME,
							null, values);
					refreshed = false;
				} else {
					cursor.moveToFirst();
					// A caller-supplied id is kept. The stored row's id is used only when the
					// caller had none.
					if (id < 0) {
						id = cursor.getLong(cursor
								.getColumnIndex(ContentItem.ID));
					}
					int tag2 = cursor.getInt(cursor
							.getColumnIndex(ContentItem.TAG2));
					// tag2 is rewritten only when the caller's value differs from the stored one.
					if (tag2 != itemAll
							.getTag2()) {
						String sql = "UPDATE " + ContentItem.TABLE_NAME + " SET " 
						+ ContentItem.TAG2 + "=" + String.valueOf(itemAll
								.getTag2()) + " WHERE " + ContentItem.ID + "=" 
						+ String.valueOf(id);
						mSQLiteDatabase.execSQL(sql);
					}
					String storedFree = cursor.getString(cursor
							.getColumnIndex(ContentItem.ISFREE));
					// the free flag changed since the item was stored
					refreshed = free ^ ((storedFree != null) && storedFree.trim().equalsIgnoreCase(
							"1"));
					// For example, stored isfree "0" with the item now "1" gives true XOR false,
					// which is true, so the flag is rewritten here and other accounts are updated
					// further down.
					if (refreshed) {
						values.put(ContentItem.ISFREE, itemAll.getIsfree());
						mSQLiteDatabase.update(ContentItem.TABLE_NAME,
								values,
								ContentItem.ID + "=" + String.valueOf(id), null);
					}
				}
				userId = itemAll.getUserid();
				int status;
				values.clear();
				// Free items keep status 1 when the caller passes 1 and otherwise get 3. Items
				// that are not free keep 2 or 6 and get 4 for any other value. For example, an
				// item that is not free and arrives with status 3 is stored with 4.
				if (free) {
					if (itemAll.getContentstatus() == 1) {
						status = 1;
					} else {
						status = 3;
					}
				} else {
					switch (itemAll.getContentstatus()) {
					case 2:
						status = 2;
						break;
					case 6:
						status = 6;
						break;
					default:
						status = 4;
						break;
					}
				}
                values.put(ShoppingCart.CONTENT_STATUS, status);
                where = ShoppingCart.ITEM_ID + "=" + String.valueOf(id)
                    + " AND " + ShoppingCart.USER_ID + "="
                    + String.valueOf(userId);
                // The lookup cursor is closed before the variable is reused, so it is not left
                // open.
                closeCursor(cursor);
                cursor = mSQLiteDatabase.query(ShoppingCart.TABLE_NAME, null,
                    where, null, null, null, null);
                // A new cart row also adds 1 to the cart counter, unless the item comes from the
                // shopping-list, cart or history view categories.
                if (cursor == null || cursor.getCount() == 0) {
                    values.put(ShoppingCart.ITEM_ID, id);
                    values.put(ShoppingCart.USER_ID, userId);
                    mSQLiteDatabase.insert(ShoppingCart.TABLE_NAME, null, values);
                    int categoryId = itemAll.getCategoryId();
                    if (categoryId != InitData.ID_SHOPLIST
                            && categoryId != InitData.ID_SHOPLIST_CART
                            && categoryId != InitData.ID_SHOPLIST_HISTORY) {
                        // The cart counter is kept under the text "shoppingcart" as its main
                        // category id. getCategoryCountInfo and resetCategoryCountInfo read and
                        // reset it under the same key.
                        updateCountInfo(userId, ShoppingCart.TABLE_NAME, baseInfo
                                .getChangedRegion());
                    }
                } else {
                    // Here values holds only the status, so an existing cart row keeps its item
                    // and user ids.
                    cursor.moveToFirst();
                    long tid = cursor.getLong(cursor.getColumnIndex(ShoppingCart.ID));
                    mSQLiteDatabase.update(ShoppingCart.TABLE_NAME, values,
                        ShoppingCart.ID + "=" + String.valueOf(tid), null);
                }
				// Passing -1 keeps the current user in both arrays, so updateDBForFreeChange also
				// rewrites this user's own rows inside the same transaction.
				if (refreshed) {
					updateDBForFreeChange(free, id, getAllAccountIdArray(-1),
							getMyContentAccountIdArray(id, -1));
				}
				mSQLiteDatabase.setTransactionSuccessful();
				// The id is written back only after the transaction is marked successful, so a
				// failed call leaves the caller's item id unchanged.
				itemAll.setItemid(id);
			} catch (IllegalStateException e) {
				return false;
			} catch (Exception e) {
				return false;
			} finally {
				mSQLiteDatabase.endTransaction();
				closeCursor(cursor);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs one statement in its own transaction and turns any exception into false.
	 */
	private boolean execSQL(final String sql) throws Exception {
		mSQLiteDatabase.beginTransaction();
		boolean flag = true;
		try {
			mSQLiteDatabase.execSQL(sql);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			flag = false;
		} catch (Exception e) {
			flag = false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return flag;
	}

	/**
	 * Sets inmyfavorite to 1 on the user's existing mycontent row. It never creates a row, so an
	 * item that is not in mycontent stays unchanged and the call still returns true. A null item
	 * also returns true.
	 */
	public boolean addMyFavorite(final ItemAll itemAll) {
		if (itemAll == null) {
			return true;
		}
		boolean flag = true;
		try {
			ItemAll validItem = this.validateContent(itemAll);
			String sql = "UPDATE " + MyContent.TABLE_NAME + " SET "
					+ MyContent.IN_MYFAVORITE + "=1";
			// Outside the favorites view the new index goes up by 1. For example, a row with
			// original 0 and new 0 ends with new 1 and is then counted by
			// getMyFavoriteCount(false).
			if (validItem.getCategoryId() != InitData.ID_MYFAVORITE) {
				sql += "," + MyContent.FAVORITE_NEW_COUNT_INDEX + "="
						+ MyContent.FAVORITE_NEW_COUNT_INDEX + "+1";
			}
			sql += " WHERE " + MyContent.USER_ID + "="
					+ String.valueOf(validItem.getUserid()) + " AND "
					+ MyContent.ITEM_ID + "=" + String.valueOf(validItem.getItemid());
			flag = execSQL(sql);
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * A negative id or empty values return true without writing anything. Otherwise the given
	 * columns are written onto the one user and item row.
	 */
	public boolean updateMyContentTable(final long userId, final long itemId,
			final ContentValues values) {
		if (userId < 0 || itemId < 0 || values == null || values.size() == 0) {
			return true;
		}
		boolean flag = true;
		try {
			String where = MyContent.USER_ID + "=" + String.valueOf(userId)
					+ " AND " + MyContent.ITEM_ID + "=" + String.valueOf(itemId);
			flag = updateOneItem(MyContent.TABLE_NAME, values,
					where, null);
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * Writes values onto every mycontent row whose idindm equals downloadId. Any value is
	 * accepted, so a negative id matches rows that still carry the -1 or -312 seed written by
	 * addToMyContent.
	 */
	public boolean updateMyContentTable(final long downloadId,
			final ContentValues values) {
		if (values == null || values.size() == 0) {
			return true;
		}
		boolean flag = true;
		try {
			String where = MyContent.IDINDM + "=" + String.valueOf(downloadId);
			flag = updateOneItem(MyContent.TABLE_NAME, values,
					where, null);
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * Returns all columns of the user's row for the item, or null for negative ids or a failed
	 * query. The caller closes the cursor.
	 */
	public Cursor queryMyContentTable(final long userId, final long itemId) {
		Cursor cursor = null;
		try {
			if (userId < 0 || itemId < 0) {
				return null;
			}
			cursor = mSQLiteDatabase
					.query(MyContent.TABLE_NAME,
							null,
							MyContent.USER_ID + "=" + String.valueOf(userId)
									+ " AND " + MyContent.ITEM_ID + "="
									+ String.valueOf(itemId), null, null, null,
							null);
		} catch (Exception e) {
			BaseInfo.log(e);
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Looks up mycontent rows by download id. It returns null for a negative id or a failure, and
	 * the caller closes the cursor.
	 */
	public Cursor queryMyContentTable(final long downloadId) {
		Cursor cursor = null;
		try {
			if (downloadId < 0) {
				return null;
			}
			cursor = mSQLiteDatabase.query(MyContent.TABLE_NAME,
					null, MyContent.IDINDM + "=" + String.valueOf(downloadId),
					null, null, null, null);
		} catch (Exception e) {
			BaseInfo.log(e);
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Returns the contentitem row with that id, or null for a negative id or a failure. The caller
	 * closes the cursor.
	 */
	public Cursor queryContentItemTable(final long itemId) {
		Cursor cursor = null;
		try {
			if (itemId < 0) {
				return null;
			}
			cursor = mSQLiteDatabase.query(ContentItem.TABLE_NAME, null,
					ContentItem.ID + "=" + String.valueOf(itemId), null, null, null, null);
		} catch (Exception e) {
			BaseInfo.log(e);
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Returns the spid and the still-encoded download URL of the owned item that carries this
	 * download id. It returns null for a negative id or a failure, and the caller closes the
	 * cursor.
	 */
	public Cursor queryInfoForAuer(final long downloadId) {
		Cursor cursor = null;
		if (downloadId >= 0) {
			String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
					+ ContentItem.SPID + "," + MyContent.TABLE_NAME + "."
					+ MyContent.DOWNLOAD_URL + " FROM " + ContentItem.TABLE_NAME
					+ "," + MyContent.TABLE_NAME + " WHERE "
					+ ContentItem.TABLE_NAME + "." + ContentItem.ID
					+ "=" + MyContent.TABLE_NAME + "." + MyContent.ITEM_ID
					+ " AND " + MyContent.TABLE_NAME
					+ "." + MyContent.IDINDM + "=" + String.valueOf(downloadId);
			try {
				cursor = mSQLiteDatabase.rawQuery(sql, null);

			} catch (Exception e) {
				cursor = null;
			}
		}
		return cursor;
	}

	/**
	 * Adds 1 to newcount for the user's row matching this category and region, inserting the row
	 * with 1 when none exists. If several rows match, each one is incremented. It opens no
	 * transaction and catches nothing; both callers run it inside their own transaction.
	 */
	private void updateCountInfo(final long userId,
			final String mainCategoryId, final String region) {
		String selection = CountInfo.USER_ID + "=" + userId + " AND "
				+ CountInfo.MAIN_CATE_ID + "=?" + " AND " + CountInfo.REGION
				+ "=?";
		Cursor cursor = mSQLiteDatabase.query(CountInfo.TABLE_NAME, null,
				selection, new String[] { mainCategoryId, region }, null, null,
				null);
		String sql;
		// With no counter row yet, a new one is inserted that starts at 1.
		if (cursor == null || cursor.getCount() <= 0) {
			ContentValues values = new ContentValues(4);
			values.put(CountInfo.MAIN_CATE_ID, mainCategoryId);
			values.put(CountInfo.USER_ID, userId);
			values.put(CountInfo.REGION, region);
			values.put(CountInfo.NEW_COUNT, 1);
			mSQLiteDatabase.insert(CountInfo.TABLE_NAME, null, values);
		} else {
			int idIndex = cursor.getColumnIndex(CountInfo.ID);
			if (cursor.moveToFirst()) {
				do {
					sql = "UPDATE " + CountInfo.TABLE_NAME + " SET "
							+ CountInfo.NEW_COUNT + "="
							+ CountInfo.NEW_COUNT + "+1" + " WHERE "
							+ CountInfo.ID + "=" + cursor.getLong(idIndex);
					mSQLiteDatabase.execSQL(sql);
				} while (cursor.moveToNext());
			}
		}
		closeCursor(cursor);
	}

	/**
	 * Records that the logged-in user owns an item, inside one transaction. It stores or syncs the
	 * contentitem row, upserts history, updates an existing cart row, upserts mycontent, spreads a
	 * changed free flag, and adds 1 to the category counter. It returns the same object. On
	 * success the item's id and status are set; on failure the error is logged and the object
	 * comes back unmodified.
	 */
	public ItemAll addToMyContent(final ItemAll itemAll) {
		if (itemAll == null || !baseInfo.isLogin()) {
			return itemAll;
		}
		String mainId = itemAll.getMaincategoryid();
		String spId = itemAll.getSpid();
		String spContentId = itemAll.getSpcontentid();
		String subId = itemAll.getSubcategoryid();
		if (mainId == null || spId == null || spContentId == null) {
			return itemAll;
		}
		long userId = itemAll.getUserid();
		if (userId < 0) {
			return itemAll;
		}
		String strFree = itemAll.getIsfree();
		boolean free = false;
		if (strFree != null && strFree.trim().equalsIgnoreCase("1")) {
			free = true;
		} 
		boolean paid = false;
		// free or paid
		if (itemAll.getPaid() != null
				&& itemAll.getPaid().trim().equalsIgnoreCase("1")) {
			paid = true;
		}

        // An item that is neither free nor marked paid is not stored at all.
        if (!free && !paid) {
			return itemAll;
		}
        
		ContentValues values = new ContentValues();
		String region = this.baseInfo.getChangedRegion();
		long id = itemAll.getItemid();
		boolean refreshed = false;
		Cursor cursor = null;
		try {
			mSQLiteDatabase.beginTransaction();
			String where;
			// An item without an id gets a new contentitem row with no lookup by its keys, and
			// refreshed stays false.
			if (id < 0) {
				values.put(ContentItem.LOCALE, this.baseInfo.getLocale());
				values.put(ContentItem.REGION, region);
				values.put(ContentItem.MAINCATEGORY_ID, mainId);
				values.put(ContentItem.SPID, spId);
				values.put(ContentItem.SUBCATEGORY_ID, subId);
				values.put(ContentItem.SPCONTENT_ID, spContentId);
				values.put(ContentItem.SPNAME, itemAll.getSpName());
				values.put(ContentItem.CONTENT_NAME, itemAll.getContentname());
				values.put(ContentItem.SUBCATEGORY_NAME,
						itemAll.getSubCategoryName());
				values.put(ContentItem.ISFREE, strFree);
				values.put(ContentItem.COVERPICURI_SMALL,
						itemAll.getCoverpicuri_small());
                        values.put(ContentItem.COVERPICURI_BIG,
                        itemAll.getCoverpicuri_big());
				values.put(ContentItem.TAG2,
						itemAll.getTag2());
				id = mSQLiteDatabase.insert(ContentItem.TABLE_NAME, null,
						values);
			} else {
				where = ContentItem.ID + "=" + String.valueOf(id);
				cursor = mSQLiteDatabase.query(ContentItem.TABLE_NAME, null,
						where, null, null, null, null);
				// With a stored row, tag2 and the free flag are synced as in addShoppingCart. An
				// id with no stored row leaves refreshed false and carries on with that id.
				if (cursor != null && cursor.getCount() != 0) {
					cursor.moveToFirst();
					int tag2 = cursor.getInt(cursor
							.getColumnIndex(ContentItem.TAG2));
					if (tag2 != itemAll.getTag2()) {
						String sql = "UPDATE " + ContentItem.TABLE_NAME + " SET " 
						+ ContentItem.TAG2 + "=" + String.valueOf(itemAll.getTag2()) 
						+ " WHERE " + ContentItem.ID + "=" + String.valueOf(id);
						mSQLiteDatabase.execSQL(sql);
					}
					String storedFree = cursor.getString(cursor
							.getColumnIndex(ContentItem.ISFREE));
					// the free flag changed since the item was stored
					refreshed = free ^ ((storedFree != null) && storedFree.trim().equalsIgnoreCase(
							"1"));
					if (refreshed) {
						values.put(ContentItem.ISFREE, strFree);
						mSQLiteDatabase.update(ContentItem.TABLE_NAME, values, where, null);
					}
				} else {
					refreshed = false;
				}
			}

			// values is cleared so the contentitem columns set above are not written into history.
			values.clear();
			where = History.ITEM_ID + "=" + String.valueOf(id)
					+ " AND " + History.USER_ID + "=" + String.valueOf(userId);
	
			closeCursor(cursor);
			cursor = mSQLiteDatabase.query(History.TABLE_NAME, null, where,
					null, null, null, null);
			// History gets status 1 for a free item and 2 otherwise. The row is inserted when
			// missing and updated when present.
			if (free) {
				values.put(History.CONTENT_STATUS, 1);
			} else {
				values.put(History.CONTENT_STATUS, 2);
			}
			if (cursor == null || cursor.getCount() == 0) {
				values.put(History.ITEM_ID, id);
				values.put(History.USER_ID, userId);
				mSQLiteDatabase.insert(History.TABLE_NAME, null, values);
			} else {
				cursor.moveToFirst();
				long hid = cursor.getLong(cursor
						.getColumnIndex(History.ID));
				mSQLiteDatabase.update(History.TABLE_NAME, values,
						History.ID + "=" + String.valueOf(hid), null);
			}

			where = ShoppingCart.ITEM_ID + "=" + String.valueOf(id)
					+ " AND " + ShoppingCart.USER_ID + "="
					+ String.valueOf(userId);
			closeCursor(cursor);
			cursor = mSQLiteDatabase.query(ShoppingCart.TABLE_NAME,
					null, where, null, null, null, null);
			// An existing cart row is updated to 1 or 2. No cart row is created here.
			values.clear();
			if (free) {
				values.put(ShoppingCart.CONTENT_STATUS, 1);
			} else {
				values.put(ShoppingCart.CONTENT_STATUS, 2);
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				long sid = cursor.getLong(cursor.getColumnIndex(ShoppingCart.ID));
				mSQLiteDatabase.update(ShoppingCart.TABLE_NAME, values,
						ShoppingCart.ID + "=" + String.valueOf(sid), null);
			}

			// ==================MyContent===============================
			where = MyContent.ITEM_ID + "=" + String.valueOf(id)
					+ " AND " + MyContent.USER_ID + "=" + String.valueOf(userId);
			closeCursor(cursor);
			cursor = mSQLiteDatabase.query(MyContent.TABLE_NAME, null,
					where, null, null, null, null);
			// mycontent gets status 1 or 2 and inmaincategory 1, so the owned-content listings
			// include the row.
			values.clear();
			if (free) {
				values.put(MyContent.CONTENT_STATUS, 1);
			} else {
				values.put(MyContent.CONTENT_STATUS, 2);
			}
			values.put(MyContent.IN_MAINCATEGORY, 1);
			// url type used to pick the deal method: 3 download, 2 premium, 1 preview
			int urlType = -1;

			// Download beats premium and premium beats preview; urlType keeps the first one
			// available.
			UriItem uriItem = itemAll.getDownloaduri();
			if (Tools.uriitemAvailable(uriItem)) {
				// The URL is stored Base64-encoded next to its mime type. The listing methods
				// decode it when they read it.
				values.put(MyContent.DOWNLOAD_URL,
						Base64.encode(uriItem.getValue()));
				values.put(MyContent.MIME_TYPE_DOWNLOAD,
						uriItem.getMimetype());
				urlType = UrlType.DOWNLOAD;
			}
			uriItem = itemAll.getPremiumuri();
			if (Tools.uriitemAvailable(uriItem)) {
				values.put(MyContent.PREMIUM_URL, Base64.encode(uriItem.getValue()));
				values.put(MyContent.MIME_TYPE_PREMIUM, uriItem.getMimetype());
				if (urlType == -1) {
					urlType = UrlType.PREMIUM;
				}
			}
			uriItem = itemAll.getPreviewuri();
			if (Tools.uriitemAvailable(uriItem)) {
				values.put(MyContent.PREVIEW_URL,
						Base64.encode(uriItem.getValue()));
				values.put(MyContent.MIME_TYPE_PREVIEW,
						uriItem.getMimetype());
				if (urlType == -1) {
					urlType = UrlType.PREVIEW;
				}
			}
			// A new row starts out not favorite, with both favorite indexes at 0 and the download
			// time set to the current time in milliseconds.
			if (cursor == null || cursor.getCount() == 0) {
				values.put(MyContent.ITEM_ID, id);
				values.put(MyContent.USER_ID, userId);
				values.put(MyContent.IN_MYFAVORITE, 0);
				values.put(MyContent.DOWNLOAD_TIME,
						System.currentTimeMillis());

				values.put(MyContent.FAVORITE_ORIGINAL_COUNT_INDEX, MyContent.FAVORITE_INDEX_DEFAULT_VALUE);
				values.put(MyContent.FAVORITE_NEW_COUNT_INDEX, MyContent.FAVORITE_INDEX_DEFAULT_VALUE);

				// Download status 4 is written when a URL was found and the rule for its type
				// resolves to RuleInfo.DOWNLOAD. Otherwise 1 is written. For example, an item with
				// only a preview URL is checked against the preview rule.
				if (urlType != -1
						&& getDealMethod(urlType, itemAll) == RuleInfo.DOWNLOAD) {
					values.put(MyContent.DOWNLOAD_STATUS, 4);
				} else {
					values.put(MyContent.DOWNLOAD_STATUS, 1);
				}

				// a newly stored content item gets a different initial download id
				values.put(MyContent.IDINDM,
						itemAll.getItemid() < 0 ? -312 : -1);
				mSQLiteDatabase.insert(MyContent.TABLE_NAME, null,
						values);
			} else {
				// An existing row gets the status, inmaincategory and any URLs present. Its
				// favorite flag, indexes, download time, download status and idindm are left as
				// they are.
				cursor.moveToFirst();
				long mid = cursor.getLong(cursor
						.getColumnIndex(MyContent.ID));
				mSQLiteDatabase.update(MyContent.TABLE_NAME, values,
						MyContent.ID + "=" + String.valueOf(mid), null);
			}

			// Both arrays leave out userId, so this user's rows written just above are not
			// overwritten by updateDBForFreeChange.
			if (refreshed) {
				updateDBForFreeChange(free, id, getAllAccountIdArray(userId),
						getMyContentAccountIdArray(id, userId));
			}

			// Unlike the cart counter, this one is kept under the item's real main category id.
			updateCountInfo(userId, mainId, region);

			mSQLiteDatabase.setTransactionSuccessful();
			itemAll.setItemid(id);
			// Status is set on the object only after the transaction is marked successful,
			// matching what was written to history and mycontent.
			if (free) {
				itemAll.setContentstatus(1);
			} else {
				itemAll.setContentstatus(2);
			}

		} catch (IllegalStateException e) {
			BaseInfo.log(e);
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			mSQLiteDatabase.endTransaction();
			closeCursor(cursor);
		}
		return itemAll;
	}

	/**
	 * Fills in the ids with validateContent and then checks for a cart row. It returns false when
	 * logged out, when either id is negative, when no row exists, or on any failure.
	 */
	public boolean isInShoppingCart(ItemAll itemAll) {
		boolean flag = false;
		if (itemAll == null || !this.baseInfo.isLogin()) {
			return false;
		}
		try {
			itemAll = this.validateContent(itemAll);
		} catch (Exception e) {
			BaseInfo.log(e);
			return false;
		}
		long userId = itemAll.getUserid();
		long itemId = itemAll.getItemid();
		if (userId < 0 || itemId < 0) {
			return false;
		}
		Cursor cursor = null;
		try {
			String where = ShoppingCart.ITEM_ID + "=" + String.valueOf(itemId)
					+ " AND " + ShoppingCart.USER_ID + "=" + String.valueOf(userId);
			cursor = mSQLiteDatabase.query(ShoppingCart.TABLE_NAME,
					null, where, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return false;
			}
			flag = true;
		} catch (Exception e) {
			flag = false;
		} finally {
			closeCursor(cursor);
		}
		return flag;
	}

	/**
	 * Has no login check. When nobody is logged in, validateContent puts the guest id on the item
	 * and the check runs against the guest's rows. It requires both inmyfavorite and
	 * inmaincategory to be 1.
	 */
	public boolean isInMyFavorite(ItemAll itemAll) {
		if (itemAll == null) {
			return false;
		}
		boolean flag = false;
		try {
			itemAll = this.validateContent(itemAll);
		} catch (Exception e) {
			BaseInfo.log(e);
			return false;
		}
		long userId = itemAll.getUserid();
		long itemId = itemAll.getItemid();
		if (userId < 0 || itemId < 0) {
			return false;
		}
		Cursor cursor = null;
		try {
			String where = MyContent.ITEM_ID + "=" + String.valueOf(itemId)
					+ " AND " + MyContent.USER_ID + "=" + String.valueOf(userId)
					+ " AND " + MyContent.IN_MYFAVORITE
					+ "=" + String.valueOf(1) + " AND "
					+ MyContent.IN_MAINCATEGORY + "="
					+ String.valueOf(1);
			cursor = mSQLiteDatabase.query(MyContent.TABLE_NAME,
					null, where, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return false;
			}
			flag = true;
		} catch (Exception e) {
			flag = false;
		} finally {
			closeCursor(cursor);
		}
		return flag;
	}

	/**
	 * Fills in userid, itemid and contentstatus on the given object and returns it. When logged
	 * in, the userid is the current user's, and if the keys find a stored item in the current
	 * region its id is copied and the status comes from the user's mycontent row. In every other
	 * case the status is 3 for a free item and 4 otherwise; when logged out the userid is the
	 * guest id.
	 */
	public ItemAll validateContent(final ItemAll itemAll) {
		if (itemAll == null) {
			return null;
		}
		String mainId = itemAll.getMaincategoryid();
		String spId = itemAll.getSpid();
		String spContentId = itemAll.getSpcontentid();
		String free = itemAll.getIsfree();
		boolean freeFlag = false;
		if (free != null && free.trim().equalsIgnoreCase("1")) {
			freeFlag = true;
		}
		boolean isLogin = this.baseInfo.isLogin();
		long userId = this.baseInfo.getUserId();
		if (isLogin) {
			itemAll.setUserid(userId);
			if (mainId != null && spId != null && spContentId != null) {
				String where = ContentItem.REGION + "=?" + " AND "
						+ ContentItem.MAINCATEGORY_ID + "=?" + " AND "
						+ ContentItem.SPID + "=?" + " AND "
						+ ContentItem.SPCONTENT_ID + "=?";
				// There is no try block here, so a query failure reaches the caller. Callers in
				// this class wrap the call in their own exception handling.
				Cursor cursor = mSQLiteDatabase.query(
						ContentItem.TABLE_NAME, null, where,
						new String[] { this.baseInfo.getChangedRegion(),
								mainId, spId, spContentId }, null, null, null);
				if (cursor != null && cursor.getCount() != 0) {
					cursor.moveToFirst();
					long itemId = cursor.getLong(cursor
							.getColumnIndex(ContentItem.ID));
					itemAll.setItemid(itemId);
					where = MyContent.USER_ID + "="
							+ String.valueOf(itemAll.getUserid()) + " AND "
							+ MyContent.ITEM_ID + "="
							+ String.valueOf(itemId);
					closeCursor(cursor);
					cursor = mSQLiteDatabase.query(MyContent.TABLE_NAME,
							null, where, null, null, null, null);
					String str;
					// With no mycontent row the user does not own the item, so the status falls
					// back to 3 when free and 4 otherwise.
					if (cursor == null || cursor.getCount() == 0) {
						if (freeFlag) {
							itemAll.setContentstatus(3);
						} else {
							itemAll.setContentstatus(4);
						}
					} else {
						cursor.moveToFirst();
						int cht = cursor.getInt(cursor
								.getColumnIndex(MyContent.CONTENT_STATUS));
						if (freeFlag) {
							if (cht == 1) {
								itemAll.setContentstatus(1);
							} else {
								itemAll.setContentstatus(3);
							}
						} else {
							// For an item that is not free, a paid flag of "1" keeps a stored 6 or
							// 2 and turns any other stored value into 4. Without that flag the
							// status is 4. For example, stored 2 with paid null gives 4.
							str = itemAll.getPaid();
							if (str != null
									&& str.trim().equalsIgnoreCase("1")) {
								if (cht == 6) {
									itemAll.setContentstatus(6);
								} else if (cht == 2) {
									itemAll.setContentstatus(2);
								} else {
									itemAll.setContentstatus(4);
								}
							} else {
								itemAll.setContentstatus(4);
							}

						}
					}
					closeCursor(cursor);
				} else {
					closeCursor(cursor);
					if (freeFlag) {
						itemAll.setContentstatus(3);
					} else {
						itemAll.setContentstatus(4);
					}
				}
			} else {
				if (freeFlag) {
					itemAll.setContentstatus(3);
				} else {
					itemAll.setContentstatus(4);
				}
			}
		} else {
			// When nobody is logged in, the item gets the guest id and no database lookup is done.
			itemAll.setUserid(this.guestId);
			if (freeFlag) {
				itemAll.setContentstatus(3);
			} else {
				itemAll.setContentstatus(4);
			}
		}

		return itemAll;
	}

	/**
	 * Returns the names of main categories in which the user owns items in the current region. A
	 * category is kept only when RespVibeAuthDB lists its id and gives a non-blank name. It
	 * returns null when logged out, when nothing is found, or on failure.
	 */
	public List<String> getMainCategoryNameList() {
		if (!baseInfo.isLogin()) {
			return null;
		}
		List<String> categoryIdList = RespVibeAuthDB.getMainCategoryIdList();
		if (categoryIdList == null || categoryIdList.size() == 0) {
			return null;
		}
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + " FROM "
				+ ContentItem.TABLE_NAME + "," + MyContent.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MAINCATEGORY + "=" + String.valueOf(1)
				+ " AND " + MyContent.TABLE_NAME + "." + MyContent.USER_ID
				+ "=" + String.valueOf(this.baseInfo.getUserId())
				+ " AND " + ContentItem.TABLE_NAME + "." + ContentItem.REGION
				+ "='" + this.baseInfo.getChangedRegion() + "'";
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			if (cursor == null) {
				return null;
			}
			int count = cursor.getCount();
			if (count == 0) {
				return null;
			}
			int categoryIdIndex = cursor
					.getColumnIndex(ContentItem.MAINCATEGORY_ID);
			ArrayList<String> nameList = new ArrayList<String>(count);
			cursor.moveToFirst();
			String categoryId = null;
			String categoryName = null;
			do {
				categoryId = cursor.getString(categoryIdIndex);
				if (categoryId != null) {
					categoryId = categoryId.trim();
					if (categoryId.length() > 0) {
						if (categoryIdList.contains(categoryId)) {
							categoryName = RespVibeAuthDB
									.getMainCategoryName(categoryId);
							if (categoryName != null) {
								categoryName = categoryName.trim();
								if (categoryName.length() > 0) {
									nameList.add(categoryName);
								}
							}
						}
					}
				}
			} while (cursor.moveToNext());
			nameList.trimToSize();
			if (nameList.size() == 0) {
				return null;
			}
			return nameList;
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Returns the trimmed, non-blank main category ids in which the user owns items in the current
	 * region. The RespVibeAuthDB list is used only to return null early when it is empty; the ids
	 * themselves are not filtered against it.
	 */
	private List<String> getMainCategoryIdList() {
		if (!baseInfo.isLogin()) {
			return null;
		}
		List<String> categoryIdList = RespVibeAuthDB.getMainCategoryIdList();
		if (categoryIdList == null || categoryIdList.size() == 0) {
			return null;
		}
		String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
				+ ContentItem.MAINCATEGORY_ID + " FROM "
				+ ContentItem.TABLE_NAME + "," + MyContent.TABLE_NAME
				+ " WHERE " + ContentItem.TABLE_NAME + "."
				+ ContentItem.ID + "=" + MyContent.TABLE_NAME + "."
				+ MyContent.ITEM_ID + " AND " + MyContent.TABLE_NAME + "."
				+ MyContent.IN_MAINCATEGORY + "=" + String.valueOf(1)
				+ " AND " + MyContent.TABLE_NAME + "." + MyContent.USER_ID
				+ "=" + String.valueOf(baseInfo.getUserId()) + " AND "
				+ ContentItem.TABLE_NAME + "." + ContentItem.REGION + "='"
				+ baseInfo.getChangedRegion() + "'";
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			if (cursor == null) {
				return null;
			}
			int count = cursor.getCount();
			if (count == 0) {
				return null;
			}
			int categoryIdIndex = cursor
					.getColumnIndex(ContentItem.MAINCATEGORY_ID);
			ArrayList<String> idList = new ArrayList<String>(count);
			cursor.moveToFirst();
			String categoryId = null;
			do {
				categoryId = cursor.getString(categoryIdIndex);
				if (categoryId != null) {
					categoryId = categoryId.trim();
					if (categoryId.length() > 0) {
						idList.add(categoryId);
					}
				}
			} while (cursor.moveToNext());
			idList.trimToSize();
			if (idList.size() == 0) {
				return null;
			}
			return idList;
		} catch (Exception e) {
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Returns the download id stored for the trimmed preview URL under the guest id. It returns 0
	 * when trimStr yields null, when there is no row, or when the query fails.
	 */
	public long getPreviewFileInfo(final String previewUrl) {
		String url = PubMethod.trimStr(previewUrl);
		if (url == null) {
			return 0;
		}
		Cursor cursor = null;
		try {
			String whereClause = Preview.USER_ID + "="
					+ String.valueOf(guestId) + " AND " + Preview.URL + "=?";
			cursor = mSQLiteDatabase.query(Preview.TABLE_NAME, null, whereClause,
					new String[] { url }, null, null, null);
			if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				return 0;
			}
			int index = cursor.getColumnIndex(Preview.DOWNLOAD_ID);
			return cursor.getLong(index);
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			closeCursor(cursor);
		}
		return 0;
	}

	/**
	 * Stores a download id against a preview URL under the guest id, updating the first matching
	 * row or inserting a new one inside a transaction. It does nothing for a null URL or a
	 * download id that is 0 or less.
	 */
	public void insertOrUpdatePreviewRecord(final String previewUrl,
			final long downloadId) {
		String url = PubMethod.trimStr(previewUrl);
		if (url == null || downloadId <= 0) {
			return;
		}
		Cursor cursor = null;
		mSQLiteDatabase.beginTransaction();
		try {
			String whereClause = Preview.USER_ID + "="
					+ String.valueOf(guestId) + " AND " + Preview.URL + "=?";
			cursor = mSQLiteDatabase.query(Preview.TABLE_NAME, null, whereClause,
					new String[] { url }, null, null, null);
			ContentValues values = new ContentValues();
			values.put(Preview.DOWNLOAD_ID, downloadId);
			// With no row for this URL, a new one is inserted. Only this branch sets the URL and
			// the owner, since an update keeps both.
			if (cursor == null || cursor.getCount() <= 0) {
				values.put(Preview.URL, url);
				values.put(Preview.USER_ID, guestId);
				mSQLiteDatabase.insert(Preview.TABLE_NAME, null,
						values);
			} else {
				cursor.moveToFirst();
				int index = cursor.getColumnIndex(Preview.ID);
				long id = cursor.getLong(index);
				cursor.close();
				mSQLiteDatabase.update(Preview.TABLE_NAME, values, Preview.ID
						+ "=" + String.valueOf(id), null);
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			BaseInfo.log(e);
		} catch (IllegalStateException e) {
			BaseInfo.log(e);
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			mSQLiteDatabase.endTransaction();
			closeCursor(cursor);
		}
	}

	/**
	 * Builds a rule holding only the built-in value for the URL type and the URL. Its other fields
	 * stay unset.
	 */
	private static RuleInfoFromDB getDefaultRuleDBInfo(final int type,
			final String url) {
		RuleInfoFromDB ruleInfo = new RuleInfoFromDB();
		ruleInfo.setRuleValue(RuleValues.getDefaultRuleForDB(type));
		ruleInfo.setUrl(url);
		return ruleInfo;
	}

	/**
	 * Works out how a URL type should be handled from the stored rule value. When no rule can be
	 * found (null item, unknown type, missing URL or a failed query) it uses the default rule
	 * value for that type.
	 */
	public int getDealMethod(final int type, final ItemAll itemAll) {
		RuleInfoFromDB ruleInfo = getRuleDBInfo(type, itemAll);
		if (ruleInfo == null) {
			return RuleInfo.getDefaultDealMethod(type,
					RuleValues.getDefaultRuleForDB(type));
		} else {
			return RuleInfo.getDefaultDealMethod(type, ruleInfo.getRuleValue());
		}
	}

	/**
	 * Reads the first row only. It moves to that row itself and leaves closing the cursor to the
	 * caller.
	 */
	private RuleInfoFromDB getInfo(final Cursor cursor, final String url) {
		RuleInfoFromDB ruleInfo = new RuleInfoFromDB();
		cursor.moveToFirst();
		ruleInfo.setRuleValue(cursor.getInt(cursor
				.getColumnIndex(Rules.VALUE)));
		ruleInfo.setSuffix(cursor.getString(cursor
				.getColumnIndex(Rules.SUFFIX)));
		ruleInfo.setUrl(url);
		ruleInfo.setPkgName(cursor.getString(cursor
				.getColumnIndex(Rules.PKG_NAME)));
		ruleInfo.setAction(cursor.getString(cursor
				.getColumnIndex(Rules.ACTION)));
		ruleInfo.setApkDownloadURL(cursor.getString(cursor
				.getColumnIndex(Rules.APK_DOWNLOAD_URL)));
		ruleInfo.setExtraKeyForIntent(cursor.getString(cursor
				.getColumnIndex(Rules.EXTRA_KEY_FOR_INTENT)));
		ruleInfo.setKeyFromURL(cursor.getString(cursor
				.getColumnIndex(Rules.KEY_FROM_URL)));
		return ruleInfo;
	}

	// type: 1 preview url, 2 premium url, 3 download url; the most specific rule wins
	protected RuleInfoFromDB getRuleDBInfo(final int type, final ItemAll itemAll) {
		// A null item, an unknown type or a missing URL gives null, and getDealMethod then falls
		// back to the built-in rule.
		Cursor cursor = null;
		if (itemAll == null) {
			return null;
		}
		UriItem uriItem = null;
		switch (type) {
		case UrlType.PREVIEW:
			uriItem = itemAll.getPreviewuri();
			break;
		case UrlType.PREMIUM:
			uriItem = itemAll.getPremiumuri();
			break;
		case UrlType.DOWNLOAD:
			uriItem = itemAll.getDownloaduri();
			break;
		default:
			return null;
		}
		if (uriItem == null) {
			return null;
		}
		String url = uriItem.getValue();
		if (url == null) {
			return null;
		}
		String mimeType;
		String maincategoryId = itemAll.getMaincategoryid();
		String spid = itemAll.getSpid();
		try {
			String where;
			// Without a main category only the generic rule, with all three qualifiers NULL, is
			// tried, and then the built-in default.
			if (maincategoryId == null) {
				where = Rules.URL_TYPE + "=" + String.valueOf(type) + " AND "
						+ Rules.MAINCATEGORY_ID + " IS NULL AND " + Rules.SP_ID
						+ " IS NULL AND " + Rules.MIME_TYPE + " IS NULL";
				cursor = mSQLiteDatabase.query(Rules.TABLE_NAME, null, where,
						null, null, null, null);
				if (cursor == null || cursor.getCount() <= 0) {
					return getDefaultRuleDBInfo(type, url);
				}
				return getInfo(cursor, url);
			}
			// With a main category but no SP, only that category's own rule is tried, then the
			// built-in default. The generic rule is not consulted in this case.
			if (spid == null) {
				maincategoryId = maincategoryId.toLowerCase();
				where = Rules.URL_TYPE + "=" + String.valueOf(type) + " AND "
						+ Rules.MAINCATEGORY_ID + "=?" + " AND " + Rules.SP_ID
						+ " IS NULL AND " + Rules.MIME_TYPE + " IS NULL";
				cursor = mSQLiteDatabase.query(Rules.TABLE_NAME, null, where,
						new String[] { maincategoryId }, null, null, null);
				if (cursor == null || cursor.getCount() <= 0) {
					return getDefaultRuleDBInfo(type, url);
				}
				return getInfo(cursor, url);
			}
			// With both ids the search runs from most to least specific: category, SP and mime
			// type when a mime type exists, then category and SP, then category alone, then the
			// generic rule, and finally the built-in default. Ids are lower-cased first, so stored
			// rule values must be lower case to match.
			maincategoryId = maincategoryId.toLowerCase();
			spid = spid.toLowerCase();
			mimeType = PubMethod.trimToLowerStr(uriItem.getMimetype());
			if (mimeType != null) {
				where = Rules.URL_TYPE + "=" + String.valueOf(type) + " AND "
						+ Rules.MAINCATEGORY_ID + "=?" + " AND " + Rules.SP_ID
						+ "=?" + " AND " + Rules.MIME_TYPE + "=?";
				cursor = mSQLiteDatabase.query(Rules.TABLE_NAME, null, where,
						new String[] { maincategoryId, spid, mimeType }, null,
						null, null);
				if (cursor != null && cursor.getCount() > 0) {
					return getInfo(cursor, url);
				}
				closeCursor(cursor);
			}
			where = Rules.URL_TYPE + "=" + String.valueOf(type) + " AND "
					+ Rules.MAINCATEGORY_ID + "=?" + " AND " + Rules.SP_ID
					+ "=?" + " AND " + Rules.MIME_TYPE + " IS NULL";
			cursor = mSQLiteDatabase.query(Rules.TABLE_NAME, null, where,
					new String[] { maincategoryId, spid }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return getInfo(cursor, url);
			}
			closeCursor(cursor);
			where = Rules.URL_TYPE + "=" + String.valueOf(type) + " AND "
					+ Rules.MAINCATEGORY_ID + "=?" + " AND " + Rules.SP_ID
					+ " IS NULL AND " + Rules.MIME_TYPE + " IS NULL";
			cursor = mSQLiteDatabase.query(Rules.TABLE_NAME, null, where,
					new String[] { maincategoryId }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				return getInfo(cursor, url);
			}
			closeCursor(cursor);
			where = Rules.URL_TYPE + "=" + String.valueOf(type) + " AND "
					+ Rules.MAINCATEGORY_ID + " IS NULL AND " + Rules.SP_ID
					+ " IS NULL AND " + Rules.MIME_TYPE + " IS NULL";
			cursor = mSQLiteDatabase.query(Rules.TABLE_NAME, null, where,
					null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0) {
				return getDefaultRuleDBInfo(type, url);
			}
			return getInfo(cursor, url);
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Runs any query on the shared handle and returns null instead of throwing. The caller closes
	 * the cursor.
	 */
	public Cursor query(final boolean distinct, final String table,
			final String[] columns, final String selection,
			final String[] selectionArgs, final String groupBy,
			final String having, final String orderBy, final String limit) {
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(distinct, table, columns, selection,
					selectionArgs, groupBy, having, orderBy, limit);
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Replaces a table's contents: it runs sqlDelete and then inserts every row of dataList in one
	 * transaction, returning true only when that transaction is marked successful.
	 * SQLiteDatabase.insert returns -1 instead of throwing on a failed row, so such a row is
	 * skipped while the others are still committed.
	 */
	public boolean storeNewInfo(final String sqlDelete, final String tableName,
			final List<ContentValues> dataList) {
		if (mSQLiteDatabase == null) {
			return false;
		}
		int count;
		// A null list still runs the delete, which leaves the table empty.
		if (dataList == null) {
			count = 0;
		} else {
			count = dataList.size();
		}
		mSQLiteDatabase.beginTransaction();
		try {
			mSQLiteDatabase.execSQL(sqlDelete);
			for (int i = 0; i < count; ++i) {
				mSQLiteDatabase.insert(tableName, null, dataList.get(i));
			}
			mSQLiteDatabase.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			BaseInfo.log(e);
		} catch (IllegalStateException e) {
			BaseInfo.log(e);
			return false;
		} catch (Exception e) {
			BaseInfo.log(e);
			return false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return false;
	}

	/**
	 * Runs sqlDelete and inserts one row in a single transaction. Any exception, including one
	 * caused by a null sqlDelete, gives false. A failed insert that only returns -1 still gives
	 * true.
	 */
	public boolean storeARecord(final String sqlDelete,
			final String tableName, final ContentValues values) {
		if (mSQLiteDatabase == null || tableName == null || values == null) {
			return false;
		}

		mSQLiteDatabase.beginTransaction();
		try {
			mSQLiteDatabase.execSQL(sqlDelete);
			mSQLiteDatabase.insert(tableName, null, values);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			BaseInfo.log(e);
			return false;
		} catch (IllegalStateException e) {
			BaseInfo.log(e);
			return false;
		} catch (Exception e) {
			BaseInfo.log(e);
			return false;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * Removes every backup row in its own transaction. Errors are only logged.
	 */
	public void clearBackUp() {
			mSQLiteDatabase.beginTransaction();
			try {
				mSQLiteDatabase.execSQL(BackUpTable.DELETE_ALL_RECORDS);
				mSQLiteDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				BaseInfo.log(e);
			} catch (IllegalStateException e) {
				BaseInfo.log(e);
			} catch (Exception e) {
				BaseInfo.log(e);
			} finally {
				mSQLiteDatabase.endTransaction();
			}
	}

	/**
	 * categoryId is a string resource id used as a key. For favorites it returns the counts of all
	 * and of new favorites, for the shopping list the cart count and the cart counter, and zeros
	 * for anything else. The new count is capped at the total, so a total of -1 when logged out
	 * also pulls the new count down to -1.
	 */
	public CategoryCountInfo getCategoryCountInfo(final int categoryId) {
		CategoryCountInfo countInfo = new CategoryCountInfo();
		long newCount = 0;
		long totalCount = 0;
		try {
			switch (categoryId) {
			case R.string.favorite:
				totalCount = getMyFavoriteCount(true);
				newCount = getMyFavoriteCount(false);
				break;
			case R.string.shoplist:
				totalCount = getShoppingCartCount();
				// The cart counter is read under the text "shoppingcart", the same key
				// addShoppingCart increments.
				newCount = getMainCategoryNewCount(ShoppingCart.TABLE_NAME,
						baseInfo.getChangedRegion(), baseInfo.getUserId());
				break;
			default:
				break;
			}
			// For example, a total of 3 and a stored counter of 5 report 3 new items.
			if (newCount > totalCount) {
				newCount = totalCount;
			}
			countInfo.setNewCount(newCount);
			countInfo.setTotalCount(totalCount);
		} catch (Exception e) {
			BaseInfo.log(e);
		}
		return countInfo;
	}

	/**
	 * Clears the "new" marker for the favorites or shopping-list key and returns false for any
	 * other id.
	 */
	public boolean resetCategoryCountInfo(final int categoryId) {
		boolean flag = false;
		switch (categoryId) {
		case R.string.favorite:
			flag = resetMyFavoriteNewCount();
			break;
		case R.string.shoplist:
			flag = resetMainCategoryCountInfo(ShoppingCart.TABLE_NAME);
			break;
		default:
			break;
		}
		return flag;
	}

	/**
	 * Sets both favorite indexes to 0 on the user's rows whose item belongs to the current region,
	 * so none of them count as new. It returns true without writing when nobody is logged in.
	 */
	private boolean resetMyFavoriteNewCount() {
		if (!baseInfo.isLogin()) {
			return true;
		}
		boolean flag = false;
		try {
			String sql = "UPDATE " + MyContent.TABLE_NAME + " SET "
					+ MyContent.FAVORITE_ORIGINAL_COUNT_INDEX + "=0,"
					+ MyContent.FAVORITE_NEW_COUNT_INDEX + "=0" + " WHERE "
					+ MyContent.USER_ID + "=" + baseInfo.getUserId() + " AND "
					+ MyContent.ITEM_ID + " IN (SELECT DISTINCT "
					+ ContentItem.ID + " FROM " + ContentItem.TABLE_NAME
					+ " WHERE " + ContentItem.REGION + "='"
					+ baseInfo.getChangedRegion() + "')";
			flag = execSQL(sql);
		} catch (Exception e) {
			BaseInfo.log(e);
			flag = false;
		}
		return flag;
	}

	/**
	 * Counts the user's owned rows for one main category in the region, bound as arguments, and
	 * applies the vibeauth pair filter. It returns 0 when logged out or on failure.
	 */
	private int getMainCategoryTotalCount(final String mainCategoryId,
			final String region, final long userId) {
		int count = 0;
		if (!baseInfo.isLogin()) {
			return count;
		}
		Cursor cursor = null;
		try {
			String sql = "SELECT DISTINCT " + ContentItem.TABLE_NAME + "."
					+ ContentItem.TAG2 + "," + ContentItem.TABLE_NAME + "."
					+ ContentItem.MAINCATEGORY_ID + ","
					+ ContentItem.TABLE_NAME + "." + ContentItem.SPID + ","
					+ ContentItem.TABLE_NAME + "." + ContentItem.SUBCATEGORY_ID
					+ "," + ContentItem.TABLE_NAME + "."
					+ ContentItem.SPCONTENT_ID + "," + ContentItem.TABLE_NAME
					+ "." + ContentItem.CONTENT_NAME + ","
					+ ContentItem.TABLE_NAME + "." + ContentItem.SPNAME + ","
					+ ContentItem.TABLE_NAME + "."
					+ ContentItem.SUBCATEGORY_NAME + "," + ContentItem.TABLE_NAME
					+ "." + ContentItem.ISFREE + ","
					+ ContentItem.TABLE_NAME + "."
					+ ContentItem.COVERPICURI_SMALL + ","
					+ MyContent.TABLE_NAME + "." + MyContent.ITEM_ID + ","
					+ MyContent.TABLE_NAME + "." + MyContent.USER_ID + ","
					+ MyContent.TABLE_NAME + "." + MyContent.CONTENT_STATUS
					+ "," + MyContent.TABLE_NAME + "."
					+ MyContent.DOWNLOAD_TIME + "," + MyContent.TABLE_NAME
					+ "." + MyContent.IN_MYFAVORITE + "," + MyContent.TABLE_NAME
					+ "." + MyContent.PREVIEW_URL + ","
					+ MyContent.TABLE_NAME + "." + MyContent.PREMIUM_URL + ","
					+ MyContent.TABLE_NAME + "." + MyContent.DOWNLOAD_URL
					+ " FROM " + ContentItem.TABLE_NAME + ","
					+ MyContent.TABLE_NAME + " WHERE " + ContentItem.TABLE_NAME
					+ "." + ContentItem.ID + "=" + MyContent.TABLE_NAME + "."
					+ MyContent.ITEM_ID + " AND " + MyContent.TABLE_NAME + "."
					+ MyContent.IN_MAINCATEGORY + "=" + String.valueOf(1)
					+ " AND " + MyContent.TABLE_NAME + "." + MyContent.USER_ID
					+ "=" + String.valueOf(userId) + " AND "
					+ ContentItem.TABLE_NAME + "." + ContentItem.REGION
					+ "=?" + " AND " + ContentItem.TABLE_NAME + "."
					+ ContentItem.MAINCATEGORY_ID + "=?";
			String idsW = getMainIdsAndspIdsForSearch();
			if (idsW != null) {
				sql += " AND (" + idsW + ")";
			}
			cursor = mSQLiteDatabase.rawQuery(sql, new String[] { region,
					mainCategoryId });
			if (cursor == null) {
				return count;
			}
			count = cursor.getCount();
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			closeCursor(cursor);
		}

		return count;
	}

	/**
	 * Reads newcount from the first counter row for this user, category and region. It returns 0
	 * when logged out, when there is no row, or on failure.
	 */
	private long getMainCategoryNewCount(final String mainCategoryId,
			final String region, final long userId) {
		long count = 0;

		if (!baseInfo.isLogin()) {
			return count;
		}
		Cursor cursor = null;
		try {
			String sql = CountInfo.USER_ID + "=" + userId + " AND "
					+ CountInfo.MAIN_CATE_ID + "=?" + " AND "
					+ CountInfo.REGION + "=?";

			cursor = mSQLiteDatabase.query(true, CountInfo.TABLE_NAME,
					null, sql, new String[] { mainCategoryId, region }, null,
					null, null, null);
			if (cursor == null || cursor.getCount() <= 0) {
				return 0;
			}
			if (cursor.moveToFirst()) {
				count = cursor.getLong(cursor
						.getColumnIndex(CountInfo.NEW_COUNT));
			}
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			closeCursor(cursor);
		}

		return count;
	}

	/**
	 * Builds one entry per distinct id and name pair in vibeauth, in ascending vibeauthid order.
	 * Counts are filled in only when the app is initialized and a user is logged in, and are zeros
	 * otherwise. It returns null when vibeauth is empty or the query fails.
	 */
	public List<MainCategoryCountInfo> getMainCategoryCountInfo() {
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(true, VibeAuth.TABLE_NAME,
					new String[] { VibeAuth.MAIN_CATE_ID,
							VibeAuth.MAIN_CATE_NAME }, null, null, null, null,
					VibeAuth.ID + " ASC", null);
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
			}
			if (count > 0 && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(VibeAuth.MAIN_CATE_ID);
				int nameIndex = cursor
						.getColumnIndex(VibeAuth.MAIN_CATE_NAME);
				ArrayList<MainCategoryCountInfo> categoryCountInfoList = new ArrayList<MainCategoryCountInfo>(
						count);
				String region = baseInfo.getChangedRegion();
				long userId = baseInfo.getUserId();
				long newCount;
				long total;
				boolean flag = baseInfo.isInitialOk() && baseInfo.isLogin();
				// The login check is done once before the loop, so every entry uses the same
				// decision.
				boolean needCount = flag;
				do {
					MainCategoryCountInfo countInfo = new MainCategoryCountInfo();
					countInfo.setMainCategoryId(cursor.getString(idIndex));
					countInfo.setMainCategoryName(cursor.getString(nameIndex));
					if (needCount) {
						newCount = getMainCategoryNewCount(
								countInfo.getMainCategoryId(), region, userId);
						total = getMainCategoryTotalCount(
								countInfo.getMainCategoryId(), region, userId);
						if (total < newCount) {
							newCount = total;
						}
					} else {
						newCount = 0;
						total = 0;
					}
					countInfo.setNewCount(newCount);
					countInfo.setTotalCount(total);
					categoryCountInfoList.add(countInfo);
				} while (cursor.moveToNext());
				categoryCountInfoList.trimToSize();
				return categoryCountInfoList;
			}

		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Sets the counter to 0 for the user, this category id and the current region. It returns true
	 * without writing when the id is null or nobody is logged in.
	 */
	public boolean resetMainCategoryCountInfo(final String mainCategoryid) {
		if (mainCategoryid == null || !baseInfo.isLogin()) {
			return true;
		}
		boolean flag = false;
		ContentValues values = new ContentValues(1);
		values.put(CountInfo.NEW_COUNT, 0);
		String where = CountInfo.USER_ID + "=" + baseInfo.getUserId() + " AND "
				+ CountInfo.MAIN_CATE_ID + "=?" + " AND " + CountInfo.REGION
				+ "=?";
		try {
			flag = updateOneItem(CountInfo.TABLE_NAME, values,
					where, new String[] { mainCategoryid,
							baseInfo.getChangedRegion() });
		} catch (Exception e) {
			BaseInfo.log(e);
		}
		return flag;
	}

	/**
	 * Creates the helper used by the provider callbacks and, with the provider's context, the
	 * shared instance, so the instance exists whenever the platform has created the provider.
	 */
	@Override
	public boolean onCreate() {
		mDatabaseHelperForProvider = new DatabaseHelper(getContext());
		DataBaseAdapter.getInstance(getContext());
		return true;
	}

	/**
	 * The matched URI fixes the table and, for the id forms, an extra row filter.
	 * SQLiteQueryBuilder combines that filter with the caller's selection using AND. The
	 * projection is checked against sZipProjectionMap.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        case Zip.ZIP_TABLE:
            qb.setTables(Zip.ZipTable.TABLE_NAME);
            qb.setProjectionMap(sZipProjectionMap);
            break;

        case Zip.ZIP_TABLE_ID:
            qb.setTables(Zip.ZipTable.TABLE_NAME);
            qb.setProjectionMap(sZipProjectionMap);
            qb.appendWhere("_id="
                    + uri.getPathSegments().get(1));
            break;

        case Zip.ZIP_TABLE_DOWNLOAD_ID:
            qb.setTables(Zip.ZipTable.TABLE_NAME);
            qb.setProjectionMap(sZipProjectionMap);
            qb.appendWhere("downloadid="
                    + uri.getPathSegments().get(2));
            break;

        default:
            throw new IllegalArgumentException("Unknown URII " + uri);
        }

        String q;
        // An empty or null sort order falls back to the table's default order.
        if (TextUtils.isEmpty(sortOrder)) {
            q = Zip.ZipTable.DEFAULT_SORT_ORDER;
        } else {
            q = sortOrder;
        }

        SQLiteDatabase db = mDatabaseHelperForProvider.getReadableDatabase();
        Cursor c = qb.query(
                db,
                projection,
                selection, selectionArgs,
                null, null, q);
        // Registering the URI lets this cursor be notified when insert, update or delete report a
        // change for it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public String getType(Uri uri) {
		String s;
        switch (sUriMatcher.match(uri)) {
        case Zip.ZIP_TABLE:
            s = Zip.ZipTable.CONTENT_TYPE;
            break;

        case Zip.ZIP_TABLE_ID:
            s = Zip.ZipTable.CONTENT_ITEM_TYPE_ID;
            break;

        case Zip.ZIP_TABLE_DOWNLOAD_ID:
            s = Zip.ZipTable.CONTENT_ITEM_TYPE_DOWNLOAD_ID;
            break;

        default:
            throw new IllegalArgumentException("Unknown URII " + uri);
        }
        return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != Zip.ZIP_TABLE) {
            throw new IllegalArgumentException("Unknown URII " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // The caller's values are copied, so adding the default status does not change the
            // caller's object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Both originalfilename and downloadid are required; status defaults to STATUS_UNKNOWN.
        if (!(values.containsKey("originalfilename")
                && values.containsKey("downloadid"))) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        if (!values.containsKey("status")) {
            // A missing status gets Zip.ZipStatus.STATUS_UNKNOWN.
            values.put("status", Zip.ZipStatus.STATUS_UNKNOWN);
        }

        SQLiteDatabase db = mDatabaseHelperForProvider.getWritableDatabase();
        long rowId = db.insert(Zip.ZipTable.TABLE_NAME,
                null, values);

        // A positive row id yields the table URI with that id appended, and observers of that URI
        // are notified. Otherwise an SQLException is thrown.
        if (rowId > 0) {
            Uri zipUri = ContentUris.withAppendedId(Zip.ZipTable.CONTENT_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(zipUri, null);
            return zipUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mDatabaseHelperForProvider.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case Zip.ZIP_TABLE:
            count = db.delete(Zip.ZipTable.TABLE_NAME,
                    where, whereArgs);
            break;

        case Zip.ZIP_TABLE_ID:
            String zipId = uri.getPathSegments().
                get(1);
            count = db.delete(Zip.ZipTable.TABLE_NAME,
                    "_id=" + zipId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case Zip.ZIP_TABLE_DOWNLOAD_ID:
            String downloadId = uri.getPathSegments().
                get(2);
            count = db.delete(Zip.ZipTable.TABLE_NAME,
                    "downloadid=" + downloadId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URII " + uri);
        }

        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mDatabaseHelperForProvider.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case Zip.ZIP_TABLE:
            count = db.update(Zip.ZipTable.TABLE_NAME,
                    values, where, whereArgs);
            break;

        case Zip.ZIP_TABLE_ID:
            String zipId = uri.getPathSegments().
                get(1);
            count = db.update(Zip.ZipTable.TABLE_NAME,
                    values, "_id=" + zipId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        case Zip.ZIP_TABLE_DOWNLOAD_ID:
            String downloadId = uri.getPathSegments().
                get(2);
            count = db.update(Zip.ZipTable.TABLE_NAME,
                    values, "downloadid=" + downloadId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URII " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

}
