/*
 * Keeps a small SQLite cache that maps a picture ID to its URL. Callers run `initPath` first,
 * because `init` builds the database file name from `rootPath`; then `insert`, `queryUrl` and
 * `delete`; and `closeDB` when done. The helper is stored statically and created only once. Writes
 * and closing synchronize on `LOCK_CACHEDB`, while `queryUrl` reads without taking it.
 */
package com.brirara.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class CachesDB {

	private static final String CACHE_DB_FILE_NAME = "cache.db";

	// 图片地址表
	private static final String TABLE_NAME = "pictureurl";
	private static final String TABLE_FIELD_ID = "picture_id";
	private static final String TABLE_URL = "picture_url";

	/**
	 * A zero-length array used only as a monitor object for database writes and closing.
	 */
	public static final byte[] LOCK_CACHEDB = new byte[0];

	/**
	 * Stays null until `init` runs; every database accessor dereferences it, so calling them
	 * earlier throws.
	 */
	private static CachesDBHelper cachesDBHelper;

	private static class CachesDBHelper extends SQLiteOpenHelper {
		/**
		 * `onUpgrade` is empty, so a file created at an older version keeps its existing table
		 * as-is when opened at this version.
		 */
		private static final int version = 3;

		public CachesDBHelper(Context context, String dbFileName) {
			super(context, dbFileName, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Empty until `initPath` runs; if `init` is called first, the file name alone is used.
	 */
	public static String rootPath = "";

	/**
	 * Uses BriraRa/webui when external storage is mounted, otherwise webui, both under the app's
	 * own files directory, which other apps cannot write. The trailing slash lets a file name be
	 * appended directly.
	 */
	public static void initPath(Context context) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File appDir = context.getApplicationContext().getFilesDir();
			// 得到一个路径，内容是应用自己的文件夹路径和名字
			File BriraRa = new File(appDir, "BriraRa");
			File webui = new File(BriraRa, "webui");
			rootPath = webui.getAbsolutePath() + "/";
		} else {
			File filesDir = context.getApplicationContext().getFilesDir();
			File file = new File(filesDir, "webui");
			rootPath = file.getAbsolutePath() + "/";
		}
	}

	public static void createTable(SQLiteDatabase db) {

		// 图片地址表
		StringBuffer sql_game_info_table = new StringBuffer();
		// Both columns are UNIQUE: the ID is the primary key, and the same URL also cannot be
		// stored under two IDs.
		sql_game_info_table.append("CREATE TABLE ").append(TABLE_NAME)
				.append(" ( ").append(TABLE_FIELD_ID)
				.append(" TEXT PRIMARY KEY UNIQUE NOT NULL, ")
				.append(TABLE_URL).append(" TEXT UNIQUE NOT NULL ); ");

		db.execSQL(sql_game_info_table.toString());

	}

	/**
	 * Null or empty input returns -1 without opening the database. Callers are serialized twice
	 * over, by the class monitor and by `LOCK_CACHEDB`.
	 */
	public static synchronized long insert(String id, String url) {
		if (id == null || url == null || id.equals("") || url.equals("")) {
			return -1;
		}
		long result = -1;
		ContentValues cv = new ContentValues();
		cv.put(TABLE_FIELD_ID, id);
		cv.put(TABLE_URL, url);

		try {
			synchronized (LOCK_CACHEDB) {
				// insert or update
				SQLiteDatabase db = getWriteableDatabase();
				// `replaceOrThrow` deletes every row that conflicts and then inserts a new one,
				// returning the row ID. Because the URL is unique too, `insert("a","u")` followed
				// by `insert("b","u")` leaves only the row for "b". Any exception is swallowed and
				// the method returns -1.
				result = db.replaceOrThrow(TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static String queryUrl(String id) {
		if (id == null || id.equals("")) {
			return null;
		}
		SQLiteDatabase db = getReadableDatabase();
		// Looks up by exact ID and returns the URL of the first row; when no row matches, it
		// returns null.
		Cursor c = db.query(TABLE_NAME, new String[] { TABLE_URL }, TABLE_FIELD_ID
				+ " =? ", new String[] { id }, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String url = c.getString(c.getColumnIndex(TABLE_URL));
			c.close();
			return url;
		}
		c.close();
		return null;
	}

	// 删除
	public static void delete(String id) {
		// Null or empty IDs are ignored. The ID is bound as a parameter, and deleting an ID that
		// is not stored changes nothing.
		if (id == null || "".equals(id))
			return;

		StringBuilder sb = new StringBuilder();

		synchronized (LOCK_CACHEDB) {
			sb.append("delete from ").append(TABLE_NAME).append(" where ")
					.append(TABLE_FIELD_ID).append(" = ?");
			SQLiteDatabase db = getWriteableDatabase();
			db.execSQL(sb.toString(), new Object[] { id });
		}
	}

	public static SQLiteDatabase getReadableDatabase() {
		return cachesDBHelper.getReadableDatabase();
	}

	public static SQLiteDatabase getWriteableDatabase() {
		return cachesDBHelper.getWritableDatabase();
	}

	public static void closeDB() {
		synchronized (LOCK_CACHEDB) {
			// The helper reference is kept after closing, so a later call to `getReadableDatabase`
			// or `getWriteableDatabase` opens the database again.
			if (cachesDBHelper != null) {
				try {
					cachesDBHelper.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void init(Context context) {

		// Only the first call creates the helper; later calls ignore their context and keep the
		// existing file location.
		if (cachesDBHelper == null) {
			// On API levels above 7, the file is placed at the full `rootPath` location; otherwise
			// the bare file name is used.
			if (android.os.Build.VERSION.SDK_INT > 7) {
				cachesDBHelper = new CachesDBHelper(context, rootPath
						+ CACHE_DB_FILE_NAME);

			} else {
				cachesDBHelper = new CachesDBHelper(context, CACHE_DB_FILE_NAME);
			}
		}

	}

}
