/*
 * Robolectric tests of FriendProvider's content paths over a signed-in user's friends seeded in
 * the database. Each test first queries the main path and then idles, because the first query
 * starts filling the cache and the fill finishes only once pending work runs. Reads go through
 * rows, which flattens each row into one string, and writes go through the resolver by uid. Row
 * ids are given in order of arrival and stay with a uid across updates and the deletion of other
 * rows.
 */
package com.ixmelio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.ixmelio.Screens;
import com.ixmelio.Seed;
import com.ixmelio.data.request.FriendRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The friend cache behind FriendProvider, and the provider's paths. */
@RunWith(RobolectricTestRunner.class)
public class FriendProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The rows of the query, each its columns' values joined by spaces. */
    private List<String> rows(Uri uri, String filter) {
        List<String> rows = new ArrayList<>();
        // A null filter passes no selection arguments; otherwise the filter is the only argument,
        // which the filter and suggestion paths take as the search text. The try block closes the
        // cursor when reading ends, normally or not.
        try (Cursor cursor = resolver.query(uri, null, null, filter == null ? null : new String[]{filter}, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.append(i > 0 ? " " : "").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void cacheFillsFromTheFriendsOnFirstUseAndAnswersFilterAndSuggestions() {
        String me = Seed.signIn();
        Seed.set("friends/" + me + "/b1", new FriendRequest(1001, "Bob Stone", "k1"));
        Seed.set("friends/" + me + "/c1", new FriendRequest(1001, "Cat", null));
        Seed.set("friends/" + me + "/d1", new FriendRequest(1002, "Bea", null));
        Seed.set("friends/" + me + "/e1", new FriendRequest(1003, "Ben", null));
        Seed.set("syncFriends/" + me + "/f1", true);

        // The first query starts the fill from friends/<uid>; its result is not checked because
        // the fill completes only after Screens.idle.
        rows(FriendProvider.contentUri, null);
        Screens.idle();
        // Only the two friends seeded with 1001 are cached, numbered 1 and 2 in seeding order, and
        // the fill removes the user's syncFriends entry.
        assertEquals(Arrays.asList("1 b1 Bob Stone k1", "2 c1 Cat null"), rows(FriendProvider.contentUri, null));
        assertFalse(Screens.read("syncFriends/" + me).exists());
        // Matching ignores case and is not tied to the name's start: "B" finds Bob Stone but not
        // Cat, and "sto" finds it through Stone.
        assertEquals(Arrays.asList("1 b1 Bob Stone k1"), rows(FriendProvider.filterUri, "B"));
        assertEquals(Arrays.asList("1 b1 Bob Stone k1"), rows(FriendProvider.filterUri, "sto"));
        // A suggestion row holds the friend's four columns followed by the name twice and the uid.
        assertEquals(Arrays.asList("1 b1 Bob Stone k1 Bob Stone Bob Stone b1"),
                rows(Uri.parse("content://com.ixmelio.providers.FriendProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY), "b"));
    }

    @Test
    public void insertUpdateAndDeleteGoByUid() {
        Seed.signIn();
        rows(FriendProvider.contentUri, null);
        Screens.idle();
        ContentValues bob = new ContentValues();
        bob.put("friend_uid", "b1");
        bob.put("friend_name", "Bob");
        // Insert returns the row's uri under contentUri; inserting the same uid again returns the
        // same uri, so the second insert replaces b1's row and adds its key.
        assertEquals(Uri.withAppendedPath(FriendProvider.contentUri, "1"), resolver.insert(FriendProvider.contentUri, bob));
        bob.put("friend_convkey", "k1");
        assertEquals(Uri.withAppendedPath(FriendProvider.contentUri, "1"), resolver.insert(FriendProvider.contentUri, bob));
        bob.put("friend_uid", "b2");
        resolver.insert(FriendProvider.contentUri, bob);
        // b2 gets the next id, 2, while b1 keeps 1 with its new key.
        assertEquals(Arrays.asList("1 b1 Bob k1", "2 b2 Bob k1"), rows(FriendProvider.contentUri, null));

        ContentValues rename = new ContentValues();
        rename.put("friend_name", "Rob");
        assertEquals(1, resolver.update(FriendProvider.uriForUid("b2"), rename, null, null));
        // The selection is applied on top of the uid: b1 is named Bob, so friend_name=Rob matches
        // nothing and no row is deleted.
        assertEquals(0, resolver.delete(FriendProvider.uriForUid("b1"), "friend_name=?", new String[]{"Rob"}));
        assertEquals(1, resolver.delete(FriendProvider.uriForUid("b1"), null, null));
        // The rename kept b2's id; with b1 gone, "r" finds only Rob.
        assertEquals(Arrays.asList("2 b2 Rob k1"), rows(FriendProvider.filterUri, "r"));
        assertEquals(Arrays.asList("2 b2 Rob k1"), rows(FriendProvider.contentUri, null));
    }

    @Test
    public void filteredCursorHearsInsertUpdateAndDelete() {
        Seed.signIn();
        rows(FriendProvider.contentUri, null);
        Screens.idle();
        List<String> heard = new ArrayList<>();
        // A filtered cursor is watched to show that writes through the main path and the uid path
        // also notify it.
        Cursor filtered = resolver.query(FriendProvider.filterUri, null, null, new String[]{"b"}, null);
        filtered.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                heard.add("changed");
            }
        });
        ContentValues bob = new ContentValues();
        bob.put("friend_uid", "b1");
        bob.put("friend_name", "Bob");
        resolver.insert(FriendProvider.contentUri, bob);
        bob.put("friend_name", "Rob");
        resolver.update(FriendProvider.uriForUid("b1"), bob, null, null);
        resolver.delete(FriendProvider.uriForUid("b1"), null, null);
        Screens.idle();
        // Insert, update and delete each fire the observer once.
        assertEquals(Arrays.asList("changed", "changed", "changed"), heard);
        filtered.close();
    }
}
