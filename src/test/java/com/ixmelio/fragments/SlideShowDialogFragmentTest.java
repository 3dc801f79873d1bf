/*
 * Tests the slide show that opens from a profile's picture list, and the image viewer.
 * openAnnsPicture() seeds Ann with one stored picture and one existing comment, stores the given
 * viewer object as the signed-in user's record, and opens the slide show from Ann's profile, so
 * the first two tests differ only in who is looking. Likes are given by double-tapping the pager
 * and comments through the bottom sheet, and the results are read back from the database and the
 * views.
 */
package com.ixmelio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.ixmelio.ProfileActivity;
import com.ixmelio.ProfileActivityTest;
import com.ixmelio.R;
import com.ixmelio.Screens;
import com.ixmelio.Seed;
import com.ixmelio.model.Member;
import com.ixmelio.model.Message2;
import com.ixmelio.model.User;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.FirebaseRefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A user's pictures in the slide show: likes, comments, and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowDialogFragmentTest {

    /** Signs in the viewer, opens Ann's profile and taps her picture. */
    private static SlideShowDialogFragment openAnnsPicture(Member viewer) throws Exception {
        Seed.candidate("ann", "Ann", User.Gender.FEMALE);
        ProfileActivityTest.storedPicture("ann", "p1", 1000, 0);
        Seed.set("picComments/ann/p1/c1", new Message2("ann", "first", 1L));
        // The viewer object becomes the signed-in user's record; its class, User or Member, is
        // what the first two tests vary.
        Seed.set("users/" + Seed.signIn(), viewer);
        CurrentUserProfile.fetchProfile(null);
        ProfileActivity profile = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("extra_user_id", "ann"));
        ((RecyclerView) profile.findViewById(R.id.recycler_candidate_profile)).getChildAt(0).performClick();
        Screens.idle();
        for (Fragment fragment : profile.getSupportFragmentManager().getFragments())
            if (fragment instanceof SlideShowDialogFragment)
                return (SlideShowDialogFragment) fragment;
        throw new AssertionError("no slide show");
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, 100 ms apart and each held for 10 ms, fall within Android's
        // default double-tap timeout, so the pair reads as one double tap.
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        Screens.idle();
    }

    private static void send(View sheet, String text) {
        ((EditText) sheet.findViewById(R.id.comment_input)).setText(text);
        sheet.findViewById(R.id.send_comment).performClick();
        Screens.idle();
    }

    @Test
    public void anotherUserLikesOnceAndComments() throws Exception {
        SlideShowDialogFragment show = openAnnsPicture(new User("Bob", User.Gender.MALE));
        View view = show.getView();
        assertEquals(Arrays.asList("1/1"), Screens.texts(view, R.id.pic_position));

        // The second double tap must not add a vote: both the picture's counter and Ann's counter
        // stay at 1.
        doubleTap(view.findViewById(R.id.pager));
        doubleTap(view.findViewById(R.id.pager));
        assertEquals(1L, Screens.read("pictures/ann/p1/numVotes").getValue());
        assertEquals(1L, Screens.read("userStats/ann/numVotes").getValue());
        assertEquals(Arrays.asList("1 like"), Screens.texts(view, R.id.pic_num_votes));

        view.findViewById(R.id.show_comments_btn).performClick();
        Screens.idle();
        BottomSheetBehavior.from(view.findViewById(R.id.comments_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        ProfileActivityTest.settle();
        // A blank comment is ignored and writes nothing.
        send(view, "  ");
        send(view, "nice");
        ProfileActivityTest.settle();
        assertEquals(2, Screens.read("picComments/ann/p1").getChildrenCount());
        // The seeded c1 was written directly and bypassed the counter, so numComments is 1 while
        // two comments exist.
        assertEquals(1L, Screens.read("pictures/ann/p1/numComments").getValue());
        assertEquals(Arrays.asList("first", "nice"), Screens.texts(view.findViewById(R.id.commentsList), R.id.comment_text));
    }

    @Test
    public void aVoterCannotComment() throws Exception {
        // A Member record, unlike the User above, leaves the comment input disabled, and nothing
        // is sent.
        SlideShowDialogFragment show = openAnnsPicture(new Member("Vic"));
        send(show.getView(), "nice");
        assertEquals(1, Screens.read("picComments/ann/p1").getChildrenCount());
        assertFalse(show.getView().findViewById(R.id.comment_input).isEnabled());
    }

    @Test
    public void imageViewerShowsAStoredPictureWithPinchZoom() throws Exception {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        ProfileActivityTest.storedPicture(me, "p1", 1000, 0);
        ProfileActivity profile = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        // The 1000 matches the one passed to storedPicture, so the viewer loads the picture just
        // stored.
        ImageViewerDialogFragment viewer = ImageViewerDialogFragment.newInstance(FirebaseRefs.fullPicRef(me, 1000).toString());
        // It is shown through the framework fragment manager, not the support one used elsewhere.
        viewer.show(profile.getFragmentManager(), "viewer");
        ProfileActivityTest.settle();
        ImageView image = (ImageView) viewer.getView();
        assertNotNull(image.getDrawable());
        // The pinch-zoom library's handler must be the image's touch listener.
        assertTrue(shadowOf(image).getOnTouchListener() instanceof ImageMatrixTouchHandler);
    }
}
