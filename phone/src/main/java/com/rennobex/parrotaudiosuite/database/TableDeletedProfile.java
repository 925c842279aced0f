/*
 * Keeps tokens in the deleted_profile table, each under an id from the base class, and reads them
 * back as ProfileOffline objects that carry only id and token. insert writes one row per call with
 * no duplicate check, so the same token can appear in several rows.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.ProfileOffline;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class TableDeletedProfile, handle deleted_profile table operations.
 */
public class TableDeletedProfile extends ADataBase {

	public static final String TABLE_NAME = "deleted_profile";

	public static final String KEY_TOKEN = "token";

	public static final String QUERY_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + " TEXT PRIMARY KEY" + ", " + KEY_TOKEN + " TEXT" + ")";

	public TableDeletedProfile(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public void insert(String token) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ID, getLastIdIncremented());
		initialValues.put(KEY_TOKEN, token);

		mDb.insert(TABLE_NAME, null, initialValues);
	}

	@Override
	protected List<ProfileOffline> parseCursorToList(Cursor cursor) {
		List<ProfileOffline> objects = new ArrayList<ProfileOffline>();
		try {
			// A failing row ends the loop. The exception is logged, earlier rows are kept, and the
			// cursor is closed either way.
			while (cursor.moveToNext()) {
				objects.add(populateObject(cursor));
			}
		} catch (Exception e) {
			DLog.e(ADataBase.class.getSimpleName(), ADataBase.class.getSimpleName(), e);
		} finally {
			cursor.close();
		}
		return objects;
	}

	private ProfileOffline populateObject(Cursor cursor) {

		int idColumnIndex = cursor.getColumnIndexOrThrow(KEY_ID);
		int keyTokenIndex = cursor.getColumnIndexOrThrow(KEY_TOKEN);

		int id = cursor.getInt(idColumnIndex);
		String token = cursor.getString(keyTokenIndex);

		// Only id and token are set; every other ProfileOffline field keeps the value its
		// no-argument constructor gives it.
		ProfileOffline object = new ProfileOffline();
		object.setId(id);
		object.setToken(token);

		return object;
	}

}
