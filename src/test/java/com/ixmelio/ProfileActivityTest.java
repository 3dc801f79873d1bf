/*
 * Drives the profile screen through taps, alert clicks and handed-back activity results under
 * Robolectric, then checks what it wrote to the database and to Firebase Storage. Seed writes the
 * starting data through the same database API the app uses, Screens starts the screens and reads
 * paths back, and the helpers here make one-colour picture files and read stored JPEGs back as
 * bitmaps. Uploads, resizing and Glide run off the main thread, so settle and runUntil alternate
 * between running the main looper and sleeping until their posted callbacks arrive. The checked
 * paths are users/, userStats/, pictures/<uid>/<key> and the storage files
 * <uid>/full|thumb/<timestamp>.jpg and default.jpg.
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StreamDownloadTask;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.fragments.ChatFragment;
import com.ixmelio.fragments.NewFriendRequestDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.model.Engagement;
import com.ixmelio.model.Member;
import com.ixmelio.model.ProfileStats;
import com.ixmelio.model.User;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.FirebaseRefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The profile screen: viewing, adding pictures, becoming a candidate, default and delete. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The two colours a picked picture can have; color() maps a stored JPEG back to one of these
     * two values.
     */
    private static final int GREEN = 0xff00ff00;
    private static final int RED = 0xffff0000;

    static ProfileActivity profile(String uid) {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("extra_user_id", uid));
    }

    /** Writes a picture of one colour to the file, as a gallery or camera app would. */
    static Uri picture(File file, int color) throws Exception {
        // The sizes asserted after an upload follow from these dimensions: 1024 by 768 becomes 512
        // by 384 for the full picture and 256 by 192 for the thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so every pixel of the file keeps
            // the exact colour.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Stores a picture of the user as the app does: full, thumb, and pictures/<uid>/<key>. */
    public static void storedPicture(String uid, String key, long timestamp, long votes) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG's content is never checked, so one blank 64 by 64 image serves as both the full
        // picture and the thumbnail.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (String size : Arrays.asList("/full/", "/thumb/"))
            FirebaseStorage.getInstance().getReference(uid + size + timestamp + ".jpg").putBytes(jpeg.toByteArray());
        // The database entry carries the same timestamp as the storage file names, which is how
        // the screen finds the files; the key is separate from the timestamp.
        Seed.set("pictures/" + uid + "/" + key, new Engagement(timestamp, votes, 0));
        // Runs the queued storage puts and the database write before the caller opens a screen.
        Screens.idle();
    }

    /** The picture stored at the path, or null. */
    static Bitmap stored(String path) {
        StreamDownloadTask task = FirebaseStorage.getInstance().getReference(path).getStream();
        // Success is checked at once without waiting, so whatever wrote or deleted the path must
        // already have run. A missing path yields null, which the delete test asserts for removed
        // pictures.
        return task.isSuccessful() ? BitmapFactory.decodeStream(task.getResult().getStream()) : null;
    }

    /** Lets the background work (resizing, Glide) and the posted callbacks run. */
    public static void settle() throws InterruptedException {
        // Fifty rounds of twenty milliseconds give background threads about a second, and each
        // idle() runs whatever they posted in the meantime.
        for (int i = 0; i < 50; i++) {
            Screens.idle();
            Thread.sleep(20);
        }
    }

    /** Clicks the text on the alert that shows it. */
    public static void clickAlert(CharSequence text) {
        // Dialogs that were shown and then dismissed stay in this list, so the isShowing check
        // keeps a stale alert from being clicked.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            for (TextView view : Screens.views(dialog.getWindow().getDecorView(), TextView.class))
                if (dialog.isShowing() && text.toString().contentEquals(view.getText())) {
                    view.performClick();
                    Screens.idle();
                    return;
                }
        // Fails the test when no showing dialog has a view whose text equals the given text.
        throw new AssertionError("no alert with " + text);
    }

    static boolean alertShows(CharSequence text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && Screens.texts(dialog.getWindow().getDecorView(), View.NO_ID).contains(text.toString()))
                return true;
        return false;
    }

    /** Taps the add-picture button and picks a picture of one colour from the gallery. */
    static void addPicture(ProfileActivity profile, int color) throws Exception {
        // Only the pick is settled; any alert the app raises after the upload is left for the
        // caller to answer.
        pick(profile, color);
        settle();
    }

    /** Taps the add-picture button and hands back a picture of one colour from the gallery. */
    static void pick(ProfileActivity profile, int color) throws Exception {
        profile.findViewById(R.id.fab_add_picture).performClick();
        Screens.idle();
        // Returns null when no activity was started, as when the storage permission is not yet
        // granted, so callers grant the permission first.
        IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        Uri pick = picture(File.createTempFile("pick", ".png", profile.getCacheDir()), color);
        // The result carries a file URI in the app's cache directory, the way a gallery app hands
        // back its choice.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pick));
    }

    /** Runs the main looper's tasks one at a time, waiting for background work, until done holds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Running one task at a time lets the caller stop between two callbacks, for example while
        // one upload is still active. When the looper is idle, the ten-millisecond sleep gives
        // background work time to post more tasks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Fails if done still does not hold after 500 steps.
        assertTrue(done.getAsBoolean());
    }

    /** GREEN or RED, whichever the stored JPEG is closer to. */
    static int color(Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // JPEG is lossy, so the centre pixel is compared channel against channel instead of for
        // equality with the picked colour.
        return Color.green(pixel) > Color.red(pixel) ? GREEN : RED;
    }

    @Test
    public void voterAddsAPictureAndBecomesACandidate() throws Exception {
        String me = Seed.signIn();
        // A Member record with no gender or stats is a voter, the starting point for becoming a
        // candidate.
        Seed.set("users/" + me, new Member("Vera"));
        ProfileActivity profile = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("extra_add_picture", true));
        // Answering the add-picture confirmation opens the new-candidate dialog.
        clickAlert(profile.getString(R.string.add_picture_confirm));

        DialogFragment newCandidate = (DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("tag_new_candidate_fragment");
        TextInputLayout name = newCandidate.getDialog().findViewById(R.id.edit_name);
        // The name field starts out filled with the voter's existing name.
        assertEquals("Vera", name.getEditText().getText().toString());
        // A name made only of whitespace counts as missing, and the dialog stays open with an
        // error on the field.
        name.getEditText().setText(" ");
        newCandidate.getDialog().findViewById(R.id.button_confirm_switch).performClick();
        Screens.idle();
        assertEquals(profile.getString(R.string.field_required), name.getError());
        name.getEditText().setText("Vera");
        newCandidate.getDialog().findViewById(R.id.rb_male).performClick();
        newCandidate.getDialog().findViewById(R.id.button_confirm_switch).performClick();
        Screens.idle();

        // the storage permission is asked first; once granted, the pick goes on by itself
        PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant result 0 is PackageManager.PERMISSION_GRANTED; the callback is invoked by hand
        // because the shadow does not call it.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        // The app starts a chooser that wraps the ACTION_PICK intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri pick = picture(File.createTempFile("pick", ".png", profile.getCacheDir()), GREEN);
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pick));
        settle();

        User user = Screens.read("users/" + me).getValue(User.class);
        assertEquals("Vera", user.getDisplayName());
        assertTrue(user.isMale());
        assertEquals(1, Screens.read("userStats/" + me).getValue(ProfileStats.class).getNumPics());
        assertEquals(1, Screens.read("pictures/" + me).getChildrenCount());
        // With only one picture, the first child's Engagement gives the timestamp that names both
        // storage files.
        long timestamp = Screens.read("pictures/" + me).getChildren().iterator().next()
                .getValue(Engagement.class).getTimestamp();
        Bitmap full = stored(me + "/full/" + timestamp + ".jpg");
        Bitmap thumb = stored(me + "/thumb/" + timestamp + ".jpg");
        assertEquals(Arrays.asList(512, 384, 256, 192), Arrays.asList(full.getWidth(), full.getHeight(), thumb.getWidth(), thumb.getHeight()));
        // the first picture becomes the profile picture without asking
        assertEquals(GREEN, color(stored(me + "/full/default.jpg")));
        assertNotNull(stored(me + "/thumb/default.jpg"));
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.recycler_candidate_profile)).getChildCount());
        // The screen reports success to whoever started it for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(CurrentUserProfile.getInstance(null).isFullProfile());
    }

    @Test
    public void ownerAddsPicturesSetsTheDefaultAndDeletes() throws Exception {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        // Because the permission is granted beforehand, the add button goes straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = profile(me);

        addPicture(profile, GREEN);
        // After each upload the app asks whether to make the new picture the profile photo;
        // confirming rewrites default.jpg.
        clickAlert(profile.getString(R.string.change_photo_confirm));
        settle();
        assertEquals(GREEN, color(stored(me + "/full/default.jpg")));

        addPicture(profile, RED);
        clickAlert(profile.getString(R.string.change_photo_confirm));
        settle();
        assertEquals(RED, color(stored(me + "/full/default.jpg")));
        assertEquals(2, Screens.read("userStats/" + me).getValue(ProfileStats.class).getNumPics());

        // the first picture chosen as default is stored as default.jpg, not the last upload
        RecyclerView grid = profile.findViewById(R.id.recycler_candidate_profile);
        // A long press starts selection with the first cell, which the check below shows holds the
        // green picture.
        grid.getChildAt(0).performLongClick();
        Screens.idle();
        profile.findViewById(R.id.action_set_default).performClick();
        settle();
        assertEquals(GREEN, color(stored(me + "/full/default.jpg")));
        assertEquals(GREEN, color(stored(me + "/thumb/default.jpg")));

        // deleting every picture is refused
        grid.getChildAt(0).performLongClick();
        Screens.idle();
        // A tap on the second cell while selecting adds it, so both of the two pictures are
        // selected.
        grid.getChildAt(1).performClick();
        profile.findViewById(R.id.action_delete).performClick();
        clickAlert(profile.getString(R.string.delete_picture_confirm));
        assertTrue(alertShows(profile.getString(R.string.delete_picture_lastpic)));
        // The refusal leaves both database entries in place.
        assertEquals(2, Screens.read("pictures/" + me).getChildrenCount());

        // The first child in the database's key order is taken as the picture in the first cell;
        // its timestamp is kept to look up the storage files once the entry is gone.
        String firstKey = Screens.read("pictures/" + me).getChildren().iterator().next().getKey();
        long first = Screens.read("pictures/" + me + "/" + firstKey).getValue(Engagement.class).getTimestamp();
        grid.getChildAt(0).performLongClick();
        Screens.idle();
        profile.findViewById(R.id.action_delete).performClick();
        clickAlert(profile.getString(R.string.delete_picture_confirm));
        Screens.idle();
        assertTrue(alertShows(profile.getString(R.string.delete_picture_success)));
        assertFalse(Screens.read("pictures/" + me + "/" + firstKey).exists());
        assertEquals(1, Screens.read("pictures/" + me).getChildrenCount());
        assertEquals(1, Screens.read("userStats/" + me).getValue(ProfileStats.class).getNumPics());
        // Deleting a picture removes both its full and thumbnail files, so neither path can be
        // read any more.
        assertNull(stored(me + "/full/" + first + ".jpg"));
        assertNull(stored(me + "/thumb/" + first + ".jpg"));
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void theTenthPictureIsTheLast() {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        // Ten pictures are already counted, so the add button stops at the limit.
        Seed.set("userStats/" + me, new ProfileStats(10, 0, 0, 0));
        ProfileActivity profile = profile(me);
        profile.findViewById(R.id.fab_add_picture).performClick();
        Screens.idle();
        // The limit is formatted into the message as a long, 10L, so the expected text matches the
        // app's string exactly.
        assertTrue(alertShows(profile.getString(R.string.add_picture_max_reached, 10L)));
        // No picker was started for the refused add.
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
    }

    @Test
    public void anotherUsersProfileShowsStatsPicturesAndActions() throws Exception {
        Seed.candidate("ann", "Ann", User.Gender.FEMALE);
        // The texts asserted below show the arguments as pictures, followers, likes and wins.
        Seed.set("userStats/ann", new ProfileStats(2, 1, 121, 2));
        storedPicture("ann", "p1", 1000, 120);
        storedPicture("ann", "p2", 2000, 1);
        Seed.set("users/vic", new Member("Vic"));
        String me = Seed.signedInCandidate("Bob", User.Gender.MALE);
        // A friend entry exists while the screen first loads; the test removes it before tapping
        // befriend.
        Seed.set("friends/" + me + "/ann", new FriendRequest(1001, "Ann", null));
        // Loads the signed-in user's profile, which the follow, chat and befriend actions are
        // checked against.
        CurrentUserProfile.fetchProfile(null);
        ProfileActivity profile = profile("ann");
        settle();

        View screen = profile.getWindow().getDecorView();
        assertEquals("Ann", ((CollapsingToolbarLayout) profile.findViewById(R.id.collpasing_toolbar)).getTitle());
        assertEquals(Arrays.asList("1 follower", "121 likes", "2 wins"), Arrays.asList(
                Screens.texts(screen, R.id.num_followers).get(0), Screens.texts(screen, R.id.num_votes).get(0),
                Screens.texts(screen, R.id.num_wins).get(0)));
        // Screens.texts sorts its result, so the order here is alphabetical and not the grid
        // order; it also shows the singular "1 like".
        assertEquals(Arrays.asList("1 like", "120 likes"), Screens.texts(screen, R.id.thumb_num_votes));
        RecyclerView grid = profile.findViewById(R.id.recycler_candidate_profile);
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            // The cells' order is not asserted, so each cell is identified by its likes text: the
            // 120-like picture gets the gold star and the other gets the plain border.
            boolean gold = Screens.texts(cell, R.id.thumb_num_votes).contains("120 likes");
            assertEquals(gold ? R.drawable.ic_gold_star : R.drawable.ic_star_border,
                    shadowOf(((ImageView) cell.findViewById(R.id.medal)).getDrawable()).getCreatedFromResId());
            assertNotNull(((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable());
        }
        // Pictures can only be added on one's own profile.
        assertEquals(View.GONE, profile.findViewById(R.id.fab_add_picture).getVisibility());

        profile.findViewById(R.id.action_follow).performClick();
        Screens.idle();
        // Following stores a copy of the followed user under the follower and a matching entry
        // under the followed user.
        assertEquals("Ann", Screens.read("following/" + me + "/ann").getValue(User.class).getDisplayName());
        assertTrue(Screens.read("followers/ann/" + me).exists());

        profile.findViewById(R.id.action_chat).performClick();
        Screens.idle();
        assertTrue(profile.getSupportFragmentManager().findFragmentByTag("tag_chat_fragment") instanceof ChatFragment);
        // Opening a chat records an entry under the signed-in user whose otherId is the profile's
        // user.
        assertEquals("ann", Screens.read("userChats/" + me).getChildren().iterator().next().child("otherId").getValue());

        Seed.set("friends/" + me + "/ann", null);
        Screens.idle();
        profile.findViewById(R.id.action_befriend).performClick();
        Screens.idle();
        assertTrue(profile.getSupportFragmentManager().findFragmentByTag("tag_new_request_fragment")
                instanceof NewFriendRequestDialogFragment);

        // a voter's profile, shown as a dialog: the name only
        ProfileFragment voter = Screens.show(profile, ProfileFragment.newInstance("vic"));
        assertEquals("Vic", ((CollapsingToolbarLayout) voter.getView().findViewById(R.id.collpasing_toolbar)).getTitle());
        assertEquals(View.VISIBLE, voter.getView().findViewById(R.id.action_layout).getVisibility());
    }

    @Test
    public void restoredOwnProfileAddsPicturesAlsoWhenRestoredDuringAnUpload() throws Exception {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup();
        Screens.idle();
        // Recreating before the first add checks that a restored screen still handles the picker's
        // result.
        screen.recreate();
        Screens.idle();
        addPicture(screen.get(), GREEN);
        assertEquals(1, Screens.read("pictures/" + me).getChildrenCount());
        // Cancelling leaves the default picture alone but keeps the uploaded picture counted.
        clickAlert(screen.get().getString(R.string.change_photo_cancel));

        // recreated while the full picture uploads, after the thumbnail is stored
        pick(screen.get(), RED);
        // Stops stepping once exactly one upload is active under the user's storage path, then
        // recreates the screen mid-upload.
        runUntil(() -> FirebaseRefs.userStorageRef(me).getActiveUploadTasks().size() == 1);
        screen.recreate();
        settle();
        // Both uploads are counted once each, in pictures and in the stats, even though the screen
        // was rebuilt during the second one.
        assertEquals(2, Screens.read("pictures/" + me).getChildrenCount());
        assertEquals(2, Screens.read("userStats/" + me).getValue(ProfileStats.class).getNumPics());
    }

    @Test
    public void restoredProfileOfAnotherUserLeavesNoListenerBehind() {
        Seed.candidate("ann", "Ann", User.Gender.FEMALE);
        String me = Seed.signedInCandidate("Bob", User.Gender.MALE);
        CurrentUserProfile.fetchProfile(null);
        Screens.idle();
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("extra_user_id", "ann")).setup();
        Screens.idle();
        screen.recreate();
        Screens.idle();
        // There are no assertions: the test passes only if the friend write below, made after the
        // destroyed screen is gone, causes no error.
        screen.pause().stop().destroy();
        Seed.set("friends/" + me + "/ann", new FriendRequest(1001, "Ann", null));
        Screens.idle();
    }

    @Test
    public void soundButtonOnAVotersProfileWithoutFollowAndOnAScreenWithoutMusic() {
        Seed.candidate("ann", "Ann", User.Gender.FEMALE);
        Seed.set("users/vic", new Member("Vic"));
        Seed.signedInCandidate("Bob", User.Gender.MALE);
        CurrentUserProfile.fetchProfile(null);
        ProfileActivity voter = profile("vic");
        // A voter's profile has no follow action, and tapping the sound button there must not
        // throw.
        voter.findViewById(R.id.action_soundtrack).performClick();
        Screens.idle();
        assertEquals(View.GONE, voter.findViewById(R.id.action_follow).getVisibility());

        ChatActivity chats = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        // ChatActivity hosts the profile dialog here, and tapping the sound button there must also
        // not throw.
        ProfileFragment ann = Screens.show(chats, ProfileFragment.newInstance("ann"));
        ann.getView().findViewById(R.id.action_soundtrack).performClick();
        Screens.idle();
    }
}
