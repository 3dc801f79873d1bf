/*
 * Full-screen slide show of one user's pictures, with like, share and comments controls. The
 * factory stores the pictures, their database keys, the starting position and the owner's id and
 * name. onCreateView builds a ViewPager over the pictures; onActivityCreated, which runs after it,
 * creates the gesture detector and the animators that show and hide the action bar. A single tap
 * toggles the action bar. A double tap likes the current picture once, only when it belongs to
 * someone else, then moves to the next page once the like animation ends. Every page change goes
 * through updatePage, which refreshes the counters and points the inherited comments panel at that
 * picture.
 */
package com.ixmelio.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.ShareActivity;
import com.ixmelio.model.Engagement;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.NumberFormatter;
import com.ixmelio.util.PrefsHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.ArrayList;

public class SlideShowDialogFragment extends AbstractCommentsDialogFragment {
    private static final String TAG = LogTags.tag("SlideShowDialogFragment");

    private static final String ARG_SELECTED_POS = "argument_selected_pos";
    private static final String ARG_PIC_URLS = "argument_picture_set";
    private static final String ARG_PIC_KEYS = "argument_picture_key_set";
    private static final String ARG_USER_ID = "argument_user_id";
    private static final String ARG_USER_NAME = "argument_user_name";

    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.pic_position)
    TextView mPicPosition;
    @BindView(R.id.pic_num_votes)
    TextView mNumVotes;
    @BindView(R.id.pic_num_comments)
    TextView mNumComments;
    @BindView(R.id.liked_icon)
    ImageView mLikedIcon;
    @BindView(R.id.action_layout)
    View actionLayout;

    private GestureDetectorCompat gestureDetector;
    private TapGestureListener tapListener;

    /**
     * pictures and pictureKeys are parallel lists: index i of each describes the same picture, and
     * both are indexed by pager position.
     */
    private ArrayList<Engagement> pictures;
    private ArrayList<String> pictureKeys;
    private PictureAdapter pictureAdapter;

    private AnimatorSet hideAnimator, showAnimator;

    private AnimationSet likeAnimation;
    private String userId;
    private String userName;
    private String currentUserId;

    private Unbinder unbinder3;

    /**
     * Holds one flag per page, so each picture can be liked once while this dialog lives. The
     * flags are not saved, so a new dialog starts with them all false.
     */
    private Boolean[] likedFlags;

    /**
     * selectedPosition must be a valid index into pictures, because onCreateView reads that
     * element right away.
     */
    public static SlideShowDialogFragment newInstance(int selectedPosition, ArrayList<Engagement> pictures,
                                                      ArrayList<String> pictureKeys, String userId, String userName) {
        SlideShowDialogFragment fragment = new SlideShowDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PIC_URLS, pictures);
        args.putSerializable(ARG_PIC_KEYS, pictureKeys);
        args.putInt(ARG_SELECTED_POS, selectedPosition);
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        userId = getArguments().getString(ARG_USER_ID);
        userName = getArguments().getString(ARG_USER_NAME);
        pictures = (ArrayList<Engagement>) getArguments().getSerializable(ARG_PIC_URLS);
        pictureKeys = (ArrayList<String>) getArguments().getSerializable(ARG_PIC_KEYS);
        // Compared with userId to decide whether the pictures are the viewer's own, which turns
        // off liking.
        currentUserId = FirebaseRefs.currentUid();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Returning true from onDown claims the gesture, so the detector receives the events that
        // follow and can report taps. Taps themselves go to tapListener.
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true; // MUST RETURN TRUE
            }
        });
        tapListener = new TapGestureListener();
        // Single and double taps are handled by the tap listener.
        gestureDetector.setOnDoubleTapListener(tapListener);

        // Both animators target actionLayout, which was bound in onCreateView before this method
        // runs.
        showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.slide_in_from_top);
        showAnimator.setTarget(actionLayout);

        hideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.slide_out_to_top);
        hideAnimator.setTarget(actionLayout);
        // Starting the hide animation puts the action bar in its hidden state, which matches
        // singleTapToggled starting as false.
        hideAnimator.start(); // by default it is hidden
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_slider, container, false);
        unbinder3 = ButterKnife.bind(this, v);

        // getInt returns 0 when the argument is absent, so the first picture is the fallback.
        int currentPosition = getArguments().getInt(ARG_SELECTED_POS);
        Log.d(TAG, "SlideShow.selectedPosition : " + currentPosition);
        Log.d(TAG, "SlideShow.numPics : " + pictures.size());
        pictureAdapter = new PictureAdapter();
        mPager.setAdapter(pictureAdapter);
        mPager.addOnPageChangeListener(pageChangeListener);
        mPager.setPageTransformer(true, new ZoomFadeTransformer());

        // selectPage reads pictures at this index, so an empty list or an out-of-range position
        // throws here.
        selectPage(currentPosition);

        // Sized by the adapter count, which equals pictures.size(), so every page index has a
        // flag.
        likedFlags = new Boolean[pictureAdapter.getCount()];
        for (int i = 0; i < likedFlags.length; i++) {
            likedFlags[i] = false;
        }

        // Every touch on the pager passes through the gesture detector, which turns taps into
        // calls on tapListener.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The like animation is built only for someone else's pictures; onDoubleTap makes the same
        // check before using it.
        if (!userId.equals(currentUserId)) {
            buildLikeAnimation();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // Glide requests on the root view are cleared before the hierarchy goes, and the bindings
        // are released last, after the superclass tears down.
        Glide.clear(getView());
        super.onDestroyView();
        unbinder3.unbind();
    }

    @OnClick(R.id.share_btn)
    public void onShareClick() {
        // Passing null works because onSingleTapConfirmed never reads its event. This toggles the
        // action bar exactly as a single tap would.
        tapListener.onSingleTapConfirmed(null); // invoke this for single tap logic

        Intent i = new Intent(getContext(), ShareActivity.class);
        // The current page's timestamp is sent as the picture extra; the action and extra key
        // names are used as they stand.
        i.setAction("com.ixmelio.action_share_user")
                .putExtra("extra_user_id", userId)
                .putExtra("extra_user_pohto", pictures.get(mPager.getCurrentItem()).getTimestamp())
                .putExtra("extra_user_name", userName);
        startActivity(i);
    }

    @OnClick(R.id.show_comments_btn)
    public void onShowCommentsClick() {
        tapListener.onSingleTapConfirmed(null); // invoke this for single tap logic
        // Only a hidden sheet is opened, to collapsed; any other state, for example
        // STATE_EXPANDED, goes to hidden.
        int targetAnchor = BottomSheetBehavior.STATE_HIDDEN;
        switch (getState()) {
            case BottomSheetBehavior.STATE_HIDDEN:
                targetAnchor = BottomSheetBehavior.STATE_COLLAPSED;
                break;
        }
        setState(targetAnchor);
    }

    // Shows the tap showcase only the first time.
    private void showShowcase() {
        // The preferences file is named after the runtime class's simple name, and mode 0 is
        // private. The flag defaults to true, so the target shows on first use and is then stored
        // as false.
        final SharedPreferences prefs = getActivity().getSharedPreferences(SlideShowDialogFragment.this.getClass().getSimpleName(), 0);
        if (prefs.getBoolean("pref_tap_showcase", true)) {
            TapTargetView.showFor(getDialog(),
                    TapTarget.forView(getView(),
                            getString(R.string.slideshow_title),
                            getString(R.string.slideshow_description))
                            .transparentTarget(true));
            prefs.edit().putBoolean("pref_tap_showcase", false).apply();
        }
    }

    private class TapGestureListener implements GestureDetector.OnDoubleTapListener {
        /**
         * False means the action bar is hidden; each call flips the flag after choosing which
         * animator to start.
         */
        private boolean singleTapToggled = false;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (singleTapToggled) {
                hideAnimator.start();
            } else {
                showAnimator.start();
            }
            singleTapToggled = !singleTapToggled;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // no likes on your own pics
            if (!userId.equals(currentUserId)) {
                final int currentItem = mPager.getCurrentItem();
                // For example, the first double tap on page 2 sets its flag, counts the like and
                // starts both transactions. A second double tap finds the flag true and does
                // nothing.
                if (!likedFlags[currentItem]) {
                    likedFlags[currentItem] = true;
                    mLikedIcon.setAlpha(1f);
                    mLikedIcon.startAnimation(likeAnimation);
                    // The local count is raised first so that updatePage shows the new total right
                    // away, without waiting for the server.
                    pictures.get(currentItem).incrementNumVotes();
                    updatePage(currentItem);

                    // Each counter runs in its own transaction, which the database retries against
                    // the current server value when other writes compete. The handler arguments
                    // are passed as they stand.
                    FirebaseRefs.picturesRef(userId).child(pictureKeys.get(currentItem)).child("numVotes")
                            .runTransaction(new PrefsHelper.TransactionErrorHandler(-1,
                                    "picture like transaction"));

                    FirebaseRefs.userStatsRef(userId).child("numVotes")
                            .runTransaction(new PrefsHelper.TransactionErrorHandler(-1,
                                    "Unable to update likes in user stats"));
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // Returning false leaves the events inside a double tap unhandled; only the finished
            // double tap in onDoubleTap acts.
            return false;
        }
    }

    private void buildLikeAnimation() {
        // builds the like animation, which moves on to the next picture when it ends
        Animation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Scale and alpha each play forward and then reverse once, so the icon grows and fades in,
        // then shrinks and fades out. Fill-after holds the reversed end frame, where scale and
        // alpha are both 0.
        scale.setRepeatCount(1);
        scale.setRepeatMode(Animation.REVERSE);

        Animation alpha = new AlphaAnimation(0, 1);
        alpha.setRepeatCount(1);
        alpha.setRepeatMode(Animation.REVERSE);

        // liked animation
        likeAnimation = new AnimationSet(true);
        likeAnimation.addAnimation(alpha);
        likeAnimation.addAnimation(scale);
        likeAnimation.setDuration(700);
        likeAnimation.setFillAfter(true);
        likeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // For example, when on index 2 of 5 pictures, the pager moves to index 3. On the
                // last page, index 4, the next index 5 is not below 5, so the pager stays.
                final int currentItem = mPager.getCurrentItem() + 1;
                if (currentItem < pictureAdapter.getCount()) {
                    selectPage(currentItem);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void selectPage(final int pageNumber) {
        mPager.setCurrentItem(pageNumber);
        updatePage(pageNumber);
    }

    private void updatePage(final int currentItem) {
        // For example, index 0 of 5 pictures shows "1/5".
        mPicPosition.setText((currentItem + 1) + "/" + pictures.size());
        Engagement engagement = pictures.get(currentItem);
        // A count of exactly 1 uses the singular string with a literal "1". Any other count,
        // including 0, goes through NumberFormatter into the plural string.
        mNumVotes.setText(engagement.getNumVotes() == 1
                ? getString(R.string.one_like, "1")
                : getString(R.string.num_likes, NumberFormatter.format(engagement.getNumVotes())));
        mNumComments.setText(engagement.getNumComments() == 1
                ? getString(R.string.one_comment, "1")
                : getString(R.string.num_comment, NumberFormatter.format(engagement.getNumComments())));
        // Points the inherited comments panel at this picture's comments query and comment
        // counter, passed as their string forms.
        setCommentsPath(FirebaseRefs.picCommentsQuery(userId, pictureKeys.get(currentItem)).toString());
        setCounterPath(FirebaseRefs.pictureRef(userId, pictureKeys.get(currentItem)).child("numComments").toString());
    }

    /**
     * Each page is inflated afresh in instantiateItem and removed in destroyItem; no views are
     * reused.
     */
    private class PictureAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private boolean showcaseShown = false;

        PictureAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.item_slide_picture, container, false);
            final Engagement engagement = pictures.get(position);


            // The full picture is loaded by the owner's id and the engagement timestamp, not by
            // the database key, with disk caching off.
            ImageLoader.load(FirebaseRefs.fullPicRef(userId, engagement.getTimestamp()),
                    (ImageView) layout, null, DiskCacheStrategy.NONE);

            container.addView(layout);

            // The showcase is tried once per adapter, on the first page created; showShowcase also
            // checks the stored flag, so it appears only once for this preferences file.
            if (!showcaseShown) {
                showcaseShown = true;
                showShowcase();
            }

            return layout;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own view, because instantiateItem returns the layout it
            // added.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private static class ZoomFadeTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            // The page width is used only to cancel the default slide for pages to the right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // For example, at position 0.5 the page has alpha 0.5, is shifted left by half its
                // width so it stays in place, and scales to 0.75 + 0.25 × 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Created with the fragment, so it already exists when onCreateView registers it with the
     * pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updatePage(position);
        }

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            // Once a swipe passes halfway, for example at offset 0.6, the comments sheet is
            // hidden, since its paths still point at the previous picture until onPageSelected
            // runs.
            if (posOffset > 0.5 && getState() != BottomSheetBehavior.STATE_HIDDEN) {
                setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
