package com.zalriria.android.princesses.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the page views (what was looked at, from when until when) in a small SQLite database
 * until they are sent to the server. Each view gets an increasing id; the views are sent and
 * deleted in batches up to an id. The database is opened on first use and closed by close().
 */
public class PageViewHandler extends SQLiteOpenHelper {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private static final boolean DEBUG = false;

	private static final String DATABASE_NAME = "pageviews.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "page_views";
	private static final String COL_ID = "id";
	private static final String COL_TYPE = "type";
	private static final String COL_ITEM_ID = "item_id";
	private static final String COL_START = "start_time";
	private static final String COL_END = "end_time";

	public PageViewHandler(Context aContext) {
		super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase aDb) {
		aDb.execSQL("CREATE TABLE " + TABLE + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_TYPE + " TEXT, "
				+ COL_ITEM_ID + " INTEGER, "
				+ COL_START + " INTEGER, "
				+ COL_END + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
		aDb.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(aDb);
	}

	/** Stores a new view of item aId of kind aType (e.g. "photo"), starting now */
	public void startViewing(String aType, int aId) {
		ContentValues values = new ContentValues();
		values.put(COL_TYPE, aType);
		values.put(COL_ITEM_ID, aId);
		values.put(COL_START, System.currentTimeMillis());
		long rowId = getWritableDatabase().insert(TABLE, null, values);
		if (DEBUG) Log.d(TAG, "Started viewing [" + aType + "] [" + aId + "] as view [" + rowId + "]");
	}

	/** Ends, now, every view that is still open */
	public void endViewing() {
		ContentValues values = new ContentValues();
		values.put(COL_END, System.currentTimeMillis());
		int ended = getWritableDatabase().update(TABLE, values, COL_END + " IS NULL", null);
		if (DEBUG) Log.d(TAG, "Ended [" + ended + "] views");
	}

	/** The number of stored views */
	public int count() {
		return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), TABLE);
	}

	/** The id of the newest stored view; 0 when none is stored */
	public int lastViewId() {
		int lastId = 0;
		Cursor cursor = getWritableDatabase().rawQuery("SELECT MAX(" + COL_ID + ") FROM " + TABLE, null);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				lastId = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return lastId;
	}

	/**
	 * The stored views with an id up to aViewId, oldest first, each as
	 * {"viewId", "type", "itemId", "startTime", "endTime"} (times in milliseconds since the epoch;
	 * no "endTime" while the view is still open).
	 */
	public JSONArray jsonThroughViewId(int aViewId) {
		JSONArray views = new JSONArray();
		Cursor cursor = getWritableDatabase().query(TABLE, null, COL_ID + " <= ?",
				new String[] { String.valueOf(aViewId) }, null, null, COL_ID + " ASC");
		try {
			while (cursor.moveToNext()) {
				JSONObject view = new JSONObject();
				view.put("viewId", cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)));
				view.put("type", cursor.getString(cursor.getColumnIndexOrThrow(COL_TYPE)));
				view.put("itemId", cursor.getInt(cursor.getColumnIndexOrThrow(COL_ITEM_ID)));
				view.put("startTime", cursor.getLong(cursor.getColumnIndexOrThrow(COL_START)));
				int endColumn = cursor.getColumnIndexOrThrow(COL_END);
				if (!cursor.isNull(endColumn)) {
					view.put("endTime", cursor.getLong(endColumn));
				}
				views.put(view);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not form the page views [" + e.getMessage() + "]");
		} finally {
			cursor.close();
		}
		return views;
	}

	/** Deletes the stored views with an id up to aViewId */
	public void deleteThroughViewId(int aViewId) {
		int deleted = getWritableDatabase().delete(TABLE, COL_ID + " <= ?", new String[] { String.valueOf(aViewId) });
		if (DEBUG) Log.d(TAG, "Deleted [" + deleted + "] views through [" + aViewId + "]");
	}
}
