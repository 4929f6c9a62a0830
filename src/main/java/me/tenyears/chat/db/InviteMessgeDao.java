/*
 * Owns the invitation table in the chat.db SQLite database; the shown code only deletes rows by
 * sender. DbOpenHelper creates the table when the database is first opened. The table and column
 * names are package-visible.
 */
package me.tenyears.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The invitations (friend requests, group invitations) kept for each chat user or group, in the
 * library's database.
 */
public class InviteMessgeDao {
	static final String TABLE_NAME = "new_friends_msgs";
	static final String COLUMN_NAME_ID = "id";
	static final String COLUMN_NAME_FROM = "username";
	static final String COLUMN_NAME_GROUP_ID = "groupid";
	static final String COLUMN_NAME_REASON = "reason";
	static final String COLUMN_NAME_TIME = "time";
	static final String COLUMN_NAME_STATUS = "status";

	private final DbOpenHelper dbHelper;

	public InviteMessgeDao(Context context) {
		// Uses the application context so the helper does not keep an Activity alive.
		dbHelper = new DbOpenHelper(context.getApplicationContext());
	}

	/** Deletes the invitations from this user (or group). */
	public void deleteMessage(String from) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// Removes every row whose username column equals from; finding no match is not an
			// error.
			db.delete(TABLE_NAME, COLUMN_NAME_FROM + " = ?", new String[] { from });
		} finally {
			// The database is closed after each call, so the next call opens it again.
			dbHelper.close();
		}
	}

	static class DbOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;

		DbOpenHelper(Context context) {
			super(context, "chat.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_NAME_FROM + " TEXT, " + COLUMN_NAME_GROUP_ID + " TEXT, " + COLUMN_NAME_REASON + " TEXT, "
					+ COLUMN_NAME_TIME + " INTEGER, " + COLUMN_NAME_STATUS + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
