/*
 * Keeps profile descriptions in the profile table, keyed by guid and stored with a token.
 * replaceOrInsert is the entry point for writing. It looks the guid up and either updates the
 * description of the row it finds or falls back to insert, which takes a new id from
 * getLastIdIncremented. Rows are read back as ProfileOffline objects through parseCursorToList and
 * populateObject.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ProfileOffline;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class TableProfileAdapter extends ADataBase {

    private static final String TAG = TableProfileAdapter.class.getSimpleName();

    public TableProfileAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }


    public static final String KEY_GUID = "guid";
    public static final String KEY_DESC = "desc";
    public static final String KEY_TOKEN = "token";
    public static final String TABLE_NAME = "profile";
    /**
     * _id is TEXT here, yet populateObject reads it with getInt.
     */
    public static final String QUERY_CREATE_TABLE =
            "CREATE TABLE "
                    + TABLE_NAME
                    + " ( _id TEXT PRIMARY KEY, "
                    + KEY_GUID + " TEXT, "
                    + KEY_DESC + " TEXT, "
                    + KEY_TOKEN + " TEXT"
                    + ")";

    /**
     * Adds a row without checking whether the guid already exists; replaceOrInsert does that check
     * before calling it.
     */
    public void insert(ProfileInfo profile, String token) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", getLastIdIncremented());
        initialValues.put(KEY_GUID, profile.getGuid());
        initialValues.put(KEY_DESC, profile.getDescription());
        initialValues.put(KEY_TOKEN, token);
        mDb.insert(TABLE_NAME, null, initialValues);
    }

    @Override
    protected List<ProfileOffline> parseCursorToList(Cursor cursor) {
        List<ProfileOffline> list = new ArrayList<ProfileOffline>();
        try {
            while (cursor.moveToNext()) {
                list.add(populateObject(cursor));
            }
        } catch (Exception e) {
            DLog.e(TAG, TAG, e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row.
     */
    private ProfileOffline populateObject(Cursor cursor) {
        int _idIndex = cursor.getColumnIndexOrThrow("_id");
        int _guidIndex = cursor.getColumnIndexOrThrow(KEY_GUID);
        int _descIndex = cursor.getColumnIndexOrThrow(KEY_DESC);
        int _tokenIndex = cursor.getColumnIndexOrThrow(KEY_TOKEN);
        int _id = cursor.getInt(_idIndex);
        String _guid = cursor.getString(_guidIndex);
        String _desc = cursor.getString(_descIndex);
        String _token = cursor.getString(_tokenIndex);

        ProfileOffline profileOffline = new ProfileOffline();
        profileOffline.setId(_id);
        profileOffline.setDescription(_desc);
        profileOffline.setGuid(_guid);
        profileOffline.setToken(_token);
        return profileOffline;
    }

    /**
     * The guid is bound through String.valueOf, so a null guid looks for the text "null".
     */
    public void replaceOrInsert(ProfileInfo profile, String token) {
        Cursor cursor = mDb.rawQuery("select * from " + TABLE_NAME + " where " + KEY_GUID
                + "=?", new String[]{String.valueOf(profile.getGuid())});
        // Only the first matching row is updated, and only its description changes; the stored
        // token is kept even when a different token is passed in.
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            ProfileOffline entity = populateObject(cursor);
            String where = "_id=" + entity.getId();
            ContentValues cv = new ContentValues();
            cv.put(KEY_DESC, profile.getDescription());
            int rowAffected = mDb.update(TABLE_NAME, cv, where, null);
            DLog.e(TAG, "replaceOrInsert UPDATE");
            DLog.e(TAG, "replaceOrInsert rowAffected " + rowAffected);
        } else {
            // No row has this guid yet, so a new row is inserted with the given token.
            insert(profile, token);
        }
        // The cursor is closed after both branches, once it is no longer needed.
        cursor.close();
    }
}
