/*
 * Owns the app's single SQLite file. Its constructor opens a writable handle at once and keeps it
 * in a field that subclasses reach through getDatabase. On first creation it builds
 * user_identity_table. On a version change it drops that table and recreates it, so all stored
 * identities are discarded.
 */
package com.renrato.android.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LaijiaoliuDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mingxp_db";
	private static final int DATABASE_VERSION = 2;
	private SQLiteDatabase database;

	public LaijiaoliuDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		openDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// This schema must stay in step with IdentityDatabase's column constants. "on conflict
		// replace" makes an insert with an existing identity_id overwrite that row.
		db.execSQL("CREATE TABLE IF NOT EXISTS user_identity_table(identity_id integer primary key on conflict replace, user_id integer not null,"
				+
				
				 " display_name varchar(50), identity_title  varchar(50), update_time long, create_time long, about_me "
				+
				
				 " varchar(100), my_logo  varchar(50), following_num integer, followed_num integer,"
				+
				
				 " speak_count integer, is_default integer, view_count integer,"
				+
	             "domain varchar(30))"
				);

	}




	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any exception from the drop is caught and ignored, and the transaction then rolls back.
		// onCreate still runs afterwards, and because of IF NOT EXISTS it keeps the old table if
		// the drop did not happen.
		db.beginTransaction();
		try {
			this.dropAllTables(db);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		onCreate(db);
	}

	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + UserIdentityDatabase.TABLE_NAME);
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * open database
	 */
	private synchronized void openDatabase() {
		// getWritableDatabase() may create or upgrade the file, which runs onCreate or onUpgrade
		// before the handle is stored.
		database = getWritableDatabase();
	}

	/**
	 * Closes the held handle; getDatabase() keeps returning that closed handle afterwards.
	 */
	@Override
	public void close() {
		database.close();
	}
}
