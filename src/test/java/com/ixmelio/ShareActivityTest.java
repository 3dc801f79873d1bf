/*
 * Drives the share screen under Robolectric and checks that shared text, competitions and user
 * photos become posts in the picked friends' conversations. friends() seeds a signed-in profile
 * and two rows in FriendProvider. share() starts the screen with an intent and lets pending work
 * settle. sendTo() clicks rows by name and then the send button, and post() and
 * newConversationWith() read the results back from messages/ and userChats/. The field me is set
 * by friends() or by a test's own sign-in, and newConversationWith reads it, so one of those must
 * run first.
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.model.Member;
import com.ixmelio.model.Post;
import com.ixmelio.model.User;
import com.ixmelio.providers.FriendProvider;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.MessageSender;
import com.ixmelio.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sharing a text, a photo or a competition to friends picked from the friend cache. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Robolectric's application context, used to start the screen, reach the content resolver and
     * read package metadata.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uid of the signed-in user; newConversationWith looks under userChats/<me>, so it is only
     * valid after friends() or a test's own Seed.signIn().
     */
    private String me;

    /**
     * Signs in with the profile and puts Fay (conversation k<n>, already made) and Gus (no
     * conversation) in the friend cache; returns Fay's conversation key.
     */
    private String friends(Member profile) throws Exception {
        me = Seed.signIn();
        Seed.set("users/" + me, profile);
        // The key is derived from the uid, e.g. uid "u9" gives "ku9", and is passed to
        // createConversation next, so the conversation exists before the screen opens.
        String fayKey = "k" + me;
        // Because Fay's conversation is made in advance, sharing to her must write into fayKey
        // rather than open a new conversation.
        MessageSender.createConversation(new User("Me", User.Gender.MALE), me, new User("Fay", User.Gender.FEMALE), "fay", fayKey);
        // Loads the profile just seeded; whether it is a User or a Member is what the voter test
        // varies.
        CurrentUserProfile.fetchProfile(null);
        friend("fay", "Fay", fayKey);
        // Gus gets a null conversation key, so a share to him has no conversation to reuse;
        // newConversationWith finds whatever one the send makes.
        friend("gus", "Gus", null);
        // Lets the provider inserts and database callbacks finish before the screen is started.
        ProfileActivityTest.settle();
        return fayKey;
    }

    /**
     * Inserts one friend row with uid, display name and conversation key columns; a null key is
     * stored as a null value.
     */
    private void friend(String uid, String name, String convKey) {
        ContentValues values = new ContentValues();
        values.put("friend_uid", uid);
        values.put("friend_name", name);
        values.put("friend_convkey", convKey);
        context.getContentResolver().insert(FriendProvider.contentUri, values);
    }

    private ShareActivity share(Intent intent) throws Exception {
        // Retargets the given intent at ShareActivity, keeping its action, type and extras, so
        // each test only builds the share request.
        ShareActivity share = Screens.start(intent.setClass(context, ShareActivity.class));
        ProfileActivityTest.settle();
        return share;
    }

    private static List<String> rows(ShareActivity share) {
        // Row names in the order the list shows them, read from each row's R.id.name view.
        return Screens.texts(share.findViewById(R.id.search_list), R.id.name);
    }

    /** Picks the listed friends by name and taps the send button. */
    private static void sendTo(ShareActivity share, String... names) throws Exception {
        ListView list = share.findViewById(R.id.search_list);
        for (String name : names) {
            // The index is looked up in the rows shown now, which a search query can narrow, so
            // names must be visible when sendTo runs.
            int row = rows(share).indexOf(name);
            // Position and id are both passed as the row index.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        // Send is tapped only after every name is picked, so one tap shares to all of them.
        share.findViewById(R.id.btn_action).performClick();
        ProfileActivityTest.settle();
    }

    /** The one post in the conversation. */
    private static Post post(String convKey) {
        DataSnapshot messages = Screens.read("messages/" + convKey);
        // Demands exactly one message, so a duplicate post from one share fails here.
        assertEquals(1, messages.getChildrenCount());
        return messages.getChildren().iterator().next().getValue(Post.class);
    }

    private String newConversationWith(String uid) {
        // Scans userChats/<me> for the entry whose otherId equals uid and returns that entry's
        // key, which is also the conversation key under messages/; with no match the result is
        // null, as the voter test expects for Gus.
        for (DataSnapshot chat : Screens.read("userChats/" + me).getChildren())
            if (uid.equals(chat.child("otherId").getValue()))
                return chat.getKey();
        return null;
    }

    @Test
    public void textReachesEveryPickedFriend() throws Exception {
        String fayKey = friends(new User("Me", User.Gender.MALE));
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        // The shared text is echoed in the screen's shared_text view before anything is sent.
        assertEquals(Arrays.asList("hello"), Screens.texts(share.getWindow().getDecorView(), R.id.shared_text));
        assertEquals(Arrays.asList("Fay", "Gus"), rows(share));
        SearchView search = Screens.views(share, SearchView.class).get(0);
        // With submit false the query only filters the list; "gu" leaves Gus alone.
        search.setQuery("gu", false);
        ProfileActivityTest.settle();
        assertEquals(Arrays.asList("Gus"), rows(share));
        // Clearing the query brings Fay back, so sendTo can find both rows.
        search.setQuery("", false);
        ProfileActivityTest.settle();

        sendTo(share, "Fay", "Gus");
        assertEquals("hello", post(fayKey).getText());
        // Gus had no key, so his post sits in a conversation created during the send.
        assertEquals(Post.TYPE_TEXT, post(newConversationWith("gus")).getType());
        assertEquals("hello", post(newConversationWith("gus")).getText());
        assertTrue(share.isFinishing());
    }

    @Test
    public void competitionAndPhotoArePosted() throws Exception {
        String fayKey = friends(new User("Me", User.Gender.MALE));
        // Custom competition action: the id and title extras become the post's text and name, as
        // the asserts below check.
        ShareActivity share = share(new Intent("com.ixmelio.action_share_comp")
                .putExtra("extra_comp_id", "c1").putExtra("extra_comp_title", "Best smile"));
        sendTo(share, "Fay");
        assertEquals(Post.TYPE_COMP, post(fayKey).getType());
        assertEquals("c1", post(fayKey).getText());
        assertEquals("Best smile", post(fayKey).getName());
        assertTrue(share.isFinishing());

        // Seeds Ann's stored picture for the same 1000 value the next intent carries, so the
        // screen has an image to show in shared_image.
        ProfileActivityTest.storedPicture("ann", "p1", 1000, 0);
        share = share(new Intent("com.ixmelio.action_share_user")
                .putExtra("extra_user_id", "ann").putExtra("extra_user_pohto", 1000L).putExtra("extra_user_name", "Ann"));
        assertNotNull(((ImageView) share.findViewById(R.id.shared_image)).getDrawable());
        sendTo(share, "Gus");
        Post photo = post(newConversationWith("gus"));
        assertEquals(Post.TYPE_USER_IMAGE, photo.getType());
        assertEquals("Ann", photo.getName());
        // The text is the uid followed by a number; removing "ann" leaves the number, e.g.
        // "ann1234" gives 1234, and rebuilding with buildSharedTextField must give the same text
        // back.
        long copied = Long.parseLong(photo.getText().replace("ann", ""));
        assertEquals(Post.buildSharedTextField("ann", copied), photo.getText());
        // The picture must exist under shared/<me>/<number>.jpg, a path owned by the sender rather
        // than by Ann.
        assertTrue(FirebaseStorage.getInstance().getReference("shared/" + me + "/" + copied + ".jpg").getStream().isSuccessful());
    }

    @Test
    public void aVoterSharesOnlyWhereAConversationExists() throws Exception {
        // Same friends, but the profile is a Member rather than a User.
        String fayKey = friends(new Member("Me"));
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        sendTo(share, "Fay", "Gus");
        assertEquals("hello", post(fayKey).getText());
        // No conversation with Gus was created, yet Fay's post above went through.
        assertNull(newConversationWith("gus"));
        assertTrue("Gus is left out", share.isFinishing());
    }

    @Test
    public void unsupportedSharesFinish() throws Exception {
        friends(new User("Me", User.Gender.MALE));
        // Each of these makes the screen finish at start: a view action, a send of an image type,
        // and a user share carrying only the id extra.
        for (Intent intent : Arrays.asList(new Intent(Intent.ACTION_VIEW),
                new Intent(Intent.ACTION_SEND).setType("image/png"),
                new Intent("com.ixmelio.action_share_user").putExtra("extra_user_id", "ann")))
            assertTrue(intent.toString(), share(intent).isFinishing());
        // Plain text with no EXTRA_TEXT still opens the screen; it only finishes at send, and
        // nothing is written under messages.
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertFalse(share.isFinishing());
        sendTo(share, "Fay");
        assertTrue("nothing to share", share.isFinishing());
        assertFalse(Screens.read("messages").exists());
    }

    @Test
    public void syncTasksChangeTheFriendList() throws Exception {
        friends(new User("Me", User.Gender.MALE));
        // After the profile and friends are loaded the pref_check_list flag is on.
        assertTrue(PrefsHelper.getPrefs(context).getBoolean("pref_check_list", false));
        Map<String, Object> add = new HashMap<>();
        // The entry with task 1001 and a name adds Hal, and the 1002 entry on fay removes her, as
        // the asserted list Gus, Hal shows.
        add.put("task", 1001);
        add.put("name", "Hal");
        Seed.set("syncFriends/" + me + "/hal", add);
        Seed.set("syncFriends/" + me + "/fay/task", 1002);
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals(Arrays.asList("Gus", "Hal"), rows(share));
        // Sync entries are deleted once the screen has applied them.
        assertFalse(Screens.read("syncFriends/" + me).exists());
    }

    /** The searchable info that the system's SearchManager hands the search box. */
    private SearchableInfo searchable() throws Exception {
        // getActivityMetaData is not public API, so it is reached by reflection; it reads the
        // activity's searchable metadata the way SearchManager does.
        return (SearchableInfo) SearchableInfo.class
                .getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class)
                .invoke(null, context, context.getPackageManager().getActivityInfo(
                        new ComponentName(context, ShareActivity.class), PackageManager.GET_META_DATA), 0);
    }

    /** The suggest_text_1 of each row of the suggestion cursor. */
    private static List<String> suggestions(Cursor cursor) {
        List<String> texts = new ArrayList<>();
        // Rewinding to -1 first makes the loop read every row even if the cursor was already
        // moved.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); )
            texts.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        return texts;
    }

    @Test
    public void firstScreenListsTheFriendsAndAPickedSuggestionLeavesThatFriendToShareWith() throws Exception {
        me = Seed.signIn();
        Seed.set("users/" + me, new User("Me", User.Gender.MALE));
        CurrentUserProfile.fetchProfile(null);
        for (String name : Arrays.asList("Omar", "Olga", "Zed"))
            Seed.set("friends/" + me + "/" + name.toLowerCase(), new FriendRequest(1001, name, null));
        // the search box suggests only while its window shows, as the screen's does on a phone
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ShareActivity share;
        try {
            share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        } finally {
            // Cleared in finally so later tests do not get visible windows, even if starting the
            // screen throws.
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
        // The list is sorted by name, so Olga comes before Omar even though they were seeded in
        // the other order.
        assertEquals(Arrays.asList("Olga", "Omar", "Zed"), rows(share));

        SearchView search = Screens.views(share, SearchView.class).get(0);
        // Hands the search box the screen's own searchable config, so it queries the friend
        // suggestion provider.
        search.setSearchableInfo(searchable());
        search.setQuery("o", false);
        ProfileActivityTest.settle();
        AutoCompleteTextView box = Screens.views(search, AutoCompleteTextView.class).get(0);
        List<String> suggested = suggestions(((CursorAdapter) box.getAdapter()).getCursor());
        // "o" matches Olga and Omar but not Zed.
        assertEquals(Arrays.asList("Olga", "Omar"), suggested);
        // Picking a suggestion starts an ACTION_SEARCH intent instead of filtering in place; the
        // test hands that intent back through onNewIntent because the screen is already open.
        box.getOnItemClickListener().onItemClick(null, null, suggested.indexOf("Omar"), 0);
        Intent picked = Screens.started(share);
        assertEquals(Intent.ACTION_SEARCH, picked.getAction());
        assertEquals("Omar", picked.getStringExtra(SearchManager.QUERY));
        share.onNewIntent(picked);
        ProfileActivityTest.settle();
        assertEquals(Arrays.asList("Omar"), rows(share));
        sendTo(share, "Omar");
        // Omar had no conversation before, so the post lands in a new one.
        assertEquals("hi", post(newConversationWith("omar")).getText());
    }

    @Test
    public void aSearchOpensTheScreenWithTheFriendsItFinds() throws Exception {
        friends(new User("Me", User.Gender.MALE));
        // A screen opened by a search intent filters at once and shows the query in its search
        // box.
        ShareActivity share = share(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gu"));
        assertEquals(Arrays.asList("Gus"), rows(share));
        assertEquals("gu", Screens.views(share, SearchView.class).get(0).getQuery().toString());
    }

    @Test
    public void searchSuggestsFriendsAndKeepsRecentQueries() throws Exception {
        SearchableInfo searchable = searchable();
        assertEquals("com.ixmelio.providers.FriendProvider", searchable.getSuggestAuthority());
        // With this selection, the typed text reaches the provider as the single selection
        // argument.
        assertEquals(" ?", searchable.getSuggestSelection());

        // Saves "gus" in queries-only mode through the platform's recent-suggestions helper.
        new SearchRecentSuggestions(context, "com.ixmelio.providers.RecentSuggestionProvider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery("gus", null);
        ProfileActivityTest.settle();
        // Queries the recent provider the way the search box does, with "g" as the selection
        // argument; the saved "gus" must match it.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(
                "content://com.ixmelio.providers.RecentSuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"g"}, null)) {
            assertEquals(Arrays.asList("gus"), suggestions(cursor));
        }
    }
}
