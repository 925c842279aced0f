/*
 * Keeps PI values in the pi_numbers table, each with a flag that records whether it has been sent.
 * insert adds a row with an id from getLastIdIncremented, updateSend sets the flag on one row, and
 * the fetch methods read rows through parseCursorToList. exists lets a caller check for a PI value
 * before inserting it.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rennobex.parrotaudiosuite.entity.PiNumber;
import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class TablePINumber extends ADataBase {

    public static final String TABLE_NAME = "pi_numbers";
    public static final String KEY_PI = "pi";
    public static final String KEY_SEND = "pi_is_send";

    /**
     * _id is an INTEGER key here, and pi_is_send holds 0 or 1.
     */
    public static final String QUERY_CREATE_TABLE =
            "CREATE TABLE "
                    + TABLE_NAME
                    + " ( _id  INTEGER PRIMARY KEY, "
                    + KEY_PI + " TEXT, "
                    + KEY_SEND + " INTEGER"
                    + ")";

    public TablePINumber(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Stores the sent flag as 1 or 0 and logs the new id together with mDb.insert's result (the
     * row id, or -1 when the insert fails).
     */
    public void insert(PiNumber piNumber) {
        ContentValues initialValues = new ContentValues();
        long id = getLastIdIncremented();
        initialValues.put("_id", id);
        initialValues.put(KEY_PI, piNumber.getPi());
        initialValues.put(KEY_SEND, piNumber.isSended() ? 1 : 0);
        long rowAffected = mDb.insert(TABLE_NAME, null, initialValues);
        DLog.e(TABLE_NAME, "mDb.insert" + " id " + id + " rowAffected " + rowAffected);
    }

    /**
     * Sets the sent flag to 1 on the row with this _id. The logged count is 0 when no row has that
     * id.
     */
    public void updateSend(int id) {
        String where = "_id=" + id;
        ContentValues cv = new ContentValues();
        cv.put(KEY_SEND, 1);
        int rowAffected = mDb.update(TABLE_NAME, cv, where, null);
        DLog.e(TABLE_NAME, "mDb.update id " + id + " rowAffected " + rowAffected);
    }

    /**
     * Returns rows whose sent flag is still 0; updateSend removes a row from this result.
     */
    public List<PiNumber> fetchAllNotSend() {
        Cursor cursor = mDb.rawQuery("SELECT * from " + TABLE_NAME + " WHERE " + KEY_SEND + " = 0 ", null);
        return parseCursorToList(cursor);
    }


    @Override
    public List<PiNumber> fetchAll() {
        Cursor cursor = mDb.rawQuery("SELECT * from " + TABLE_NAME, null);
        return parseCursorToList(cursor);
    }

    @Override
    protected List<PiNumber> parseCursorToList(Cursor cursor) {
        List<PiNumber> list = new ArrayList<PiNumber>();
        try {
            while (cursor.moveToNext()) {

                int _idIndex = cursor.getColumnIndexOrThrow("_id");
                int _piIndex = cursor.getColumnIndexOrThrow(KEY_PI);
                int _sendIndex = cursor.getColumnIndexOrThrow(KEY_SEND);

                int _id = cursor.getInt(_idIndex);
                String _pi = cursor.getString(_piIndex);
                int _send = cursor.getInt(_sendIndex);

                PiNumber entyti = new PiNumber();
                entyti.setId(_id);
                entyti.setPi(_pi);
                entyti.setSended(_send == 1);
                list.add(entyti);
            }

        } catch (Exception e) {
            DLog.e("ADataBase", "ADataBase", e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Checks whether any row already has this PI value, bound as a parameter. A null PI is bound
     * as the text "null" by String.valueOf.
     */
    public boolean exists(PiNumber piNumberNew) {
        Cursor cursor = mDb.rawQuery("select 1 from " + TABLE_NAME + " where " + KEY_PI
                + "=?", new String[]{String.valueOf(piNumberNew.getPi())});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

}
