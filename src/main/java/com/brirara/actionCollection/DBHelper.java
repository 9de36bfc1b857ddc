/*
 * SQLite store for collected records. Its one table is keyed by an autoincrement _id, so insertion
 * order is the _id order that query reads by and delAll deletes by. A caller reads a batch with
 * query and then removes exactly that many rows with delAll.
 */
package com.brirara.actionCollection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 收集到的数据表：每行一条会话记录（name 列），按插入顺序上传和删除
 * */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "collect.db";
	private static final String TABLE_NAME = "collect";

	public DBHelper(Context c) {
		super(c, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id integer primary key autoincrement, name text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(ContentValues values) {
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/** 全部记录，最早的在前；第1列为 name */
	public Cursor query() {
		return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "_id");
	}

	/** 删除最早的 n 条记录 */
	public void delAll(int n) {
		// The subquery picks the n lowest _ids, so rows inserted after the batch was read survive.
		// An n of 0 deletes nothing.
		getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE _id IN (SELECT _id FROM "
				+ TABLE_NAME + " ORDER BY _id LIMIT ?)", new Object[] { n });
	}
}
