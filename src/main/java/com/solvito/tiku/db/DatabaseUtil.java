package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's SQLite store: the recordings' table, keyed by vodId. */
public class DatabaseUtil extends SQLiteOpenHelper {
	public static final String TABLE_LIVE_VOD = "live_vod";

	public DatabaseUtil(Context context) {
		// Version 1. Raising it calls onUpgrade, which changes nothing.
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LIVE_VOD + " (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only schema so far
	}

	/** The row for vodId, or one with an empty status when there is none. */
	public LiveVod queryByVodId(String vodId) {
		// The cursor is closed by try-with-resources. vodId is the primary key, so there is at
		// most one row.
		try (Cursor cursor = getReadableDatabase().query(TABLE_LIVE_VOD, new String[]{"vodId", "status", "localPath"},
				"vodId = ?", new String[]{vodId}, null, null, null)) {
			LiveVod vod = new LiveVod();
			if (!cursor.moveToFirst()) {
				vod.vodId = vodId;
				// Empty rather than null; localPath stays null.
				vod.status = "";
				return vod;
			}
			vod.vodId = cursor.getString(0);
			vod.status = cursor.getString(1);
			vod.localPath = cursor.getString(2);
			return vod;
		}
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// Changes only an existing row: when no row has this vodId, nothing is written.
		getWritableDatabase().update(TABLE_LIVE_VOD, values, "vodId = ?", new String[]{vodId});
	}
}
