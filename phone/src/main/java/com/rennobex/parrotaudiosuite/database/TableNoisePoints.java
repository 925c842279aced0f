/*
 * Stores captured noise samples in noise_points and reads them back as NoisePoint objects. Each
 * sample holds position, noise level, capture time, time zone and local hours. insert leaves the
 * id to SQLite, deleteAll empties the table, and parseCursorToList rebuilds the objects without
 * their ids.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.NoisePoint;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;

public class TableNoisePoints extends ADataBase {

	public static final String TABLE_NAME = "noise_points";

	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_NOISE_LEVEL = "noise_level";
	public static final String KEY_TIME = "capture_dtm";
	public static final String KEY_TIME_ZONE = "time_zone";
	public static final String KEY_LOCAL_HOURS = "local_hours";

	/**
	 * Unlike the other tables, the id is INTEGER PRIMARY KEY, so SQLite fills it with the rowid
	 * whenever insert omits it.
	 */
	public static final String QUERY_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + "  INTEGER PRIMARY KEY" + ", " + KEY_LAT + " FLOAT" + ", " + KEY_LNG + " FLOAT" + ", " + KEY_NOISE_LEVEL + " INTEGER" + ", "
			+ KEY_TIME_ZONE + " TEXT" + ", " + KEY_LOCAL_HOURS + " INTEGER" + ", " + KEY_TIME + " BIGINT" + ")";

	public TableNoisePoints(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public int deleteAll() {
		return mDb.delete(TABLE_NAME, null, null);
	}

	public void insert(NoisePoint point) {
		// No id is put here, so SQLite assigns the next rowid instead of the base class.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LAT, point.getLat());
		initialValues.put(KEY_LNG, point.getLng());
		initialValues.put(KEY_NOISE_LEVEL, point.getNoiseLevel());
		// The capture time is stored in a BIGINT column and read back with getLong.
		initialValues.put(KEY_TIME, point.getCaptureDtm());
		initialValues.put(KEY_TIME_ZONE, point.getTimezone());
		initialValues.put(KEY_LOCAL_HOURS, point.getLocalHours());

		mDb.insert(TABLE_NAME, null, initialValues);
	}

	@Override
	protected ArrayList<NoisePoint> parseCursorToList(Cursor cursor) {
		ArrayList<NoisePoint> objects = new ArrayList<NoisePoint>();
		try {
			while (cursor.moveToNext()) {
				// Column indices are looked up again on each row. A missing column throws, which
				// ends the loop, keeps the points read so far, and logs the error.
				int keyLatIndex = cursor.getColumnIndexOrThrow(KEY_LAT);
				int keyLngIndex = cursor.getColumnIndexOrThrow(KEY_LNG);
				int keyNoiseIndex = cursor.getColumnIndexOrThrow(KEY_NOISE_LEVEL);
				int keyTimeIndex = cursor.getColumnIndexOrThrow(KEY_TIME);
				int keyTimezoneIndex = cursor.getColumnIndexOrThrow(KEY_TIME_ZONE);
				int keyLocalHoursIndex = cursor.getColumnIndexOrThrow(KEY_LOCAL_HOURS);

				// Latitude and longitude come back through getFloat, so they are returned at float
				// precision whatever the stored value.
				float lat = cursor.getFloat(keyLatIndex);
				float lng = cursor.getFloat(keyLngIndex);
				long time = cursor.getLong(keyTimeIndex);
				int noise = cursor.getInt(keyNoiseIndex);
				String tmeZone = cursor.getString(keyTimezoneIndex);
				int localHours = cursor.getInt(keyLocalHoursIndex);

				// The row id is not copied onto the NoisePoint.
				NoisePoint object = new NoisePoint();
				object.setCaptureDtm(time);
				object.setLat(lat);
				object.setLng(lng);
				object.setNoiseLevel(noise);
				object.setTimezone(tmeZone);
				object.setLocalHours(localHours);

				objects.add(object);
			}
		} catch (Exception e) {
			DLog.e(ADataBase.class.getSimpleName(), ADataBase.class.getSimpleName(), e);
		} finally {
			// The cursor is closed whether or not reading failed, so callers must not use it after
			// this method.
			cursor.close();
		}
		return objects;
	}

}
