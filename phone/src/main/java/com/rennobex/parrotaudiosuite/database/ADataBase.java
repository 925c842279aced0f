/*
 * Opens the SQLite file named by DATABASE_NAME and gives table-agnostic helpers to subclasses,
 * which name their table through getTableName. The constructor saves the context in a static field
 * shared by every instance and calls open(). open() builds a DbHelper and takes a writable
 * database, or falls back to opening the file by path. Queries and deletes run on mDb; after
 * close() both fields are null, so open() must run again before any query. DbHelper creates the
 * whole schema for a new file and moves an older file up one version per recursive onUpgrade call
 * until CURRENT_VERSION.
 */
package com.rennobex.parrotaudiosuite.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennobex.parrotaudiosuite.util.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for DB.<br/>
 * <p/>
 */
public class ADataBase {
    /**
     * These are schema versions; each onUpgrade branch handles the step from one of them to the
     * next.
     */
    public static final int DATABASE_VERSION_10 = 10;
    public static final int DATABASE_VERSION_11 = 11;
    public static final int DATABASE_VERSION_12 = 12;
    public static final int DATABASE_VERSION_13 = 13;
    public static final int DATABASE_VERSION_14 = 14;
    public static final int DATABASE_VERSION_15 = 15;
    public static final int DATABASE_VERSION_16 = 16;
    public static final int DATABASE_VERSION_17 = 17;
    public static final int DATABASE_VERSION_18 = 18;
    public static final int DATABASE_VERSION_19 = 19;
    public static final int DATABASE_VERSION_20 = 20;
    public static final int DATABASE_VERSION_21 = 21;

    /**
     * This is passed to DbHelper as the helper version. Raising it makes the framework call
     * onUpgrade on files stored at a lower version, so a new value needs both a new onUpgrade
     * branch and the matching change in onCreate.
     */
    public static final int CURRENT_VERSION = DATABASE_VERSION_21;

    /**
     * DbHelper and the fallback path in open() both use this file name; they must agree, or the
     * fallback opens a different file.
     */
    protected static final String DATABASE_NAME = "zik2cloud";
    /**
     * This is the primary key column of every table created below, and delete() matches rows on
     * it.
     */
    public static final String KEY_ID = "_id";

    /**
     * This prefix is concatenated directly with a table name, so the trailing space is needed.
     */
    private static final String DROP_IF_EXIST = "DROP TABLE IF EXISTS ";
    /**
     * This table is only dropped, during the upgrade from version 18; neither onCreate nor any
     * upgrade step creates it.
     */
    private static final String TABLE_NAME_RANDOM = "random_presets";
    protected static final String TAG = "ADataBase";
    /**
     * Database helper.
     */
    protected DbHelper mDbHelper;
    /*
       Create/Write database.
     */
    protected SQLiteDatabase mDb;
    /**
     * Context used to open the database.
     */
    protected static Context mContext;

    /**
     * Subclasses return their table name here; fetchAll, isTableEmpty, delete, deleteAll and
     * getLastIdIncremented splice it into SQL unquoted.
     */
    protected String getTableName() {
        return "";
    }

    /**
     * Closes the helper before the database, then sets both fields to null whether or not they
     * were set, so a later open() starts over.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            if (mDb != null) {
                mDb.close();
            }
        }
        mDbHelper = null;
        mDb = null;
    }

    /**
     * The context must be stored before open() runs, because open() reads the static field, not
     * this argument.
     */
    public ADataBase(Context ctx) {
        DLog.d(TAG, "created database class CURRENT_VERSION " + CURRENT_VERSION);
        mContext = ctx;
        open();
    }

    /**
     * Does nothing when both fields are set, so repeated calls are cheap. If either field is null,
     * a fresh helper is made even if the other field still exists.
     */
    public ADataBase open() throws SQLException {
        if (mDbHelper == null || mDb == null) {
            mDbHelper = new DbHelper(mContext);
            try {
                mDb = mDbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                try {
                    // The fallback bypasses the helper, so onCreate and onUpgrade do not run. With
                    // only NO_LOCALIZED_COLLATORS as flags, the file is opened read-write but not
                    // created, so it must already exist at the context's database path.
                    mDb = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DATABASE_NAME).getPath(),
                            null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (SQLiteException ec) {
                    // A second failure is rethrown unchanged; SQLiteException is unchecked, so
                    // callers receive it without a throws clause.
                    throw ec;
                }
            }
        }
        // Returns this so that creating and reopening can be chained.
        return this;
    }

