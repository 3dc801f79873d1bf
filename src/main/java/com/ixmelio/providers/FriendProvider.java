/*
 * Exposes the friends table through a content provider. A UriMatcher maps each incoming Uri to a
 * code, query and getType dispatch on that code, and the private query helpers read through the
 * FriendDatabase helper created in onCreate. Reads return cursors with a notification Uri under
 * contentUri, and insert, update and delete notify Uris under it, so open list cursors are told to
 * reload after each write. Each write takes one Uri shape only: insert takes the friends
 * collection, while update and delete take friends/uid/{uid} and always limit the caller's
 * selection to that uid.
 */
package com.ixmelio.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.ixmelio.friends.FriendDatabase;
import com.ixmelio.util.LogTags;

public class FriendProvider extends ContentProvider {

    private static final String logTag = LogTags.tag("FriendProvider");

    /**
     * Cursors from queryAll and queryFilter watch this Uri, and insert, update and delete notify
     * a Uri beneath it, e.g. friends/7. Cursors watch descendants of their notification Uri, so
     * those cursors refresh.
     */
    public static final Uri contentUri = Uri.parse("content://com.ixmelio.providers.FriendProvider/friends");
    /**
     * Matched as FILTER rather than FRIEND, because the # in friends/# matches only digits; the
     * filter text itself travels in selectionArgs[0].
     */
    public static final Uri filterUri = Uri.withAppendedPath(contentUri, "filter");

    /**
     * Built once per class load, it maps paths under the provider authority to the codes below and
     * answers NO_MATCH for anything else, which each Uri-taking method rejects with
     * IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * Created in onCreate and shared by every query and write; all SQL goes through it.
     */
    private FriendDatabase dbHelper;

    private static final int FILTER = 0;
    private static final int FRIEND = 1;
    private static final int SEARCH = 2;
    private static final int FRIENDS = 3;
    private static final int UID = 4;

    public static Uri uriForUid(String uid) {
        return Uri.withAppendedPath(contentUri, "uid/"+uid);
    }

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.ixmelio.providers.FriendProvider";

        matcher.addURI(authority, "friends", FRIENDS);
        matcher.addURI(authority, "friends/#", FRIEND);
        matcher.addURI(authority, "friends/uid/*", UID);

        matcher.addURI(authority, "friends/filter",FILTER);
        // Both the bare suggestion path and one with a trailing segment route to SEARCH; either
        // way the text searched comes from selectionArgs[0], not from the path.
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);


        return matcher;
    }


    @Override
    public boolean onCreate() {
        dbHelper = new FriendDatabase(getContext());
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case FRIEND :
                cursor = queryById(uri);
                break;
            case SEARCH :
                // Only a null array is rejected; an empty array still reaches selectionArgs[0] and
                // throws ArrayIndexOutOfBoundsException.
                if (selectionArgs == null)
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                cursor = querySuggestions(selectionArgs[0]);
                break;
            case FILTER :
                if (selectionArgs == null)
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                cursor = queryFilter(selectionArgs[0]);
                break;
            case FRIENDS :
                cursor = queryAll();
                break;
            default :
                // UID Uris are meant for update and delete; a query on one also ends here.
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        return cursor;
    }

    private Cursor queryById(Uri uri) {
        // The matcher guaranteed this segment is all digits, e.g. "7" for friends/7, so
        // Long.valueOf below fails only on a number too large for a long.
        final String id = uri.getLastPathSegment();
        final String[] projection = {
                "friend_uid",
                "friend_name",
                "friend_convkey"
        };

        final Cursor cursor = dbHelper.queryByRowId(id, projection);
        // Only a notifyChange on friends/7 or a Uri beneath it reaches this cursor; insert
        // notifies such a Uri for the row it writes.
        Uri notificationUri = ContentUris.withAppendedId(contentUri, Long.valueOf(id));
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);

        return cursor;
    }

    private Cursor querySuggestions(String filter) {
        // Lowercased before the lookup, so "Ann" and "ANN" both search for "ann".
        final String query = filter.toLowerCase();
        final String[] projection = {
                "_id",
                "friend_uid",
                "friend_name",
                "friend_convkey",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_QUERY,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };

        // Unlike queryFilter and queryAll, no notification Uri is set on this result, so it does
        // not reload after writes.
        return dbHelper.queryByName(query, projection);
    }

    private Cursor queryFilter(String filter) {
        final String query = filter.toLowerCase();
        final String[] projection = {
                "_id",
                "friend_uid",
                "friend_name",
                "friend_convkey"
        };

        Cursor cursor = dbHelper.queryByName(query, projection);
        // Watching contentUri, this cursor reloads after any write the provider notifies.
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
        return  cursor;
    }

    private Cursor queryAll() {
        final String[] projection = {
                "_id",
                "friend_uid",
                "friend_name",
                "friend_convkey"
        };

        Cursor cursor = dbHelper.queryAll(projection);
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
        return cursor;
    }


    @Override
    public String getType(Uri uri) {
        String returnType;

        switch (uriMatcher.match(uri)) {
            case FRIEND :
                // Single row for friends/#; FILTER and FRIENDS share the directory type below.
                returnType = "vnd.android.cursor.item/com.ixmelio.providers";
                break;
            case SEARCH :
                returnType = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case FILTER :
            case FRIENDS :
                returnType = "vnd.android.cursor.dir/com.ixmelio.providers";
                break;
            default :
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return returnType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != FRIENDS)
            throw new IllegalArgumentException("Unknown URI on insert " + uri);

        if (values == null)
            throw new IllegalArgumentException("ContentValues instance is null");

        Uri returnUri;
        long rowId = dbHelper.upsert(values);

        // A negative row id from upsert is taken as failure and raised as SQLException, so no
        // change is notified.
        if (rowId < 0)
            throw new SQLException("Failed to insert row into " + uri);

        // added successfully, return the uri appended with the rowId
        returnUri = ContentUris.withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(returnUri, null);

        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != UID)
            throw new IllegalArgumentException("Unknown URI on delete " + uri);

        int rowsDeleted;
        // Segments of friends/uid/abc are [friends, uid, abc], so index 2 is the uid; the UID
        // match above guarantees three segments.
        final String friendUid = uri.getPathSegments().get(2);

        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
        // delete beyond this uid: "a=? OR b=?" becomes friend_uid=? AND (a=? OR b=?).
        final String uidSelection = "friend_uid=?"
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

        rowsDeleted = dbHelper.deleteFriends(uidSelection, withUidArg(friendUid, selectionArgs));
        // The change is notified whatever the row count, including 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != UID)
            throw new IllegalArgumentException("Unknown URI on delete " + uri);

        final String friendUid = uri.getPathSegments().get(2);

        // Same uid scoping as delete, so an update never touches rows of another uid.
        final String uidSelection = "friend_uid=?"
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

        final int rowsUpdated = dbHelper.updateFriends(values, uidSelection, withUidArg(friendUid, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    // the uid is bound as the first argument, followed by the caller's selection arguments
    private static String[] withUidArg(String friendUid, String[] selectionArgs) {
        if (selectionArgs == null)
            return new String[]{friendUid};

        // One slot longer than the caller's array: [x, y] with uid abc becomes [abc, x, y],
        // matching the leading friend_uid=? placeholder.
        final String[] args = new String[selectionArgs.length + 1];
        args[0] = friendUid;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
