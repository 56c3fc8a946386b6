/*
 * Stores saved login accounts in one SQLite table, one row per account with name, password, login
 * flag and time text. Every data method opens the database through the overridden
 * getWritableDatabase, runs one statement and closes it in finally, so no connection is held
 * between calls. When external storage is mounted the database file lives in a folder there;
 * otherwise the app's own private database is used, and these are separate files. Errors are
 * printed and swallowed, so callers get an empty list, 0 or no effect instead of an exception.
 */
package com.rensarix.sdk.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class YYSQLiteHelper extends SQLiteOpenHelper {

	// 数据库版本
	public static final int VERSION = 1;

	// 数据库名称
	public static final String DATABASE_NAME = "rensarix_sdk.db";

	// 表名
	public static final String TABLE_NAME = "rensarix_account";

	// 表的字段
	public static final String ID = "id";
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String IS_LOGIN = "is_login";
	public static final String LAST_TIME = "last_time";

	// 创建表的SQL
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_NAME + " TEXT,"
			+ PASSWORD + " TEXT," + IS_LOGIN + " INT," + LAST_TIME + " TEXT);";

	// 数据库文件存储地址
	public static final String DATABASE_DIR = "/youyansdk/db";

	public static final int MAX_COUNT = 10;

	public YYSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for the app-private database made by the base helper; the external path runs
		// the same statement itself.
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		try {
			String storageState = Environment.getExternalStorageState();
			boolean hasSdcard = Environment.MEDIA_MOUNTED
					.equals(storageState);
			if (hasSdcard) {
				File externalStorageDirectory = Environment
						.getExternalStorageDirectory();
				File dirFile = new File(externalStorageDirectory, DATABASE_DIR);
				File dbFile = new File(dirFile, DATABASE_NAME);
				if ((dirFile.exists() || dirFile.mkdirs())
						&& (dbFile.exists() || dbFile.createNewFile())) {
					SQLiteDatabase writableDatabase = SQLiteDatabase.openOrCreateDatabase(
							dbFile, null);
					// The external file is opened directly, so onCreate never runs for it and the
					// table is created here; IF NOT EXISTS makes this a no-op once the table
					// exists.
					writableDatabase.execSQL(CREATE_TABLE);
					return writableDatabase;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when storage is not mounted, the folder or file cannot be made, or opening
		// throws.
		return super.getWritableDatabase();
	}

	public List<YYUserData> queryData(String selection, String sortOrder) {
		SQLiteDatabase db = null;
		List<YYUserData> accounts = new ArrayList<YYUserData>();
		try {
			db = getWritableDatabase();
			// The selection is raw SQL with no bound arguments and sortOrder is the ORDER BY text;
			// null for both returns every row.
			Cursor cursor = db.query(TABLE_NAME, null, selection, null, null,
					null, sortOrder);
			int idIndex = cursor.getColumnIndex(ID);
			int nameIndex = cursor.getColumnIndex(USER_NAME);
			int pwIndex = cursor.getColumnIndex(PASSWORD);
			int isLoginIndex = cursor.getColumnIndex(IS_LOGIN);
			int timeIndex = cursor.getColumnIndex(LAST_TIME);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				YYUserData userData = new YYUserData();
				userData.id = cursor.getInt(idIndex);
				userData.userName = cursor.getString(nameIndex);
				userData.password = cursor.getString(pwIndex);
				// Any nonzero stored value counts as logged in; saveData writes only 1 or 0.
				userData.isLogin = cursor.getInt(isLoginIndex) != 0;
				userData.time = cursor.getString(timeIndex);
				accounts.add(userData);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return accounts;
	}

	public int saveData(YYUserData userData) {
		SQLiteDatabase db = null;
		int id = 0;
		try {
			db = getWritableDatabase();

			// 根据id或userName 更新或者插入一条数据
			ContentValues values = new ContentValues();
			// An id of 0 or less leaves the column out so AUTOINCREMENT assigns a new key; a
			// positive id makes replace overwrite that row.
			if (userData.id > 0) {
				values.put(ID, userData.id);
			}
			values.put(USER_NAME, userData.userName);
			values.put(PASSWORD, userData.password);
			values.put(IS_LOGIN, userData.isLogin ? 1 : 0);
			values.put(LAST_TIME, userData.time);

			// Gives the written row's id, or -1 if SQLite rejects it; an exception before this
			// leaves 0. Example: a new account when the highest id ever used is 3 returns 4.
			id = (int) db.replace(TABLE_NAME, ID, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return id;
	}

	public void deleteData(int id) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			
			db.delete(TABLE_NAME, ID + "=" + id, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public void clearData() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();

			// A where clause of "1" is true for every row, so the whole table is emptied.
			db.delete(TABLE_NAME, "1", null);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
