/*
 * Reads the local "vibeauth" table through the DataBaseAdapter singleton. It maps between main
 * category, SP and subcategory ids and names, and looks up per-SP logo, API version, content type
 * and request URLs. Every public method is static and follows one pattern: reject null keys, run a
 * parameterised query ordered by vibeauthid ascending, then take the first row or collect all
 * rows, and close the cursor in finally. Exceptions never escape; they are caught and usually end
 * in null, or false for the two existence checks. The private getContentTypeWhere pair builds the
 * content-type filter shared by the subcategory lookups.
 */
package com.cn.teltario.vibe.net.resp;

import android.database.Cursor;

import com.cn.teltario.vibe.db.DataBaseAdapter;
import com.cn.teltario.vibe.net.BaseInfo;
import com.cn.teltario.vibe.net.pubenum.ContentType;
import com.cn.teltario.vibe.net.pubenum.RequestUrlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless holder of static queries; nothing here is cached between calls, so each call reads the
 * table as it is at that moment.
 */
public final class RespVibeAuthDB {
	/**
	 * Passed to every query, so single-value getters read the matching row with the lowest
	 * vibeauthid, and list getters return values in vibeauthid order.
	 */
	private final static String ORDER_BY = "vibeauthid ASC";

	
	/**
	 * 根据{@link MainCategoryName}查找其{@link MainCategoryId}
	 * 
	 * @param mainCategoryName
	 *            {@link MainCategoryName}
	 * @return 如果查找到，返回{@link MainCategoryId}；否则返回null。
	 */
	public static String getMainCategoryId(String mainCategoryName) {
		// A null key returns before touching the database, so callers get null without a query or
		// a log entry.
		if (mainCategoryName == null)
			return null;

		// Declared outside the try so the finally block can close whatever the query produced, or
		// receive null if it produced nothing.
		Cursor c = null;

		try {
			// The name is bound through a ? placeholder rather than concatenated, so any text is
			// compared literally.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "maincategoryid" },
					"maincategoryname=?", new String[] { mainCategoryName }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			// An empty result and a failed moveToFirst both map to null; the finally block still
			// closes the cursor on these early returns.
			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			// Android's getColumnIndex gives -1 for an absent column; the getString failure that
			// follows lands in the catch, which logs and falls through to null.
			return c.getString(c.getColumnIndex("maincategoryid"));
		} catch (Exception e) {
			// Logged and swallowed; the method then returns the null below.
			BaseInfo.log(e);
		} finally {
			// Runs on every exit path, including when query threw and c is still null.
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryId}查找其{@link MainCategoryName}
	 * 
	 * @param mainCategoryId
	 *            {@link MainCategoryId}
	 * @return 如果查找到，返回{@link MainCategoryName}；否则返回null。
	 */
	public static String getMainCategoryName(String mainCategoryId) {
		if (mainCategoryId == null)
			return null;

		Cursor c = null;

		try {
			// Reverse of getMainCategoryId, with the column and filter swapped. If one id appears
			// on several rows, only the name from the lowest vibeauthid row is returned.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "maincategoryname" },
					"maincategoryid=?", new String[] { mainCategoryId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			return c.getString(c.getColumnIndex("maincategoryname"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryId}、{@link SPId}、{@link SubCategoryId}查找其{@link ContentType}
	 * 
	 * @param mainCategoryId
	 * @param spId
	 * @param subCategoryId
	 * @return 如果查找到，返回{@link ContentType}；否则返回null。
	 */
	public static String getContentType(String mainCategoryId, String spId, String subCategoryId) {

		// All three keys are required; any null returns null without a query, unlike getNameList,
		// which accepts partial keys.
		if (mainCategoryId == null || spId == null || subCategoryId == null)
			return null;

		Cursor c = null;

		try {

			String where = "maincategoryid=? AND spid=? AND subcategoryid=?";

			// The bound values follow the placeholder order in where; reordering one side without
			// the other silently changes what matches.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "contenttype" }, where,
					new String[] { mainCategoryId, spId, subCategoryId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			// Returns the stored value as is; a NULL contenttype comes back as null, which callers
			// cannot tell apart from "not found".
			return c.getString(c.getColumnIndex("contenttype"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryName}、{@link SPName}、{@link SubCategoryName}、{@link ContentType}查找其
	 * {@link MainCategoryId} {@link SPId} {@link SubCategoryId}
	 * 
	 * @param mainCategoryName
	 *            {@link MainCategoryName}
	 * @param spName
	 *            {@link SPName}
	 * @param subCategoryName
	 *            {@link SubCategoryName}
	 * @param isFeaturedCategory
	 *            {@link ContentType}
	 * @return 如果查找到，返回{@link MainCategoryId} {@link SPId} {@link SubCategoryId}组成的String数组；否则返回null。
	 */
	public static String[] getIdArray(String mainCategoryName, String spName, String subCategoryName, boolean isFeaturedCategory) {

		// Only the three names are checked; isFeaturedCategory is a primitive, so one of the two
		// content-type clauses is always appended.
		if (mainCategoryName == null || spName == null || subCategoryName == null)
			return null;

		Cursor c = null;

		try {

			// The content-type clause uses literals, so only three ? placeholders remain and the
			// argument array has exactly three entries. Example: isFeaturedCategory true appends
			// the clause matching ContentType.FREE, 'featured' or NULL.
			String where = "maincategoryname=? AND spname=? AND subcategoryname=? AND " + getContentTypeWhere(isFeaturedCategory);
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "maincategoryid", "spid",
					"subcategoryid" }, where, new String[] { mainCategoryName, spName, subCategoryName }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			// Array order is fixed as main category id, SP id, subcategory id; callers index into
			// it by position.
			return new String[] { c.getString(c.getColumnIndex("maincategoryid")),
					c.getString(c.getColumnIndex("spid")), c.getString(c.getColumnIndex("subcategoryid")) };
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryId} {@link SPId} {@link SubCategoryId}查找其{@link MainCategoryName}
	 * {@link SPName} {@link SubCategoryName}
	 * 如果{@link SPId}为空，则只返回{@link MainCategoryName}
	 * 如果{@link SubCategoryId}为空，则只返回{@link MainCategoryName} {@link SPName}
	 * 如果{@link MainCategoryId}为空，则返回null
	 * 
	 * @param mainCategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @param subCategoryId
	 *            {@link SubCategoryId}
	 * @return 如果查找到，返回{@link MainCategoryName} {@link SPName} {@link SubCategoryName}组成的String数组；否则返回null。
	 */
	public static String[] getNameList(String mainCategoryId, String spId, String subCategoryId) {

		// Only the main category id is required; whether spId and subCategoryId are null decides
		// how many names come back.
		if (mainCategoryId == null)
			return null;

		Cursor c = null;

		try {

			// Example: getNameList("m1", null, "s1") ignores subCategoryId and returns a
			// one-element array from getMainCategoryName. That array is {null}, not null, when the
			// id is unknown. The cursor stays null and finally closes nothing.
			if (spId == null) {
				return new String[] { getMainCategoryName(mainCategoryId) };
			} else if (subCategoryId == null) {
				// SP given without subcategory: the result has two elements, the main category
				// name and the SP name.
				c = DataBaseAdapter.getInstance().query(true, "vibeauth",
						new String[] { "maincategoryname", "spname" },
						"maincategoryid=? AND spid=?",
						new String[] { mainCategoryId, spId }, null, null, ORDER_BY, null);
			} else {

				c = DataBaseAdapter.getInstance().query(true, "vibeauth",
						new String[] { "maincategoryname", "spname", "subcategoryname" },
						"maincategoryid=? AND spid=? AND subcategoryid=?",
						new String[] { mainCategoryId, spId, subCategoryId }, null, null, ORDER_BY, null);
			}

			// Reached only from the two query branches, because the spId == null branch already
			// returned.
			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			// Must test the same condition as the query choice above, because the two-column
			// cursor has no subcategoryname column to read.
			if (subCategoryId == null) {

				return new String[] { c.getString(c.getColumnIndex("maincategoryname")),
						c.getString(c.getColumnIndex("spname")) };
			} else {

				return new String[] { c.getString(c.getColumnIndex("maincategoryname")),
						c.getString(c.getColumnIndex("spname")), c.getString(c.getColumnIndex("subcategoryname")) };
			}
		} catch (Exception e) {
			// Unlike the other methods, this catch does not log; the exception is dropped and null
			// returned.
			return null;
		} finally {
			DataBaseAdapter.closeCursor(c);
		}
	}

	
	/**
	 * 根据{@link MainCategoryId} {@link SPId} {@link SubCategoryId}查找其{@link SubCategoryName}
	 * 
	 * @param mainCategoryId
	 * @param spId
	 * @param subCategoryId
	 * @return 如果查找到，返回{@link SubCategoryName}；否则返回null。
	 */
	public static String getSubCategoryName(String mainCategoryId, String spId, String subCategoryId) {

		// Same filter and key rules as getContentType, reading subcategoryname instead.
		if (mainCategoryId == null || spId == null || subCategoryId == null)
			return null;

		Cursor c = null;

		try {

			String where = "maincategoryid=? AND spid=? AND subcategoryid=?";

			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "subcategoryname" }, where,
					new String[] { mainCategoryId, spId, subCategoryId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			return c.getString(c.getColumnIndex("subcategoryname"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 获取表{@link RespVibeAuth}中所有的主类{@link MainCategoryName}列表
	 * 
	 * @return {@link MainCategoryName}列表
	 */
	public static List<String> getMainCategoryNameList() {
		Cursor c = null;

		try {
			// No selection or arguments, so the whole table is read in vibeauthid order.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "maincategoryname" }, null, null, null,
					null, ORDER_BY, null);

			if (c == null)
				return null;

			int cnt = c.getCount();

			// An empty table yields null, not an empty list, so callers must null-check before
			// iterating.
			if (cnt <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			// The column index is resolved once, before the loop, rather than for each row.
			int nameIndex = c.getColumnIndex("maincategoryname");
			// Capacity is set to the row count, so filling the list needs no regrowth.
			ArrayList<String> list = new ArrayList<String>(cnt);
			// A do-while because moveToFirst already sits on row one; moveToNext returns false
			// after the last row. Example: three rows give three adds and a list of size three.
			do {
				list.add(c.getString(nameIndex));
			} while (c.moveToNext());

			list.trimToSize();
			return list;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 获取表{@link RespVibeAuth}中所有的主类{@link MainCategoryId}列表
	 * 
	 * @return {@link MainCategoryId}列表
	 */
	public static List<String> getMainCategoryIdList() {
		Cursor c = null;

		try {
			// Same scan as getMainCategoryNameList over the maincategoryid column, with identical
			// empty-table and failure handling.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "maincategoryid" }, null, null, null,
					null, ORDER_BY, null);

			if (c == null)
				return null;

			int cnt = c.getCount();

			if (cnt <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			int idIndex = c.getColumnIndex("maincategoryid");
			ArrayList<String> list = new ArrayList<String>(cnt);
			do {
				list.add(c.getString(idIndex));
			} while (c.moveToNext());

			list.trimToSize();
			return list;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryName}获取所属的{@link SPName}列表
	 * 
	 * @param mainCategoryName
	 *            {@link MainCategoryName}
	 * @return {@link SPName}列表
	 */
	public static List<String> getSPNameList(String mainCategoryName) {
		if (mainCategoryName == null)
			return null;

		Cursor c = null;

		try {
			// Filters on the main category name, so the list holds the spname of every row under
			// that name, in vibeauthid order.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "spname" },
					"maincategoryname=?", new String[] { mainCategoryName }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			int cnt = c.getCount();

			if (cnt <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			int nameIndex = c.getColumnIndex("spname");
			ArrayList<String> list = new ArrayList<String>(cnt);
			do {
				list.add(c.getString(nameIndex));
			} while (c.moveToNext());

			list.trimToSize();
			return list;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryId}获取所属的{@link SPId}列表
	 * 
	 * @param mainCategoryId
	 *            {@link MainCategoryId}
	 * @return {@link SPId}列表
	 */
	public static List<String> getSPIdList(String mainCategoryId) {
		if (mainCategoryId == null)
			return null;

		Cursor c = null;

		try {
			// Id-keyed counterpart of getSPNameList; empty results and failures both give null.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "spid" },
					"maincategoryid=?", new String[] { mainCategoryId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			int cnt = c.getCount();

			if (cnt <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			int idIndex = c.getColumnIndex("spid");
			ArrayList<String> list = new ArrayList<String>(cnt);
			do {
				list.add(c.getString(idIndex));
			} while (c.moveToNext());

			list.trimToSize();
			return list;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	/**
	 * 根据{@link MainCategoryName} {@link SPName} {@link ContentType}获取所属的{@link SubCategoryName}
	 * 列表
	 * 
	 * @param mainCategoryName
	 *            {@link MainCategoryName}
	 * @param spName
	 *            {@link SPName}
	 * @param contentType
	 *            {@link ContentType} 可能值 {@link ContentType#FREE} {@link ContentType#PREMIUM}
	 * @return {@link SubCategoryName}列表
	 */
	public static List<String> getSubCategoryNameList(String mainCategoryName, String spName, String contentType) {
		Cursor c = null;

		// contentType is not null-checked because isFeaturedCategory treats null as not featured,
		// which selects the premium clause.
		if (mainCategoryName == null || spName == null)
			return null;

		try {

			// Example: contentType "Featured" matches 'featured' case-insensitively and selects
			// the featured clause, while null or any unrecognised value selects the premium
			// clause. Only two ? placeholders remain for the two bound names.
			String where = "maincategoryname=? AND spname=? AND " + getContentTypeWhere(contentType);
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "subcategoryname" }, where,
					new String[] { mainCategoryName, spName }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			int cnt = c.getCount();

			if (cnt <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			int subCategoryNameIndex = c.getColumnIndex("subcategoryname");
			ArrayList<String> list = new ArrayList<String>(cnt);
			do {
				list.add(c.getString(subCategoryNameIndex));
			} while (c.moveToNext());

			list.trimToSize();
			return list;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * Turns a string content type into the boolean form, so both overloads produce the same clause
	 * for equivalent inputs.
	 */
	private static String getContentTypeWhere(String contentType) {
		return getContentTypeWhere(isFeaturedCategory(contentType));
	}

	/**
	 * Builds an SQL fragment from quoted literals, not placeholders, so callers must not add an
	 * argument for it. Rows whose contenttype is NULL match both branches and so appear in
	 * featured and premium lists alike.
	 */
	private static String getContentTypeWhere(boolean isFeatured) {
		return isFeatured ? "(contenttype='" + ContentType.FREE + "' OR contenttype='featured' OR contenttype IS NULL)"
				: "(contenttype='" + ContentType.PREMIUM + "' OR contenttype='all' OR contenttype IS NULL)";
	}

	/**
	 * The comparison is null-safe and case-insensitive: null gives false, as does any value other
	 * than ContentType.FREE or "featured".
	 */
	private static boolean isFeaturedCategory(String contentType) {
		return (contentType != null && (contentType.equalsIgnoreCase(ContentType.FREE) || contentType.equalsIgnoreCase("featured")));
	}

	
	/**
	 * 根据{@link MainCategoryName} {@link SPName}获取相应{@link SP}的LogoUri
	 * 
	 * @param mainCategoryName
	 *            {@link MainCategoryName}
	 * @param spName
	 *            {@link SPName}
	 * @return {@link SP}的LogoUri
	 */
	public static String getSPLogoUriByName(String mainCategoryName, String spName) {
		Cursor c = null;

		if (mainCategoryName == null || spName == null)
			return null;

		try {

			String where = "maincategoryname=? AND spname=?";
			// The SP is identified by main category name and SP name; when several subcategory
			// rows share them, the logo comes from the lowest vibeauthid row.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "logouri" }, where,
					new String[] { mainCategoryName, spName }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			return c.getString(c.getColumnIndex("logouri"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryId} {@link SPId}获取相应{@link SP}的LogoUri
	 * 
	 * @param mainCategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @return {@link SP}的LogoUri
	 */
	public static String getSPLogoUriById(String mainCategoryId, String spId) {
		Cursor c = null;

		if (mainCategoryId == null || spId == null)
			return null;

		try {

			String where = "maincategoryid=? AND spid=?";
			// Id-keyed twin of getSPLogoUriByName with the same first-row rule.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "logouri" }, where,
					new String[] { mainCategoryId, spId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			return c.getString(c.getColumnIndex("logouri"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	/**
	 * 判断{@link MainCategoryId} {@link SPId} {@link SubCategoryId}是否存在
	 * 
	 * @param maincategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @param subcategoryId
	 *            {@link SubCategoryId}
	 * @return 如果存在，返回true；否则返回false
	 */
	public static boolean isSubcategoryExist(String maincategoryId, String spId, String subcategoryId) {
		Cursor c = null;

		// A missing key counts as "does not exist" rather than as an error.
		if (maincategoryId == null || spId == null || subcategoryId == null)
			return false;

		try {

			String where = "maincategoryid=? AND spid=? AND subcategoryid=?";
			// A null column list selects all columns; only the row count is used, and no value is
			// read.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", null, where, new String[] { maincategoryId, spId, subcategoryId },
					null, null, ORDER_BY, null);

			if (c == null)
				return false;

			// Existence means a count above zero; no moveToFirst is needed because no column is
			// read.
			if (c.getCount() <= 0)
				return false;

			return true;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		// Reached only after an exception has been logged.
		return false;
	}

	
	/**
	 * 判断{@link MainCategoryName} {@link SPName}里是否存在Featured的{@link SubCategory}
	 * 
	 * @param mainCategoryName
	 *            {@link MainCategoryName}
	 * @param spName
	 *            {@link SPName}
	 * @return 如果存在，返回true；否则返回false
	 */
	public static boolean isContainsFeaturedSubcategoryByName(String mainCategoryName, String spName) {
		Cursor c = null;

		if (mainCategoryName == null || spName == null)
			return false;

		try {

			// Passing ContentType.FREE goes through isFeaturedCategory to the featured clause, so
			// subcategories with a NULL contenttype also count as featured here.
			String where = "maincategoryname=? AND spname=? AND " + getContentTypeWhere(ContentType.FREE);
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "subcategoryname" }, where,
					new String[] { mainCategoryName, spName }, null, null, ORDER_BY, null);

			if (c == null)
				return false;

			if (c.getCount() <= 0)
				return false;

			return true;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return false;
	}

	
	/**
	 * 根据{@link MainCategoryId} {@link SPId} {@link ContentType}获取所属的{@link SubCategoryId}
	 * 列表
	 * 
	 * @param mainCategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @param contentType
	 *            {@link ContentType} 可能值 {@link ContentType#FREE} {@link ContentType#PREMIUM}
	 * @return {@link SubCategoryId}列表
	 */
	public static List<String> getSubCategoryIdList(String mainCategoryId, String spId, String contentType) {
		Cursor c = null;

		if (mainCategoryId == null || spId == null)
			return null;

		try {

			// Id-keyed version of getSubCategoryNameList, with the same content-type clause and
			// the same null-versus-empty behaviour.
			String where = "maincategoryid=? AND spid=? AND " + getContentTypeWhere(contentType);
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "subcategoryid" }, where,
					new String[] { mainCategoryId, spId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			int cnt = c.getCount();

			if (cnt <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			int subCategoryIdIndex = c.getColumnIndex("subcategoryid");
			ArrayList<String> list = new ArrayList<String>(cnt);
			do {
				list.add(c.getString(subCategoryIdIndex));
			} while (c.moveToNext());

			list.trimToSize();
			return list;
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	/**
	 * 根据{@link MainCategoryId} {@link SPId}获取相应{@link SP}的{@link SPName}
	 * 
	 * @param maincategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @return {@link SPName}
	 */
	public static String getSPName(String maincategoryId, String spId) {
		Cursor c = null;

		if (maincategoryId == null || spId == null)
			return null;

		try {

			String where = "maincategoryid=? AND spid=?";
			// Reads the spname of the first row for this SP by vibeauthid.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "spname" }, where,
					new String[] { maincategoryId, spId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			return c.getString(c.getColumnIndex("spname"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	
	/**
	 * 根据{@link MainCategoryId} {@link SPId}获取相应{@link SP}的{@link ApiVersion}
	 * 
	 * @param maincategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @return {@link ApiVersion}
	 */
	public static String getSPApiVersion(String maincategoryId, String spId) {
		Cursor c = null;

		if (maincategoryId == null || spId == null)
			return null;

		try {

			String where = "maincategoryid=? AND spid=?";
			// apiversion is returned as stored text; nothing here parses or validates it.
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { "apiversion" }, where,
					new String[] { maincategoryId, spId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			return c.getString(c.getColumnIndex("apiversion"));
		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		return null;
	}

	/**
	 * 根据{@link MainCategoryId} {@link SPId}获取相应{@link SP}的Url
	 * 
	 * @param maincategoryId
	 *            {@link MainCategoryId}
	 * @param spId
	 *            {@link SPId}
	 * @param requestUrlType
	 *            Url类型 可能值 0:{@link ContentUrl} 1:{@link ContentDetailUrl}
	 *            2:{@link RecommendUrl} 3:{@link PackageUrl}
	 * @return 相应的Url
	 */
	public static String getSPRequestUrl(String maincategoryId, String spId, int requestUrlType) {
		Cursor c = null;

		if (maincategoryId == null || spId == null)
			return null;

		try {

			String column;
			// Maps the request type to its column. An unknown type returns null before any query,
			// and finally then closes a still-null cursor.
			switch (requestUrlType) {
			case RequestUrlType.CONTENT:
				column = "contenturl";
				break;
			case RequestUrlType.CONTENT_DETAIL:
				column = "contentdetailurl";
				break;
			case RequestUrlType.RECOMMENDED:
				column = "recommendurl";
				break;
			case RequestUrlType.PKG:
				column = "packageurl";
				break;
			default:
				return null;
			}

			String where = "maincategoryid=? AND spid=?";
			c = DataBaseAdapter.getInstance().query(true, "vibeauth", new String[] { column }, where,
					new String[] { maincategoryId, spId }, null, null, ORDER_BY, null);

			if (c == null)
				return null;

			if (c.getCount() <= 0)
				return null;

			if (!c.moveToFirst())
				return null;

			// Must stay in step with the first switch, because the cursor holds only the chosen
			// column. The default branch reads packageurl and is reached only for
			// RequestUrlType.PKG, since every other value already returned in the first switch.
			switch (requestUrlType) {
			case RequestUrlType.CONTENT:
				return c.getString(c.getColumnIndex("contenturl"));
			case RequestUrlType.CONTENT_DETAIL:
				return c.getString(c.getColumnIndex("contentdetailurl"));
			case RequestUrlType.RECOMMENDED:
				return c.getString(c.getColumnIndex("recommendurl"));
			default:
				return c.getString(c.getColumnIndex("packageurl"));
			}

		} catch (Exception e) {
			BaseInfo.log(e);
		} finally {
			DataBaseAdapter.closeCursor(c);
		}

		// Reached only when an exception was caught and logged above.
		return null;
	}
}
