/*
 * Maps IdentityInfo objects to and from rows of an SQLite table, using the shared writable handle
 * that the parent helper opens. The caller passes in the table name. makeValues turns an object
 * into column values for insert. updateItem builds its own value set and matches the row by
 * identity id. makeItem reads one cursor row back into a new object. The three fetchAll overloads
 * scan a table in different ways: paged newest first, by display-name substring, or all rows
 * oldest first, and each closes its cursor before returning.
 */
package com.renrato.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renrato.type.IdentityInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class IdentityDatabase extends
		LaijiaoliuDatabaseHelper {
	/**
	 * Column names shared by createTable, COLUMNS, makeValues, updateItem and makeItem, so
	 * renaming a constant changes the SQL column in every statement built from it.
	 */
	public static final String IDENTITY_ID = "identity_id";
	public static final String USER_ID = "user_id";

	public static final String SPEAK_COUNT = "speak_count";
	public static final String IS_DEFAULT = "is_default";
	public static final String VIEW_COUNT = "view_count";
	public static final String DISPLAY_NAME = "display_name";
	public static final String IDENTITY_TITLE = "identity_title";
	public static final String UPDATE_TIME = "update_time";
	public static final String CREATE_TIME = "create_time";
	public static final String ABOUNT_ME = "about_me";
	public static final String MY_LOGO = "my_logo";
	public static final String FOLLOWING_NUM = "following_num";
	public static final String FOLLOWED_NUM = "followed_num";
	public static final String DO_MAIN = "domain";

	/**
	 * Only builds the statement; the caller must run it. identity_id is the primary key and
	 * user_id is required, and the other twelve columns may be null.
	 */
	protected   String createTable(String tableName) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableName)
				.append("(")
				.append(IDENTITY_ID)
				.append(" integer primary key, ")
				.append(USER_ID)
				.append(" integer not null, ")
				.append(DISPLAY_NAME)
				.append(" varchar(50), ")
				.append(IDENTITY_TITLE)
				.append(" varchar(50), ")
				.append(UPDATE_TIME)
				.append(" long, ").append(CREATE_TIME).append(" long, ")

				.append(ABOUNT_ME).append(" varchar(100), ").append(MY_LOGO)
				.append(" varchar(50), ").append(FOLLOWING_NUM)
				.append(" integer, ").append(FOLLOWED_NUM)
				.append(" integer, ").append(SPEAK_COUNT).append(" integer, ")
				.append(IS_DEFAULT).append(" integer, ").append(VIEW_COUNT)
				.append(" integer,").append(DO_MAIN)
				.append(" varchar(30) )");
		return sql.toString();
	}

	/**
	 * Projection of the same fourteen columns, in createTable order, used by the subclass lookups.
	 */
	public static final String[] COLUMNS = new String[] { IDENTITY_ID,
			USER_ID, DISPLAY_NAME, IDENTITY_TITLE, UPDATE_TIME, CREATE_TIME,
			ABOUNT_ME, MY_LOGO, FOLLOWING_NUM, FOLLOWED_NUM, SPEAK_COUNT,
			IS_DEFAULT, VIEW_COUNT, DO_MAIN };

	/**
	 * The parent constructor opens the writable database, so getDatabase() is usable as soon as
	 * this returns.
	 */
	public IdentityDatabase(Context context) {
		super(context);
	}

	/**
	 * Unlike updateItem, this also writes identity_id and user_id, so an inserted row keeps the
	 * object's own key rather than getting a generated one.
	 */
	protected ContentValues makeValues(IdentityInfo identityInfo) {
		ContentValues initValues = new ContentValues();
		initValues.put(USER_ID, identityInfo.getUserId());
		initValues.put(IDENTITY_ID, identityInfo.getIdentityId());
		initValues.put(DISPLAY_NAME, identityInfo.getDisplayName());
		initValues.put(IDENTITY_TITLE, identityInfo.getIdentityTitle());
		// A null date is left out of the values, so on insert that column stays null instead of
		// failing on getTime().
		if (identityInfo.getUpdateTime() != null) {
			initValues.put(UPDATE_TIME, identityInfo.getUpdateTime().getTime());
		}
		if (identityInfo.getCreateTime() != null) {
			initValues.put(CREATE_TIME, identityInfo.getCreateTime().getTime());
		}
		// The boolean is stored as 1 or 0, and makeItem reads it back by comparing with 1.
		initValues.put(IS_DEFAULT, identityInfo.isDefault() ? 1 : 0);
		initValues.put(ABOUNT_ME, identityInfo.getAboutMe());
		initValues.put(MY_LOGO, identityInfo.getMyLogo());
		initValues.put(FOLLOWING_NUM, identityInfo.getFollowingNum());
		initValues.put(FOLLOWED_NUM, identityInfo.getFollowedNum());
		initValues.put(SPEAK_COUNT, identityInfo.getSpeakCount());
		initValues.put(VIEW_COUNT, identityInfo.getViewCount());
		initValues.put(DO_MAIN,  identityInfo.getDomain());
		return initValues;
	}

	/**
	 * In user_identity_table, whose key the helper declares "on conflict replace", inserting an
	 * existing identity_id replaces the old row.
	 */
	protected void insertItem(String tableName, IdentityInfo identityInfo) {
		getDatabase().insert(tableName, null, makeValues(identityInfo));
	}

	protected  List<IdentityInfo> fetchAll(String tableName,
			String orderBy, int page) {
		List<IdentityInfo> identities = new ArrayList<IdentityInfo>();
		// The limit is "offset,count" with 20 rows per page: page 0 gives "0,20" (rows 1 to 20)
		// and page 2 gives "40,20" (rows 41 to 60), newest first by orderBy.
		Cursor cursor = getDatabase().query(tableName, null, null, null, null,
				null, orderBy + " DESC", ((page * 20) + "") + ",20");
		// moveToFirst() is false on an empty result, so an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				IdentityInfo identityInfo = makeItem(cursor);
				identities.add(identityInfo);
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return identities;
	}

	protected List<IdentityInfo> fetchAll(String table, String orderBy,
			String displayName) {
		List<IdentityInfo> list = new ArrayList<IdentityInfo>();
		// The pattern is bound as an argument. "ann" becomes "%ann%" and matches any name
		// containing it, and quotes in the name cannot break the SQL. No ORDER BY is given, so
		// rows have no set order.
		Cursor cursor = getDatabase().query(table, null, DISPLAY_NAME + " like ?",
				new String[] { String.format("%%%s%%", displayName) }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				IdentityInfo identityInfo = makeItem(cursor);
				list.add(identityInfo);
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	protected List<IdentityInfo> fetchAll(String tableName,
			String orderBy) {
		List<IdentityInfo> identities = new ArrayList<IdentityInfo>();
		// Returns every row in ascending order of the given column.
		Cursor cursor = getDatabase().query(tableName, null, null, null, null, null,
				orderBy + " ASC");
		if (cursor.moveToFirst()) {
			do {
				IdentityInfo identityInfo = makeItem(cursor);
				identities.add(identityInfo);
			} while (cursor.moveToNext());
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return identities;
	}

	/**
	 * Writes every column except identity_id and user_id. A null date leaves the stored value as
	 * it was.
	 */
	protected void updateItem(String table, IdentityInfo identityInfo) {
		ContentValues initValues = new ContentValues();
		initValues.put(DISPLAY_NAME, identityInfo.getDisplayName());
		initValues.put(IDENTITY_TITLE, identityInfo.getIdentityTitle());
		if (identityInfo.getUpdateTime() != null) {
			initValues.put(UPDATE_TIME, identityInfo.getUpdateTime().getTime());
		}
		if (identityInfo.getCreateTime() != null) {
			initValues.put(CREATE_TIME, identityInfo.getCreateTime().getTime());
		}
		initValues.put(IS_DEFAULT, identityInfo.isDefault() ? 1 : 0);
		initValues.put(ABOUNT_ME, identityInfo.getAboutMe());
		initValues.put(MY_LOGO, identityInfo.getMyLogo());
		initValues.put(FOLLOWING_NUM, identityInfo.getFollowingNum());
		initValues.put(FOLLOWED_NUM, identityInfo.getFollowedNum());
		initValues.put(SPEAK_COUNT, identityInfo.getSpeakCount());
		initValues.put(VIEW_COUNT, identityInfo.getViewCount());
		initValues.put(DO_MAIN,  identityInfo.getDomain());
		// The int id is concatenated into the clause, e.g. "identity_id=7". If no row has that id,
		// nothing changes and nothing is inserted.
		getDatabase().update(table, initValues,
				IDENTITY_ID + "=" + identityInfo.getIdentityId(), null);
	}

	protected void deleteItem(String table, int identityId) {
		String whereClause = IDENTITY_ID + "=?";
		String[] whereArgs = { String.valueOf(identityId) };
		// The id is bound, and an id with no row deletes nothing.
		getDatabase().delete(table, whereClause, whereArgs);
	}

	protected void clear(String table) {
		// A null where clause deletes every row, but the table itself remains.
		getDatabase().delete(table, null, null);
	}

	/**
	 * Columns are found by name, so the cursor must contain all fourteen columns; a null
	 * projection qualifies. A missing column gives index -1, and reading it fails.
	 */
	protected IdentityInfo makeItem(Cursor cursor) {
		IdentityInfo identityInfo = new IdentityInfo();
		identityInfo.setCreateTime(new Date(cursor.getLong(cursor
				.getColumnIndex(CREATE_TIME))));
		identityInfo.setDefault(cursor.getInt(cursor.getColumnIndex(IS_DEFAULT)) == 1);
		identityInfo.setUpdateTime(new Date(cursor.getLong(cursor
				.getColumnIndex(UPDATE_TIME))));
		identityInfo.setUserId(cursor.getInt(cursor.getColumnIndex(USER_ID)));
		identityInfo.setIdentityId(cursor.getInt(cursor
				.getColumnIndex(IDENTITY_ID)));
		identityInfo.setAboutMe(cursor.getString(cursor
				.getColumnIndex(ABOUNT_ME)));
		identityInfo.setDisplayName(cursor.getString(cursor
				.getColumnIndex(DISPLAY_NAME)));
		identityInfo.setFollowedNum(cursor.getInt(cursor
				.getColumnIndex(FOLLOWED_NUM)));
		identityInfo.setFollowingNum(cursor.getInt(cursor
				.getColumnIndex(FOLLOWING_NUM)));
		identityInfo.setIdentityTitle(cursor.getString(cursor
				.getColumnIndex(IDENTITY_TITLE)));
		identityInfo
				.setMyLogo(cursor.getString(cursor.getColumnIndex(MY_LOGO)));
		identityInfo.setSpeakCount(cursor.getInt(cursor
				.getColumnIndex(SPEAK_COUNT)));
		identityInfo
				.setViewCount(cursor.getInt(cursor.getColumnIndex(VIEW_COUNT)));
		identityInfo.setDomain(cursor.getString(cursor
				.getColumnIndex(DO_MAIN)));
		return identityInfo;
	}
}
