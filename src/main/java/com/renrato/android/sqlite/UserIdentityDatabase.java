/*
 * Binds the generic identity operations to user_identity_table and adds batch writes and two
 * single-row lookups. Batch methods send each item through the single-row insert or update inside
 * one transaction on the shared handle, so the rows commit together. getCurrentIdentity finds the
 * row flagged as default, and getIdentityById finds a row by key. Both map the first result row
 * inline, with the same column reads as makeItem.
 */
package com.renrato.android.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.renrato.type.IdentityInfo;

import java.util.Date;
import java.util.List;

public class UserIdentityDatabase extends IdentityDatabase {

	/**
	 * Repeats the helper's schema text, including "on conflict replace" on identity_id.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS user_identity_table(identity_id integer primary key on conflict replace, user_id integer not null,"
			+
			
			 " display_name varchar(50), identity_title  varchar(50), update_time long, create_time long, about_me "
			+
			
			 " varchar(100), my_logo  varchar(50), following_num integer, followed_num integer,"
			+
			
			 " speak_count integer, is_default integer, view_count integer,"
			+
             "domain varchar(30))"
			;
	public static final String TABLE_NAME = "user_identity_table";


	public UserIdentityDatabase(Context context) {
		super(context);
	}


	public void insertItem(IdentityInfo identityInfo) {
		insertItem(TABLE_NAME, identityInfo);
	}
	
	
	/**
	 * SQLiteDatabase.insert reports a failing row by returning -1 rather than throwing, so the
	 * remaining rows still commit with the batch.
	 */
	public void insertItems(List<IdentityInfo> identities) {
		getDatabase().beginTransaction();
		for (IdentityInfo identityInfo : identities) {
			insertItem(identityInfo);
		}
		
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
	}
	
	/**
	 * Same as the list version, but for an array.
	 */
	public void insertItems(IdentityInfo[] identities) {
		getDatabase().beginTransaction();
		for (IdentityInfo identityInfo : identities) {
			insertItem(identityInfo);
		}
		
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
	}
	
	public void updateItem(IdentityInfo identityInfo) {
		updateItem(TABLE_NAME, identityInfo);
	}

	/**
	 * Each update matches by identity_id, and ids with no stored row are skipped without being
	 * inserted.
	 */
	public void updateItems(IdentityInfo[] identities) {
		getDatabase().beginTransaction();
		for (IdentityInfo identityInfo : identities) {
			updateItem(TABLE_NAME, identityInfo);
		}
		
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
	}
	
	public void deleteItem(IdentityInfo identityInfo) {
		deleteItem(TABLE_NAME, identityInfo.getIdentityId());
	}

	/**
	 * Every stored identity, oldest create_time first.
	 */
	public List<IdentityInfo> fetchMyIdentities() {
		return fetchAll(TABLE_NAME,
				CREATE_TIME);
	}

	public IdentityInfo getCurrentIdentity() {
		// The selection is "(is_default='1')", and the integer column type lets the text '1' match
		// the stored 1. If several rows are flagged, the earliest create_time wins because the
		// results are ordered ascending.
		Cursor cursor = getDatabase().query(TABLE_NAME, COLUMNS, getSelection(), null, null, null, CREATE_TIME);
		// Created before the lookup, so when no default row exists the caller gets an empty
		// IdentityInfo rather than null.
		IdentityInfo identityInfo = new IdentityInfo();
		if(cursor.moveToFirst()) {
		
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
			
		}
		
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return identityInfo;
		
	}
	
	public IdentityInfo getIdentityById(int identityId) {
		Cursor cursor = getDatabase().query(TABLE_NAME, COLUMNS, getSelection(identityId), null, null, null, CREATE_TIME);
		// Stays null when the id has no row, unlike getCurrentIdentity.
		IdentityInfo identityInfo = null;
		if(cursor.moveToFirst()) {
			identityInfo = new IdentityInfo();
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
		}
		if ((cursor != null) && !cursor.isClosed()) {
			cursor.close();
		}
		return identityInfo;
		
	}

	/**
	 * Deletes all rows of user_identity_table.
	 */
	public void clear() {
		clear(TABLE_NAME);
	}

	
	/**
	 * Builds the fixed clause "(is_default='1')".
	 */
	private String getSelection() {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(IS_DEFAULT).append("=").append("'").append(1).append("'").append(")");
		return sb.toString();
	}
	
	/**
	 * For example, 42 gives "(identity_id='42')".
	 */
	private String getSelection(int identityId) {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(IDENTITY_ID).append("=").append("'").append(identityId).append("'").append(")");
		return sb.toString();
	}
}
