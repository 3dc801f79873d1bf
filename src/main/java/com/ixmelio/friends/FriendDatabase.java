/*
 * Keeps a local full-text-searchable copy of the signed-in user's friends, each row holding a
 * name, a uid and a conversation key. It answers cursor queries by row id, by name prefix, or for
 * all rows. The table is filled once, right after it is created, from a single Firebase read. A
 * shared-preferences flag records whether that fill finished, and onOpen drops and rebuilds the
 * table when it did not. Queries go through a projection map that also exposes the columns a
 * search-suggestion provider expects, and upsert finds rows by friend uid.
 */
package com.ixmelio.friends;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.providers.FriendProvider;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.PrefsHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class FriendDatabase {

    private static final String TAG = LogTags.tag("FriendDatabase");

    private static final String KEY_FRIEND_NAME = "friend_name";
    private static final String KEY_FRIEND_UID = "friend_uid";
    private static final String KEY_FRIEND_CONVKEY = "friend_convkey";

    private final FriendOpenHelper dbHelper;

    /**
     * Requested columns are translated through these entries. _id comes from the FTS table's
     * implicit rowid, and the suggestion columns alias the name and uid so search can show a name
     * and carry the uid as intent data.
     */
    private static final HashMap<String, String> PROJECTION_MAP = buildProjectionMap();

    public FriendDatabase(Context context) {
        this.dbHelper = new FriendOpenHelper(context);
    }

    private static HashMap<String, String> buildProjectionMap() {
        HashMap<String, String> map = new HashMap<>();

        map.put(KEY_FRIEND_CONVKEY, KEY_FRIEND_CONVKEY);
        map.put(KEY_FRIEND_UID, KEY_FRIEND_UID);
        map.put(KEY_FRIEND_NAME, KEY_FRIEND_NAME);
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, KEY_FRIEND_UID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, KEY_FRIEND_NAME + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_QUERY, KEY_FRIEND_NAME + " AS " + SearchManager.SUGGEST_COLUMN_QUERY);
        return map;
    }

    // query by rowID
    public Cursor queryByRowId(String rowIdStr, String[] proj) {
        // The row id arrives as text and is bound as an argument.
        return queryTable("rowid = ?", new String[]{rowIdStr}, proj);
    }

    // query by friend's name
    public Cursor queryByName(String query, String[] proj) {
        // MATCH on the name column does an FTS3 token search, and the appended "*" makes it a
        // prefix match. For example, "ann" becomes "ann*" and finds "Anna Lee".
        String selection = KEY_FRIEND_NAME + " MATCH ?";
        String[] selectionArgs = new String[] {query+"*"};

        return queryTable(selection, selectionArgs, proj);
    }


    public Cursor queryAll(String[] proj) {
        // A null selection returns every row.
        return queryTable(null, null, proj);
    }

    private Cursor queryTable(String selection, String[] selectionArgs, String[] proj) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FriendOpenHelper.FRIEND_VIRTUAL_TABLE);
        builder.setProjectionMap(PROJECTION_MAP);

        // Group, having and sort are all null, so rows come back in whatever order the table
        // returns them.
        return builder.query(dbHelper.getReadableDatabase(), proj, selection, selectionArgs,
                null, null, null);
    }

    public long upsert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = KEY_FRIEND_UID + " = ?";
        // A missing uid becomes the text "null" here, and that text is then looked up as a uid.
        String[] whereArgs = new String[]{String.valueOf(values.getAsString(KEY_FRIEND_UID))};
        Cursor c = queryTable(whereClause, whereArgs, new String[]{BaseColumns._ID, KEY_FRIEND_NAME});
        long id;
        // An existing uid updates every row with that uid and returns the first row's rowid.
        // Otherwise the method returns the insert's new rowid, or -1 if the insert fails.
        if (c.moveToFirst()) {
            // found an existing friend
            Log.d(TAG, "updating " + c.getString(c.getColumnIndex(KEY_FRIEND_NAME)));
            updateFriends(values, whereClause, whereArgs);
            id = c.getLong(c.getColumnIndex(BaseColumns._ID));
            c.close();
        } else {
            Log.d(TAG, "fresh insert");
            // The cursor is closed on both paths before the method returns.
            c.close();
            id = db.insert(FriendOpenHelper.FRIEND_VIRTUAL_TABLE, null, values);
        }
        return id;
    }

    public int deleteFriends(String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Selection and arguments pass straight through, so a null selection deletes every row;
        // the method returns the count removed.
        return db.delete(FriendOpenHelper.FRIEND_VIRTUAL_TABLE, selection, selectionArgs);
    }

    public int updateFriends(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows changed.
        return db.update(FriendOpenHelper.FRIEND_VIRTUAL_TABLE, values, selection, selectionArgs);
    }

    public static class FriendOpenHelper extends SQLiteOpenHelper {

        private static final String TAG = LogTags.tag("FriendOpenHelper");

        private static final String DB_NAME = "friends";
        private static final int DATABASE_VERSION = 1;
        /**
         * Declared in the nested helper but read by the outer class for every query and write.
         */
        private static final String FRIEND_VIRTUAL_TABLE = "FTSfriends";

        /**
         * FTS3 stores all three columns as text and adds the rowid that the projection exposes as
         * _id.
         */
        private static final String FRIEND_TABLE_CREATE =
            "CREATE VIRTUAL TABLE " + FRIEND_VIRTUAL_TABLE +
            " USING fts3 (" +
                KEY_FRIEND_NAME + ", " +
                KEY_FRIEND_UID + ", " +
                KEY_FRIEND_CONVKEY +
            ");";

        /**
         * Set by onCreate and onOpen; insertFriend and clearFriends need the helper to have been
         * opened first.
         */
        private SQLiteDatabase database;
        private Query friendsReference;
        private Context context;
        private ValueEventListener listener;

        public FriendOpenHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        // called when database is created for first time
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The flag is cleared synchronously before the table is built, so a fill cut short
            // leaves it false and the next onOpen rebuilds the table.
            PrefsHelper.getPrefs(context).edit().putBoolean("pref_check_list", false).commit();
            Log.d(TAG, "onCreate");
            database = db;
            database.execSQL(FRIEND_TABLE_CREATE);
            final String userId = FirebaseRefs.currentUid();
            // Without a signed-in user the table stays empty and the flag stays false.
            if (userId != null) {
                friendsReference = FirebaseRefs.friendsQuery(userId);
                listener = friendsReference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // TODO: what if no friends
                        friendsReference.removeEventListener(this);
                        listener = null;
                        Log.d(TAG, "frech friend list; removing sync friends");
                        // Clears the user's sync-friends node on the server once the full list has
                        // arrived.
                        FirebaseRefs.syncFriendsRef(userId).setValue(null);
                        Log.d(TAG, "Adding " + snapshot.getChildrenCount() + " friends to local db");
                        for (DataSnapshot snap : snapshot.getChildren()) {
                            FriendRequest friend = snap.getValue(FriendRequest.class);
                            // insert returns -1 on failure, and a failed row is logged and
                            // skipped.
                            if (insertFriend(snap.getKey(), friend) < 0) {
                                Log.e(TAG, "unable to add friend " + friend.getName());
                            }
                        }
                        Log.d(TAG, "friend local db is setup");
                        // Notifies observers of the friend provider's URI that the rows changed.
                        context.getContentResolver().notifyChange(FriendProvider.contentUri, null);
                        // Only at this point is the fill recorded as done.
                        PrefsHelper.getPrefs(context).edit()
                                .putBoolean("pref_check_list", true)
                                .apply();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e(TAG, "fetch friends: " + error.getMessage());
                    }
                });
            }
        }

        // called when the database is opened
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            Log.d(TAG, "onOpen");
            database = db;
            // A non-null listener means a fill is in flight, so the table is not rebuilt under it.
            // On a first open with no signed-in user, onCreate left listener null and the flag
            // false, so the new empty table is dropped and recreated at once.
            if (listener == null && !PrefsHelper.getPrefs(context).getBoolean("pref_check_list", false)) {
                database.execSQL("DROP TABLE IF EXISTS " + FRIEND_VIRTUAL_TABLE);
                onCreate(database);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Any version change discards all local rows and refills them from the server.
            db.execSQL("DROP TABLE IF EXISTS " + FRIEND_VIRTUAL_TABLE);
            onCreate(db);
        }

        public void clearFriends() {
            // Clears the flag so the next onOpen rebuilds the table; until then the table does not
            // exist.
            PrefsHelper.getPrefs(context).edit()
                    .putBoolean("pref_check_list", false)
                    .apply();
            database.execSQL("DROP TABLE IF EXISTS " + FRIEND_VIRTUAL_TABLE);
        }

        private long insertFriend(String uid, FriendRequest friend) {
            // The uid comes from the snapshot key, not from the friend object.
            ContentValues values = new ContentValues();
            values.put(KEY_FRIEND_NAME, friend.getName());
            values.put(KEY_FRIEND_UID, uid);
            values.put(KEY_FRIEND_CONVKEY, friend.getConvKey());
            return database.insert(FRIEND_VIRTUAL_TABLE, null, values);
        }

    }
}