    /**
     * Clears the presets table.
     */
    public void clearAll() {
        // This targets the presets table by name rather than getTableName(), and the null where
        // clause and args remove every row.
        mDb.delete("presets", null, null);
    }

    /**
     * Reads the highest ROWID and returns it plus one: an empty table gives 0 + 1 = 1, and rows
     * with ROWIDs 1, 2 and 7 give 8. In tables with a TEXT _id the ROWID is a separate hidden
     * column. In noise_points and pi_numbers, whose _id is INTEGER PRIMARY KEY, the ROWID is the
     * _id itself.
     */
    protected long getLastIdIncremented() {
        long lastId = 0;
        String query = "SELECT ROWID from " + getTableName() + " order by ROWID DESC limit 1";
        Cursor c = mDb.rawQuery(query, null);
        if (c.moveToFirst()) {
            lastId = c.getLong(0);
        }
        c.close();
        return ++lastId;
    }

    /**
     * Hands the cursor to parseCursorToList, which is responsible for closing it; the element type
     * T is whatever the caller infers, with no check.
     */
    public <T> List<T> fetchAll() {
        Cursor cursor = mDb.rawQuery("SELECT * from " + getTableName(), null);
        return parseCursorToList(cursor);
    }

    /**
     * count(*) always returns exactly one row, so moveToFirst needs no check; the table counts as
     * empty when that count is zero.
     */
    public boolean isTableEmpty() {
        String count = "SELECT count(*) FROM " + getTableName();
        Cursor mcursor = mDb.rawQuery(count, null);
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        mcursor.close();
        return icount <= 0;
    }

    public void delete(String id) {
        // The id is bound as an argument rather than spliced into SQL. A null id becomes the text
        // "null" through String.valueOf, so it matches only an _id stored as that text.
        int rowAffected = mDb.delete(getTableName(), KEY_ID + " = ?", new String[]{String.valueOf(id)});
        DLog.i(TAG, "delete rowAffected=" + rowAffected);
    }


    /**
     * The null where clause deletes every row of the subclass table, and the call returns how many
     * rows were removed.
     */
    public int deleteAll() {
        return mDb.delete(getTableName(), null, null);
    }

    /**
     * The base version closes the cursor and returns a new empty list, so fetchAll yields no rows
     * unless a subclass overrides this. An override should close the cursor too, since fetchAll
     * does not. A failure while closing is logged, not thrown.
     */
    protected <T> List<T> parseCursorToList(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            DLog.e(TAG, e.getMessage(), e);
        }
        return new ArrayList<T>();
    }

    /**
     * Helper class that creates database.
     */
    protected static class DbHelper extends SQLiteOpenHelper {

        /**
         * The null cursor factory keeps the default. On the first getWritableDatabase call, the
         * version given here is compared with the one stored in the file to choose between
         * onCreate and onUpgrade.
         */
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, CURRENT_VERSION);
        }

        /**
         * Runs only for a new file and builds the full current schema directly, so every table
         * here must match the state the upgrade chain leaves at CURRENT_VERSION.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            DLog.d(TAG, "onCreate");

            // presets carries both liked and user_guid, the columns added by the upgrade steps
            // from 14 and 15.
            db.execSQL("CREATE TABLE presets ( "
                            + KEY_ID + " TEXT PRIMARY KEY, "
                            + "preset_type" + " TEXT, "
                            + "name" + " TEXT, "
                            + "eq_bands" + " TEXT, "
                            + "room_angle" + " TEXT, "
                            + "guid" + " TEXT, "
                            + "zik_id" + " INTEGER, "
                            + "room_size" + " INTEGER, "
                            + "genre" + " TEXT, "
                            + "artist" + " TEXT, "
                            + "album" + " TEXT, "
                            + "song" + " TEXT, "
                            + "description" + " TEXT, "
                            + "zik_version" + " TEXT, "
                            + "artist_owner" + " TEXT, "
                            + "fullname" + " TEXT, "
                            + "user_guid" + " TEXT, "
                            + "display_name" + " TEXT, "
                            + "ads_url" + " TEXT, "
                            + "deleted" + " INTEGER, "
                            + "edited" + " INTEGER, "
                            + "shared" + " INTEGER, "
                            + "tagged" + " INTEGER, "
                            + "liked" + " INTEGER, "
                            + "featured_image_path" + " TEXT, "
                            + "image_path" + " TEXT)");

            // INTEGER PRIMARY KEY makes _id an alias of ROWID here, unlike the TEXT keys of the
            // preset tables.
            db.execSQL("CREATE TABLE noise_points ( "
                            + KEY_ID + "  INTEGER PRIMARY KEY, "
                            + "lat" + " FLOAT, "
                            + "lng" + " FLOAT, "
                            + "noise_level" + " INTEGER, "
                            + "time_zone" + " TEXT, "
                            + "local_hours" + " INTEGER, "
                            + "capture_dtm" + " BIGINT" + ")"
            );

            db.execSQL("CREATE TABLE pi_numbers ( "
                            + KEY_ID + "  INTEGER PRIMARY KEY, "
                            + "pi" + " TEXT, "
                            + "pi_is_send" + " INTEGER" + ")"
            );

            // featured_presets keeps a narrower column set, with no fullname, user_guid, deleted,
            // edited, tagged or liked.
            db.execSQL("CREATE TABLE featured_presets ( "
                            + KEY_ID + " TEXT PRIMARY KEY, "
                            + "preset_type" + " TEXT, "
                            + "name" + " TEXT, "
                            + "eq_bands" + " TEXT, "
                            + "room_angle" + " TEXT, "
                            + "guid" + " TEXT, "
                            + "zik_id" + " INTEGER, "
                            + "room_size" + " INTEGER, "
                            + "genre" + " TEXT, "
                            + "artist" + " TEXT, "
                            + "album" + " TEXT, "
                            + "song" + " TEXT, "
                            + "description" + " TEXT, "
                            + "zik_version" + " TEXT, "
                            + "artist_owner" + " TEXT, "
                            + "display_name" + " TEXT, "
                            + "ads_url" + " TEXT, "
                            + "shared" + " INTEGER, "
                            + "featured_image_path" + " TEXT, "
                            + "image_path" + " TEXT)");

            // offline_presets has liked and a token column but no user_guid.
            db.execSQL("CREATE TABLE offline_presets ( "
                            + KEY_ID + " TEXT PRIMARY KEY, "
                            + "preset_type" + " TEXT, "
                            + "name" + " TEXT, "
                            + "eq_bands" + " TEXT, "
                            + "room_angle" + " TEXT, "
                            + "guid" + " TEXT, "
                            + "zik_id" + " INTEGER, "
                            + "room_size" + " INTEGER, "
                            + "genre" + " TEXT, "
                            + "artist" + " TEXT, "
                            + "album" + " TEXT, "
                            + "song" + " TEXT, "
                            + "description" + " TEXT, "
                            + "zik_version" + " TEXT, "
                            + "artist_owner" + " TEXT, "
                            + "fullname" + " TEXT, "
                            + "display_name" + " TEXT, "
                            + "ads_url" + " TEXT, "
                            + "deleted" + " INTEGER, "
                            + "edited" + " INTEGER, "
                            + "shared" + " INTEGER, "
                            + "tagged" + " INTEGER, "
                            + "liked" + " INTEGER, "
                            + "token" + " TEXT, "
                            + "featured_image_path" + " TEXT, "
                            + "image_path" + " TEXT)");
            //TABLE for users liked
            db.execSQL("CREATE TABLE likes ( "
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + "guid" + " TEXT, "
                    + "liked" + " INTEGER, "
                    + "token" + " TEXT)");
            //TABLE for users avatars
            db.execSQL("CREATE TABLE avatar ( "
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + "guid" + " TEXT, "
                    + "avatar" + " TEXT, "
                    + "token" + " TEXT)");
            //TABLE for users desc
            db.execSQL("CREATE TABLE profile ( "
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + "guid" + " TEXT, "
                    + "desc" + " TEXT, "
                    + "token" + " TEXT)");

            // This table holds only an id and a token.
            db.execSQL("CREATE TABLE deleted_profile ( "
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + "token" + " TEXT)");
        }

        /**
         * Each branch applies one version step and recurses with oldVersion + 1; at 21 no branch
         * matches and the recursion ends. For example, from 18 the chain drops random_presets,
         * then 19 creates avatar and profile, 20 creates deleted_profile, and 21 stops. newVersion
         * is passed along but never compared.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DLog.e(TAG, "onUpgrade oldVersion=" + oldVersion + " newVersion=" + newVersion);
            // Versions below 12 jump straight to the step from 12; nothing runs for them
            // individually.
            if (oldVersion < DATABASE_VERSION_12) {
                onUpgrade(db, DATABASE_VERSION_12, newVersion);
            } else if (oldVersion == DATABASE_VERSION_12) {
                // Dropping before recreating discards every featured preset row stored in the old
                // file.
                db.execSQL(DROP_IF_EXIST + "featured_presets");

                db.execSQL("CREATE TABLE featured_presets ( "
                                + KEY_ID + " TEXT PRIMARY KEY, "
                                + "preset_type" + " TEXT, "
                                + "name" + " TEXT, "
                                + "eq_bands" + " TEXT, "
                                + "room_angle" + " TEXT, "
                                + "guid" + " TEXT, "
                                + "zik_id" + " INTEGER, "
                                + "room_size" + " INTEGER, "
                                + "genre" + " TEXT, "
                                + "artist" + " TEXT, "
                                + "album" + " TEXT, "
                                + "song" + " TEXT, "
                                + "description" + " TEXT, "
                                + "zik_version" + " TEXT, "
                                + "artist_owner" + " TEXT, "
                                + "display_name" + " TEXT, "
                                + "ads_url" + " TEXT, "
                                + "shared" + " INTEGER, "
                                + "featured_image_path" + " TEXT, "
                                + "image_path" + " TEXT)"
                );

                // presets is recreated here without liked or user_guid. The steps from 14 and 15
                // drop it again to add those columns, and each time its rows are erased.
                db.execSQL(DROP_IF_EXIST + "presets");

                db.execSQL("CREATE TABLE presets ( "
                                + KEY_ID + " TEXT PRIMARY KEY, "
                                + "preset_type" + " TEXT, "
                                + "name" + " TEXT, "
                                + "eq_bands" + " TEXT, "
                                + "room_angle" + " TEXT, "
                                + "guid" + " TEXT, "
                                + "zik_id" + " INTEGER, "
                                + "room_size" + " INTEGER, "
                                + "genre" + " TEXT, "
                                + "artist" + " TEXT, "
                                + "album" + " TEXT, "
                                + "song" + " TEXT, "
                                + "description" + " TEXT, "
                                + "zik_version" + " TEXT, "
                                + "artist_owner" + " TEXT, "
                                + "fullname" + " TEXT, "
                                + "display_name" + " TEXT, "
                                + "ads_url" + " TEXT, "
                                + "deleted" + " INTEGER, "
                                + "edited" + " INTEGER, "
                                + "shared" + " INTEGER, "
                                + "tagged" + " INTEGER, "
                                + "featured_image_path" + " TEXT, "
                                + "image_path" + " TEXT)"

                );

                // Each recursive call continues with the next version. Without it, later steps
                // would not run, yet the framework would still stamp the file with newVersion
                // after onUpgrade returns.
                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_13) {
                // The table is created without a drop, so this step expects no offline_presets
                // table to exist yet; CREATE TABLE without IF NOT EXISTS fails if one does.
                db.execSQL("CREATE TABLE offline_presets ( "
                                + KEY_ID + " TEXT PRIMARY KEY, "
                                + "preset_type" + " TEXT, "
                                + "name" + " TEXT, "
                                + "eq_bands" + " TEXT, "
                                + "room_angle" + " TEXT, "
                                + "guid" + " TEXT, "
                                + "zik_id" + " INTEGER, "
                                + "room_size" + " INTEGER, "
                                + "genre" + " TEXT, "
                                + "artist" + " TEXT, "
                                + "album" + " TEXT, "
                                + "song" + " TEXT, "
                                + "description" + " TEXT, "
                                + "zik_version" + " TEXT, "
                                + "artist_owner" + " TEXT, "
                                + "fullname" + " TEXT, "
                                + "display_name" + " TEXT, "
                                + "ads_url" + " TEXT, "
                                + "deleted" + " INTEGER, "
                                + "edited" + " INTEGER, "
                                + "shared" + " INTEGER, "
                                + "tagged" + " INTEGER, "
                                + "token" + " TEXT, "
                                + "featured_image_path" + " TEXT, "
                                + "image_path" + " TEXT)"
                );

                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_14) {
                // Adds liked to presets by dropping and recreating the table, so stored presets
                // are lost.
                db.execSQL(DROP_IF_EXIST + "presets");
                db.execSQL("CREATE TABLE presets ( "
                                + KEY_ID + " TEXT PRIMARY KEY, "
                                + "preset_type" + " TEXT, "
                                + "name" + " TEXT, "
                                + "eq_bands" + " TEXT, "
                                + "room_angle" + " TEXT, "
                                + "guid" + " TEXT, "
                                + "zik_id" + " INTEGER, "
                                + "room_size" + " INTEGER, "
                                + "genre" + " TEXT, "
                                + "artist" + " TEXT, "
                                + "album" + " TEXT, "
                                + "song" + " TEXT, "
                                + "description" + " TEXT, "
                                + "zik_version" + " TEXT, "
                                + "artist_owner" + " TEXT, "
                                + "fullname" + " TEXT, "
                                + "display_name" + " TEXT, "
                                + "ads_url" + " TEXT, "
                                + "deleted" + " INTEGER, "
                                + "edited" + " INTEGER, "
                                + "shared" + " INTEGER, "
                                + "tagged" + " INTEGER, "
                                + "liked" + " INTEGER, "
                                + "featured_image_path" + " TEXT, "
                                + "image_path" + " TEXT)"

                );

                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_15) {
                // Adds user_guid the same way, which gives the presets layout that onCreate
                // builds.
                db.execSQL(DROP_IF_EXIST + "presets");
                db.execSQL("CREATE TABLE presets ( "
                                + KEY_ID + " TEXT PRIMARY KEY, "
                                + "preset_type" + " TEXT, "
                                + "name" + " TEXT, "
                                + "eq_bands" + " TEXT, "
                                + "room_angle" + " TEXT, "
                                + "guid" + " TEXT, "
                                + "zik_id" + " INTEGER, "
                                + "room_size" + " INTEGER, "
                                + "genre" + " TEXT, "
                                + "artist" + " TEXT, "
                                + "album" + " TEXT, "
                                + "song" + " TEXT, "
                                + "description" + " TEXT, "
                                + "zik_version" + " TEXT, "
                                + "artist_owner" + " TEXT, "
                                + "fullname" + " TEXT, "
                                + "user_guid" + " TEXT, "
                                + "display_name" + " TEXT, "
                                + "ads_url" + " TEXT, "
                                + "deleted" + " INTEGER, "
                                + "edited" + " INTEGER, "
                                + "shared" + " INTEGER, "
                                + "tagged" + " INTEGER, "
                                + "liked" + " INTEGER, "
                                + "featured_image_path" + " TEXT, "
                                + "image_path" + " TEXT)"

                );

                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_16) {
                // Adds liked to offline_presets by recreating the table, which discards its rows.
                db.execSQL(DROP_IF_EXIST + "offline_presets");
                db.execSQL("CREATE TABLE offline_presets ( "
                                + KEY_ID + " TEXT PRIMARY KEY, "
                                + "preset_type" + " TEXT, "
                                + "name" + " TEXT, "
                                + "eq_bands" + " TEXT, "
                                + "room_angle" + " TEXT, "
                                + "guid" + " TEXT, "
                                + "zik_id" + " INTEGER, "
                                + "room_size" + " INTEGER, "
                                + "genre" + " TEXT, "
                                + "artist" + " TEXT, "
                                + "album" + " TEXT, "
                                + "song" + " TEXT, "
                                + "description" + " TEXT, "
                                + "zik_version" + " TEXT, "
                                + "artist_owner" + " TEXT, "
                                + "fullname" + " TEXT, "
                                + "display_name" + " TEXT, "
                                + "ads_url" + " TEXT, "
                                + "deleted" + " INTEGER, "
                                + "edited" + " INTEGER, "
                                + "shared" + " INTEGER, "
                                + "tagged" + " INTEGER, "
                                + "liked" + " INTEGER, "
                                + "token" + " TEXT, "
                                + "featured_image_path" + " TEXT, "
                                + "image_path" + " TEXT)"

                );
                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_17) {
                //TABLE for users liked
                db.execSQL("CREATE TABLE likes ( "
                        + KEY_ID + " TEXT PRIMARY KEY, "
                        + "guid" + " TEXT, "
                        + "liked" + " INTEGER, "
                        + "token" + " TEXT)");
                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_18) {
                // Removes random_presets and creates nothing in its place.
                db.execSQL(DROP_IF_EXIST + TABLE_NAME_RANDOM);
                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_19) {
                //TABLE for users avatars
                db.execSQL("CREATE TABLE avatar ( "
                        + KEY_ID + " TEXT PRIMARY KEY, "
                        + "guid" + " TEXT, "
                        + "avatar" + " TEXT, "
                        + "token" + " TEXT)");
                //TABLE for users desc
                db.execSQL("CREATE TABLE profile ( "
                        + KEY_ID + " TEXT PRIMARY KEY, "
                        + "guid" + " TEXT, "
                        + "desc" + " TEXT, "
                        + "token" + " TEXT)");
                onUpgrade(db, oldVersion + 1, newVersion);
            } else if (oldVersion == DATABASE_VERSION_20) {
                // This is the last step; the recursive call below reaches 21, matches no branch
                // and returns.
                db.execSQL("CREATE TABLE deleted_profile ( "
                        + KEY_ID + " TEXT PRIMARY KEY, "
                        + "token" + " TEXT)");
                onUpgrade(db, oldVersion + 1, newVersion);
            }

        }
    }

}
