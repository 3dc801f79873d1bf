/*
 * Shows a user's profile: a header, follower, win and like counts, and a paged two-column grid of
 * picture records read from the Firebase database. Other users get listen, follow, friend and chat
 * actions. On one's own profile the user can add a picture, which goes through camera or gallery,
 * BitmapResizer, two Storage uploads and one multi-path database update. The user can also delete
 * selected pictures in an action mode or choose a default picture. userId, candidate and
 * candidateStats are shared by all these paths; showUser sets them, and every database listener is
 * kept in a field so onDestroy can detach it. photoFolder and picTimestamp describe an upload in
 * flight; they are saved with the instance state so the handlers can be attached again after
 * recreation.
 */
package com.ixmelio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixmelio.BaseActivity;
import com.ixmelio.ProfileActivity;
import com.ixmelio.R;
import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.Engagement;
import com.ixmelio.model.Member;
import com.ixmelio.model.ProfileStats;
import com.ixmelio.model.User;
import com.ixmelio.data.conversation.PrivateConversation;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.util.AdUtils;
import com.ixmelio.util.BitmapResizer;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.MessageSender;
import com.ixmelio.util.NetworkUtil;
import com.ixmelio.util.NumberFormatter;
import com.ixmelio.viewholders.ThumbnailViewHolder;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Gets scaled bitmaps from BitmapResizer, the chosen name from NewCandidateDialogFragment,
 * thumbnail clicks from the grid's view holders and permission results from EasyPermissions. It
 * takes the dialog style only when created with an inviter id.
 */
public class ProfileFragment extends DialogFragment implements BitmapResizer.ResizeListener,
        NewCandidateDialogFragment.CandidateListener, ThumbnailViewHolder.ThumbnailVHListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Only read access to external storage is requested before the chooser opens; the camera
     * output file itself is created in the app's cache directory.
     */
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Set in onAttach and cleared in onDetach; it is the same object as activity, so either can be
     * cast to Context while attached.
     */
    private ProfileCallbacks callbacks;
    private Unbinder unbinder;
    /**
     * ButterKnife fills these in onCreateView and clears them on unbind in onDestroyView, so they
     * may only be touched while the view exists.
     */
    @BindView( R.id.layout_action ) LinearLayout actionLayout;
    @BindView( R.id.ivFollow ) ImageView followBtn;
    @BindView( R.id.ivBefriend ) ImageView befriendBtn;
    @BindView( R.id.ivSound ) ImageView soundBtn;
    @BindView( R.id.ivChat ) ImageView chatBtn;
    @BindView( R.id.collapsing_toolbar ) CollapsingToolbarLayout mCollapsingToolbar;
    @BindView( R.id.backdrop ) ImageView mBackdrop;
    @BindView( R.id.recycler_view ) RecyclerView mRecyclerView;
    @BindView( R.id.fabAddPic ) FloatingActionButton addPicFab;
    @BindView( R.id.tvNumWins ) TextView mNumWins;
    @BindView( R.id.tvNumVotes ) TextView mNumVotes;
    @BindView( R.id.tvNumFollowed ) TextView mNumFollowers;
    private BaseActivity activity;
    private InterstitialAd interstitialAd;
    /**
     * Rebuilt by setupPicAdapter each time a User is shown; the grid, slideshow, selection and
     * deletion all index into it by adapter position.
     */
    private FirebaseRecyclerAdapter<Engagement, ThumbnailViewHolder> picAdapter;
    private GridLayoutManager gridLayoutManager;
    private String userId;
    /**
     * The profile being shown. It is a User when the person has pictures and stats; a plain Member
     * gets only the header. isCandidate(null) requires it to be non-null.
     */
    private Member candidate;
    /**
     * Non-null only from onCandidateChosen until onPictureUploaded finishes. While it is set,
     * addPicture checks newCandidateStats and the upload also writes the user and stats records.
     */
    private User newCandidate;
    private ProfileStats newCandidateStats;
    private ProfileStats candidateStats;
    private boolean selectionMode = false;
    private ColorDrawable selectedOverlay;
    /**
     * Maps adapter position to the grid cell view that carries the selection overlay. It exists
     * only while selectionMode is on and is nulled in onDestroyActionMode.
     */
    private SparseArray<View> selectedPositions;
    private ActionMode actionMode;
    private MenuItem setDefaultMenuItem;
    /**
     * Storage folder of the upload pair in flight. A non-null value makes onResume and restored
     * state re-attach handlers, and onDefaultPicSet clears it.
     */
    private StorageReference photoFolder;
    private Bitmap fullBitmap;
    private Bitmap thumbBitmap;
    /**
     * Either the cache file handed to camera apps or the Uri the gallery returned; it is saved
     * with the instance state because the chooser may outlive this fragment's process.
     */
    private Uri photoUri;
    /**
     * True when photoUri is this fragment's own cache file, which onResized deletes once the
     * bitmaps are built; a gallery Uri is never deleted.
     */
    private boolean cameraCaptured;
    /**
     * Read and written only through swapUploadBusy. The first upload failure to arrive sets it, so
     * a later failure is not reported again while it stays set.
     */
    private boolean uploadBusy;
    /**
     * Milliseconds taken at upload time. It names both Storage files and goes into the new picture
     * record. setDefaultPic compares against it to tell whether the bitmaps in memory belong to
     * the chosen picture.
     */
    private long picTimestamp;
    /**
     * Reaches 2 when both parts of an upload pair have succeeded. The handlers raise it only
     * through synchronized countUpload.
     */
    private int uploadCount;
    /**
     * True once handlers are registered on the upload pair. The activity drops them when it stops.
     */
    private boolean uploadsWatched;
    /**
     * Created in onActivityCreated; onActivityResult skips resizing if it is still null.
     */
    private BitmapResizer resizer;
    private CurrentUserProfile.ProfileListener currentUserListener;
    /**
     * Each query is kept next to its listener so the exact pair can be removed later; a one-shot
     * listener nulls its own field once delivered.
     */
    private Query inviterQuery;
    private ValueEventListener inviterListener;
    private Query followQuery;
    private ValueEventListener followListener;
    private Query befriendQuery;
    private ValueEventListener befriendListener;
    private Query statsQuery;
    private ValueEventListener statsListener;
    private Query chatQuery;
    private ValueEventListener chatListener;

    private DefaultPicTarget defaultPicTarget;
    /**
     * MessageSender keys this callback by userId, so it has to be removed under the old userId
     * before showUser changes it.
     */
    private MessageSender.SocialCallback followCallback;

    /**
     * Stored as view tags. clickListener reads the tag of the clicked button to decide what to do,
     * so a button's behaviour changes just by retagging it.
     */
    private enum ActionType {
        BEFRIEND, CANCEL_FRIEND_REQ, UNFRIEND, ACCEPT_FRIEND,
        FOLLOW, UNFOLLOW, SOUND, CHAT
    }

    /**
     * The inviter id makes onCreate style the fragment as a cancelable dialog and read that user's
     * record straight away.
     */
    public static ProfileFragment newInstance( String inviter ) {
        ProfileFragment f = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString( "arg_inviter_id", inviter );
        f.setArguments( args );
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        String inviterArg = null;
        // Without arguments, userId must come from saved state or from a showUser call by the
        // host.
        if ( null != getArguments() ) {
            inviterArg = getArguments().getString( "arg_inviter_id" );
        }
        if ( null != inviterArg ) {
            // The dialog theme and cancelable flag apply only to the inviter case; otherwise the
            // fragment keeps its default style.
            setStyle( STYLE_NORMAL, R.style.DialogFragmentTheme );
            setCancelable( true );
            userId = inviterArg;
            loadInviter();
        }
    }

    /**
     * One-shot read. The listener removes itself and clears inviterListener, so onDestroy
     * does not remove it again. A snapshot with no "gender" child is a Member unless candidate is
     * already a User.
     */
    private void loadInviter() {
        inviterQuery = FirebaseRefs.usersRef().child( userId );
        inviterListener = new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot dataSnapshot ) {
                // Registered with addValueEventListener, so removing itself on the first delivery
                // turns it into a single read.
                inviterQuery.removeEventListener( this );
                inviterListener = null;
                // A snapshot with a "gender" child is read as a User, which gets the picture grid
                // and stats. Any other snapshot is read as a Member unless the current candidate
                // is a User or a new candidate is being created.
                showUser( userId, isCandidate( dataSnapshot ) ?
                                dataSnapshot.getValue( User.class ) :
                                dataSnapshot.getValue( Member.class ),
                        null );
            }

            @Override
            public void onCancelled( DatabaseError databaseError ) {
                Log.e( "RankMeTag", "couldn't grab inviter Candidate instance, dismiss" );
                // dismissAllowingStateLoss is used because the error can arrive after the host has
                // saved its state, when a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        };
        inviterQuery.addValueEventListener( inviterListener );
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );

        // Both checks are needed because the fragment calls host methods through callbacks and
        // through activity, and casts to each type below.
        if ( !( context instanceof ProfileCallbacks ) ||
             !( context instanceof BaseActivity ) ) {
            throw new RuntimeException( context.toString() + " must subclass BaseActivity and implement ProfileCallbacks" );
        }
        callbacks = (ProfileCallbacks) context;
        activity = (BaseActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( null != photoFolder ) {
            // watchUpload sets uploadsWatched, so if onActivityCreated has just re-attached the
            // handlers this call returns at once and none are added twice.
            restoreUploads();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag lets the next onResume attach handlers to the same running uploads
        // again.
        uploadsWatched = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
        activity = null;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate( R.layout.fragment_profile, container, false );
        unbinder = ButterKnife.bind( this, v );

        befriendBtn.setOnClickListener( clickListener );
        soundBtn.setOnClickListener( clickListener );
        chatBtn.setOnClickListener( clickListener );
        followBtn.setOnClickListener( clickListener );
        // Stays disabled until stats arrive; onCandidateStatsFetched enables it only when stats
        // are non-null.
        addPicFab.setEnabled( false );

        // Sound and chat have fixed tags. Follow and befriend get theirs when their state loads,
        // and resetActionButtons keeps them disabled until then.
        soundBtn.setTag( ActionType.SOUND );
        chatBtn.setTag( ActionType.CHAT );

        // Puts every action button into a disabled, visible state before showUser picks which to
        // show and enable.
        resetActionButtons();
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // One translucent accent drawable is shared by all selected cells as their foreground.
        selectedOverlay =
                new ColorDrawable( ContextCompat.getColor( activity, R.color.accent_alpha ) );
        // Zeroed here so the upload counters never carry values over from an earlier instance
        // before restoreUploads or uploadBitmaps recomputes them.
        uploadBusy = false;
        uploadCount = 0;

        if ( null != savedInstanceState ) {
            String uriString = savedInstanceState.getString( "key_picture_uri" );
            if ( null != uriString ) {
                photoUri = Uri.parse( uriString );
            }
            userId = savedInstanceState.getString( "key_user_id" );
            // candidate and candidateStats may be null in the bundle. showUser then reads the user
            // record again or loads stats from the database.
            candidate = (Member) savedInstanceState.getSerializable( "key_candidate" );
            candidateStats = (ProfileStats) savedInstanceState.getSerializable( "key_candidate_stats" );
            showUser( userId, candidate, candidateStats );
            String photoRef = savedInstanceState.getString( "key_photo_ref" );
            if ( null != photoRef ) {
                // A saved upload folder means an upload pair may still be running. Storage keeps
                // the tasks, so restoreUploads can find them from this reference.
                photoFolder = FirebaseStorage.getInstance().getReferenceFromUrl( photoRef );
                picTimestamp = savedInstanceState.getLong( "key_pic_name" );
                restoreUploads();
            }
        } else {
            // The interstitial is only created on a fresh start. After recreation it stays null,
            // and startChatSetup then skips loading an ad.
            interstitialAd = new InterstitialAd( getContext() );
            interstitialAd.setAdUnitId( getString( R.string.interstitial_after_new_competition ) );
            interstitialAd.setAdListener( new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it loads; startChatSetup is the only place that
                    // starts loading it.
                    interstitialAd.show();
                }
            });
            if ( null != photoFolder ) {
                restoreUploads();
            }
        }
        // Produces both a full-size and a thumbnail bitmap from the picked image and delivers them
        // to onResized. DefaultPicTarget uses thumbnail-only mode instead.
        resizer = new BitmapResizer( getContext(), BitmapResizer.ResizeMode.BOTH, this,
                512, 256, null );

        // userId must be set by now, from the inviter argument or the saved state, because it is
        // dereferenced here.
        if ( userId.equals( FirebaseRefs.currentUid() ) ) {
            currentUserListener = new CurrentUserProfile.ProfileListener() {
                @Override
                public void onResult( String errorMessage ) {
                    if ( null != errorMessage ) {
                        Log.e( "RankMeTag", "Unable to determine current user state" );
                    } else {
                        showUser( userId, CurrentUserProfile.getInstance( null ).getProfile(), null );
                    }
                }
            };
            // When fetchProfile returns true the profile is shown at once. The listener also shows
            // it each time a result arrives with no error message.
            if ( CurrentUserProfile.fetchProfile( currentUserListener ) ) {
                showUser( userId, CurrentUserProfile.getInstance( null ).getProfile(), null );
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Glide requests and scroll listeners are cleared before unbind, because unbinding nulls
        // mBackdrop and mRecyclerView. setupPicAdapter adds a fresh scroll listener on every call.
        Glide.clear( mBackdrop );
        mRecyclerView.clearOnScrollListeners();
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Each listener is removed only while its field is non-null; the one-shot listeners
     * clear their field on first delivery.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if ( null != picAdapter ) {
            picAdapter.cleanup();
            picAdapter = null;
        }
        // The listener field is null unless this is the user's own profile.
        CurrentUserProfile.removeListener( currentUserListener );
        if ( null != resizer ) {
            resizer.cancel();
        }
        if ( null != followListener ) {
            followQuery.removeEventListener( followListener );
        }
        if ( null != befriendListener ) {
            befriendQuery.removeEventListener( befriendListener );
        }
        if ( null != inviterListener ) {
            inviterQuery.removeEventListener( inviterListener );
        }
        if ( null != statsListener ) {
            statsQuery.removeEventListener( statsListener );
        }
        if ( null != chatListener ) {
            chatQuery.removeEventListener( chatListener );
        }
        if ( null != followCallback ) {
            // The callback is removed by the current userId, the same key MessageSender.follow
            // registered it under.
            MessageSender.removeCallback( userId );
        }

        if ( null != defaultPicTarget ) {
            // Stops a thumbnail resize the target may have started and cancels its pending Glide
            // download, so no result reaches this destroyed fragment.
            defaultPicTarget.cancelResize();
            Glide.clear( defaultPicTarget );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        if ( null != photoUri ) {
            outState.putString( "key_picture_uri", photoUri.toString() );
        }
        outState.putString( "key_user_id", userId );
        // Stats are saved only alongside a candidate, and may themselves be null; on restore
        // showUser then reads them from the database.
        if ( null != candidate ) {
            outState.putSerializable( "key_candidate", candidate );
            outState.putSerializable( "key_candidate_stats", candidateStats );
        }
        if ( null != photoFolder ) {
            // The folder reference and timestamp are saved so the restored fragment can find the
            // running uploads and name the new picture the same way.
            outState.putString( "key_photo_ref", photoFolder.toString() );
            outState.putLong( "key_pic_name", picTimestamp );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Handing the result to EasyPermissions lets it run openCamera again through
        // @AfterPermissionGranted(102) once the permission is granted.
        EasyPermissions.onRequestPermissionsResult( requestCode, permissions, grantResults, this );
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    /**
     * Opens a chooser whose main entry is a gallery pick, with one explicit entry for each camera
     * app that writes to a fresh cache file. The result returns to onActivityResult under code
     * 101. The code 102 matches the annotation, so a granted request calls this method again.
     */
    @AfterPermissionGranted( 102 )
    private void openCamera() {

        // callbacks is the attached host activity, checked in onAttach, so it serves as the
        // Context.
        Context context = (Context) callbacks;
        if ( !EasyPermissions.hasPermissions( context, storagePermissions ) ) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.rationale_for_camera),
                    102,
                    storagePermissions);
        } else {
            // The external cache is preferred when it exists; otherwise the internal cache is
            // used.
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            // A random name means each capture gets its own file, so an earlier temp file is never
            // overwritten.
            File imageFile = new File( dir, UUID.randomUUID().toString() );
            photoUri = Uri.fromFile( imageFile );
            Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            List<Intent> cameraIntents = new ArrayList<>();
            List<ResolveInfo> cameraActivities = context.getPackageManager().queryIntentActivities(
                    captureIntent, 0 );
            // Each camera activity gets its own explicit intent with EXTRA_OUTPUT set, so the
            // full-size image is written to photoUri instead of coming back as a small bitmap in
            // the result.
            for ( ResolveInfo res : cameraActivities ) {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent( captureIntent );
                intent.setComponent( new ComponentName( packageName, res.activityInfo.name ) );
                intent.setPackage( packageName );
                intent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri );
                cameraIntents.add( intent );
            }
            Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
            Intent chooserIntent = Intent.createChooser( intent,
                    getString( R.string.picture_chooser_title ) );

            // Add the camera options.
            chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS,
                    cameraIntents.toArray( new Parcelable[cameraIntents.size()] ) );

            // Disabled so a second chooser cannot start while this one is open; onActivityResult
            // enables it again for any result.
            addPicFab.setEnabled( false );
            startActivityForResult( chooserIntent, 101 );
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Enabled for every result, including a cancel, because openCamera disabled it before
        // starting the chooser.
        addPicFab.setEnabled( true );
        switch ( requestCode ) {
            case 101:
                if ( resultCode == Activity.RESULT_OK ) {
                    // Old references are dropped so onResized sees only the bitmaps of this
                    // picture.
                    fullBitmap = null;
                    thumbBitmap = null;
                    // Shows the indeterminate "preparing" state; onResized later switches it to
                    // upload progress or hides it.
                    activity.showLoadingState( true, getString( R.string.add_picture_prepare_upload ), 0 );
                    // No result intent, no returned Uri or a capture action means the camera
                    // wrote to photoUri.
                    cameraCaptured = null == data;
                    if ( null != data ) {
                        // A gallery pick replaces photoUri with the chosen Uri, which this
                        // fragment never deletes.
                        cameraCaptured = data.getData() == null ||
                                MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
                        if ( !cameraCaptured ) {
                            // user comes from gallery
                            photoUri = data.getData();
                        }
                    }
                    if ( null != resizer ) {
                        // Resizing runs in the background and reports to onResized; photoUri is
                        // either the camera file or the gallery Uri by this point.
                        resizer.resize( photoUri );
                    }
                } else if ( null != newCandidate &&
                            activity instanceof ProfileActivity ) {
                    newCandidate = null;
                    activity.finish();
                }
                break;
        }
    }

    @Override
    public void onThumbItemClick( View v, int position ) {
        if ( selectionMode ) {
            // While the action mode is active, a tap toggles the cell instead of opening the
            // slideshow.
            toggleSelection( v, position );
        } else {
            // The slideshow gets copies of the items and keys loaded so far, so later pages of the
            // adapter are not included.
            SlideShowDialogFragment
                    .newInstance( position, getPicItems(), getPicKeys(), userId, candidate.getDisplayName() )
                    .show( activity.getSupportFragmentManager().beginTransaction(), null );
        }
    }

    @Override
    public void onThumbItemLongClick( View v, int position ) {
        // Only the owner can select pictures. With fewer than two items loaded, no selection
        // starts, just as deleteSelectedPics refuses to remove every picture.
        if ( isOwnProfile() ) {
            if ( picAdapter.getItemCount() < 2 ) {
                return;
            }
            if ( !selectionMode ) {
                // A new selection map is made for each action mode, because onDestroyActionMode
                // nulls it.
                selectedPositions = new SparseArray<>( 0 );
                selectionMode = true;
                if ( actionMode == null ) {
                    actionMode = activity.startSupportActionMode( actionModeCallback );
                }
            }
            toggleSelection( v, position );
        }
    }

    @OnClick( R.id.fabAddPic )
    void addPictureFab() {
        // The positive listener is used only when the user is not yet a candidate. It then offers
        // to create one through NewCandidateDialogFragment.
        addPicture( newCandidateListener, null );
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate( R.menu.pics_multi_select, menu );
            // Kept so toggleSelection can enable this item only when exactly one picture is
            // selected.
            setDefaultMenuItem = menu.findItem( R.id.action_set_default );
            return true;
        }

        @Override
        public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
            // Returning false means the menu needs no update after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
            switch ( item.getItemId() ) {
                case R.id.action_delete:
                    // An empty selection ends the mode without asking for confirmation.
                    if ( selectedPositions.size() == 0 ) {
                        actionMode.finish();
                        return true;
                    }
                    activity.showConfirmAlert(
                        getString(R.string.delete_picture_title),
                        getString(R.string.delete_picture_msg),
                        getString(R.string.delete_picture_confirm),
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                // deleteSelectedPics must run before finish, because it returns
                                // early once actionMode is null. onDestroyActionMode, triggered by
                                // finish, also nulls selectedPositions.
                                deleteSelectedPics();
                                actionMode.finish();
                            }
                        },
                        getString(R.string.delete_picture_cancel),
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                actionMode.finish();
                            }
                        });
                    return true;
                case R.id.action_set_default:
                    // Only a single selection has a timestamp to use; with any other count the
                    // mode simply ends.
                    if ( selectedPositions.size() == 1 ) {
                        setDefaultPic( picAdapter.getItem(
                                selectedPositions.keyAt( 0 )).getTimestamp() );
                    }
                    actionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode( ActionMode mode ) {
            // Removes the overlay from every remembered cell, then drops the map and the menu item
            // reference so a new mode starts empty.
            selectionMode = false;
            actionMode = null;
            for ( int i = 0; i < selectedPositions.size(); i++ ) {
                FrameLayout fv = (FrameLayout) selectedPositions.valueAt( i );
                fv.setForeground( null );
            }
            selectedPositions.clear();
            selectedPositions = null;
            setDefaultMenuItem = null;
        }
    };

    /**
     * Removes any earlier candidate dialog, committed separately, and then shows a new one
     * targeted at this fragment; the user's choice comes back through onCandidateChosen.
     */
    public SweetAlertDialog.OnSweetClickListener newCandidateListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            sweetAlertDialog.dismissWithAnimation();
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment prev = fm.findFragmentByTag( "tag_new_candidate_fragment" );
            if ( null != prev ) {
                fm.beginTransaction().remove( prev ).commit();
            }
            NewCandidateDialogFragment f = NewCandidateDialogFragment.newInstance( candidate.getDisplayName() );
            f.setTargetFragment( ProfileFragment.this, 300 );
            f.show( fm, "tag_new_candidate_fragment" );
        }
    };

    @Override
    public void onCandidateChosen( String name, User.Gender gender ) {
        // A null name means the dialog was dismissed without a choice. A non-null name starts
        // creation of a new profile with all four stats at zero.
        if ( null != name ) {
            newCandidate = new User( name, gender );
            newCandidateStats = new ProfileStats( 0, 0, 0, 0 );
            // With newCandidate set, isCandidate(null) returns true and newCandidateStats has 0
            // pictures, so addPicture opens the chooser unless the remote-config maximum is 0 or
            // less.
            addPicture( null, null );
        } else {
            // Declining inside ProfileActivity closes it.
            if ( activity instanceof ProfileActivity ) {
                activity.finish();
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every action button shares this listener, so the action is decided only by the tag
            // the button currently carries.
            ActionType actionType = (ActionType) v.getTag();
            final String currentUserId = FirebaseRefs.currentUid();
            final String candidateId = userId;
            // candidateUser is null when the profile shown is a plain Member.
            final User candidateUser = candidate instanceof User ? (User) candidate : null;
            final CurrentUserProfile currentUser =
                    CurrentUserProfile.getInstance( null );
            // Nothing happens when the current user profile is unavailable.
            if ( null != currentUser ) {
                final Member currentMember = currentUser.getProfile();
                switch ( actionType ) {
                    case SOUND:
                        String mediaId = MusicProvider.buildMediaId( candidateId, "" );
                        // Only screens that play music have a media controller; the check below
                        // skips playback elsewhere.
                        MediaControllerCompat controller = MediaControllerCompat.getMediaController( getActivity() );
                        // Only the screens that play music have a media controller.
                        if ( null != controller ) {
                            controller.getTransportControls().playFromMediaId( mediaId, null );
                        }
                        break;
                    case FOLLOW:
                        followUser( userId, true );
                        break;
                    case UNFOLLOW:
                        followUser( userId, false );
                        break;
                    case UNFRIEND:
                    // Unfriending and cancelling a pending request both call
                    // MessageSender.unfriend with the same arguments.
                    case CANCEL_FRIEND_REQ:
                        MessageSender.unfriend( currentUserId, candidateId );
                        break;
                    case BEFRIEND:
                        NewFriendRequestDialogFragment dialog =
                                NewFriendRequestDialogFragment.newInstance(
                                        candidateId, candidateUser, currentUserId, (User) currentMember );
                        // Any earlier request dialog is removed in the same transaction that shows
                        // the new one, so only one is ever present.
                        FragmentTransaction transaction = getActivity().
                                getSupportFragmentManager().beginTransaction();
                        Fragment prev = getActivity().
                                getSupportFragmentManager().
                                findFragmentByTag( "tag_new_request_fragment" );
                        if ( null != prev ) {
                            transaction.remove( prev );
                        }
                        dialog.show( transaction, "tag_new_request_fragment" );
                        break;
                    case ACCEPT_FRIEND:
                        MessageSender.acceptFriendship( candidateId, currentUserId );
                        break;
                    case CHAT:
                        // With no network the tap does nothing, so no half-created conversation
                        // can appear.
                        if ( NetworkUtil.isConnected( getContext() ) ) {
                            // A single read of any conversation that already exists between the
                            // two users. If one exists it is opened and its unread count is reset;
                            // otherwise a new one is created.
                            chatQuery = FirebaseRefs.otherIdQuery( currentUserId, candidateId );
                            chatListener = new ValueEventListener() {
                                @Override
                                public void onDataChange( DataSnapshot dataSnapshot ) {
                                    chatQuery.removeEventListener( this );
                                    chatListener = null;
                                    if ( dataSnapshot.exists() ) {
                                        // Only the first matching conversation is used; the loop
                                        // breaks after it.
                                        for ( DataSnapshot snapshot : dataSnapshot.getChildren() ) {
                                            PrivateConversation pc = snapshot.getValue( PrivateConversation.class );
                                            showChatFragment( snapshot.getKey(), pc.getTitle(), currentUserId, true );
                                            break;
                                        }
                                    } else {
                                        // We must setup a private chat
                                        startChatSetup( candidateUser, candidateId, (User) currentMember, currentUserId );
                                    }
                                }

                                @Override
                                public void onCancelled( DatabaseError databaseError ) {
                                    Log.e( "RankMeTag", "Unable to fetch user chat: " + databaseError.getMessage() );
                                }
                            };
                            chatQuery.addValueEventListener( chatListener );
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Central entry point for displaying a profile. It resets the buttons, moves the follow
     * callback off the old userId, and sets userId and the own/other layout. It then loads
     * whatever the given Member type supports, or reads the record first when user is null.
     */
    public void showUser( String uid, Member user, ProfileStats stats ) {

        resetActionButtons();

        // followCallback is registered under the previous userId, so it has to be removed before
        // userId is replaced.
        if ( null != userId && null != followCallback ) {
            // Unregister callback to avoid memory leak.
            MessageSender.removeCallback( userId );
            followCallback = null;
        }

        userId = uid;
        boolean isOwnPage = userId.equals( FirebaseRefs.currentUid() );
        if ( isOwnPage ) {
            // The owner sees the add-picture button and no social actions; any other user sees the
            // actions and has the follow state loaded.
            actionLayout.setVisibility( View.GONE );
            addPicFab.setVisibility( View.VISIBLE );
        } else {
            addPicFab.setVisibility( View.GONE );
            actionLayout.setVisibility( View.VISIBLE );
            loadFollowState( uid );
        }

        // A User gets friend state (for other users), the picture grid and stats. Any other Member
        // gets only the header, no follow button, and onCandidateReady fires at once.
        if ( null == user ) {
            // We received a null Candidate instance so we request it from firebase.
            loadInviter();
        } else {
            candidate = user;
            if ( user instanceof User ) {
                // The shadowing local is what the stats listener below captures, so later changes
                // to the field do not affect that callback.
                User candidate = (User) user;
                if ( !isOwnPage ) {
                    loadBefriendState( uid );
                }

                // Every User gets the grid, including one's own, whether or not stats arrive.
                setupPicAdapter( uid );
                if (null != stats) {
                    // Stats restored from saved state are shown directly, with no extra read.
                    onCandidateStatsFetched( null, candidate, stats );
                } else {
                    // One-shot read of the stats. The listener clears statsListener so onDestroy
                    // does not remove it again.
                    statsQuery = FirebaseRefs.userStatsRef(userId);
                    statsListener = new ValueEventListener() {
                        @Override
                        public void onDataChange( DataSnapshot dataSnapshot ) {
                            statsQuery.removeEventListener( this );
                            statsListener = null;
                            ProfileStats stats = dataSnapshot.getValue( ProfileStats.class );
                            onCandidateStatsFetched( null, candidate, stats );
                        }

                        @Override
                        public void onCancelled( DatabaseError databaseError ) {
                            onCandidateStatsFetched( databaseError.getMessage(), candidate, null );
                        }
                    };
                    statsQuery.addValueEventListener( statsListener );
                }
            } else {
                showHeader( user );
                // Only a User can be followed: following stores the User and counts its followers.
                followBtn.setVisibility( View.GONE );
                callbacks.onCandidateReady();
            }
        }
    }

    /**
     * Starts loading an interstitial (shown on load by its listener) unless one is loading
     * already. It then creates the conversation under a key pushed on the client, and opens the
     * chat on success without resetting unread counts. The Task listeners are scoped to the
     * activity.
     */
    private void startChatSetup( User candidate, String candidateId, User currentUser,
                                 final String currentUserId ) {
        if ( null != interstitialAd && !interstitialAd.isLoading() ) {
            Log.d( "RankMeTag", "loading new AD" );
            interstitialAd.loadAd( AdUtils.createAdRequest() );
        }
        activity.showLoadingState( true, getString( R.string.progress_setup_chat ), 0 );
        final String title = candidate.getDisplayName();
        // push().getKey() makes a unique key on the device, so the key is known before the
        // conversation is written and can be passed to the chat fragment.
        final String conversationKey = FirebaseRefs.conversationInfoRootRef().push().getKey();
        MessageSender.createConversation( candidate, candidateId, currentUser, currentUserId, conversationKey )
                .addOnFailureListener( activity, new OnFailureListener() {
                    @Override
                    public void onFailure( Exception e ) {
                        activity.hideLoading();
                        Log.e( "RankMeTag", e.getMessage() );
                        Toast.makeText( activity, R.string.failure_chat, Toast.LENGTH_SHORT ).show();
                    }
                })
                .addOnSuccessListener( activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess( Void aVoid ) {
                        activity.hideLoading();
                        showChatFragment( conversationKey, title, currentUserId, false );
                    }
                });
    }

    private void showChatFragment( String conversationKey, String title, String currentUserId,
                                   boolean resetUnread ) {

        // Any existing chat fragment is removed in the same transaction, so opening a chat always
        // leaves just one on screen.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = ChatFragment.newInstance( conversationKey, title,
                resetUnread, currentUserId );
        Fragment prev = activity.getSupportFragmentManager()
                .findFragmentByTag( "tag_chat_fragment" );
        if ( prev != null ) {
            transaction.remove( prev );
        }
        chatFragment.show( transaction, "tag_chat_fragment" );
    }

    /**
     * The befriend listener re-enables befriend and chat, and loadFollowState re-enables follow,
     * each with its own state. For a plain Member, showUser hides follow.
     */
    private void resetActionButtons() {
        befriendBtn.setEnabled( false );
        befriendBtn.setVisibility( View.VISIBLE );
        followBtn.setEnabled( false );
        followBtn.setVisibility( View.VISIBLE );
        chatBtn.setEnabled( false );
        chatBtn.setVisibility( View.VISIBLE );
    }

    /**
     * Re-attaches handlers to the pair's uploads that are still running. Example: if the thumbnail
     * has finished and the full file is still uploading, one task remains, uploadCount becomes 1,
     * and that task's success brings it to 2, which saves the record. With no tasks left, nothing
     * is attached and nothing is saved from here.
     */
    private void restoreUploads() {
        if ( uploadsWatched ) {
            return;
        }
        List<UploadTask> uploadTasks =
                photoFolder.getActiveUploadTasks();
        Log.d( "RankMeTag", uploadTasks.size() + " restored." );
        // An upload of the pair that no longer runs counts as done, whether or not a handler
        // saw it finish.
        uploadCount = 2 - uploadTasks.size();
        for ( UploadTask uploadTask : uploadTasks ) {
            watchUpload( uploadTask );
        }
    }

    /**
     * stats is null when error is set. The add-picture button is enabled only with stats, and the
     * host hears onCandidateReady only on success.
     */
    private void onCandidateStatsFetched( final String
                                                  error, User candidate, ProfileStats stats ) {
        candidateStats = stats;
        // The add-picture button depends on stats because addPicture compares their picture count
        // against the limit.
        addPicFab.setEnabled( null != stats );
        if ( null != error ) {
            Log.d( "RankMeTag", "onCandidateStatsFetched: " + error );
        } else {
            showStats( candidate, stats );
            callbacks.onCandidateReady();
        }
    }

    /**
     * A single read of whether the signed-in user follows candidateId. If the entry exists, the
     * button offers unfollow; otherwise it offers follow, and in both cases it is enabled. After
     * onCancelled the button stays disabled.
     */
    private void loadFollowState( final String candidateId ) {
        followQuery =
                FirebaseRefs.followingRef( FirebaseRefs.currentUid() ).child( candidateId );
        // addValueEventListener returns the listener it was given, so the field and the
        // registration are the same object.
        followListener = followQuery.addValueEventListener( new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                followQuery.removeEventListener( this );
                followListener = null;
                if ( dataSnapshot.exists() ) {
                    followBtn.setTag( ActionType.UNFOLLOW );
                    followBtn.setImageResource( R.drawable.ic_done_white_24dp );
                } else {
                    followBtn.setTag( ActionType.FOLLOW );
                    followBtn.setImageResource( R.drawable.ic_directions_run_white_24dp );
                }
                followBtn.setEnabled( true );
            }

            @Override
            public void onCancelled( DatabaseError databaseError ) {
                Log.e( "RankMeTag", "unable to fetch following state:" +
                        databaseError.getMessage() );
                followListener = null;
            }
        });
    }

    private void loadBefriendState( final String candidateId ) {
        CurrentUserProfile current = CurrentUserProfile.getInstance( null );
        // Without a full profile, only the icon is set, and the button stays disabled with no tag
        // from resetActionButtons.
        if ( null == current || !current.isFullProfile() ) {
            befriendBtn.setImageResource( R.drawable.ic_befriend_24dp );
        } else {

            // Any earlier listener is detached first, so only one befriend listener is ever
            // attached.
            if ( null != befriendListener ) {
                befriendQuery.removeEventListener( befriendListener );
            }
            befriendQuery =
                    FirebaseRefs.friendRef( FirebaseRefs.currentUid(), candidateId );
            // Unlike the other reads, this listener stays attached and updates the buttons on
            // every change until onDestroy or the next call.
            befriendListener = befriendQuery.addValueEventListener( new ValueEventListener() {
                @Override
                public void onDataChange( DataSnapshot dataSnapshot ) {

                    boolean enableChatBtn = false;
                    if ( dataSnapshot.exists() ) {
                        FriendRequest request = dataSnapshot.getValue( FriendRequest.class );
                        // Type 1002 makes the button accept a request, 1001 makes it unfriend and
                        // enables chat, and 1003 makes it cancel a request. Any other type changes
                        // neither icon nor tag.
                        switch ( request.getType() ) {
                            case 1002:
                                befriendBtn.setImageResource( R.drawable.ic_befriend_24dp );
                                befriendBtn.setTag( ActionType.ACCEPT_FRIEND );
                                break;
                            case 1001:
                                befriendBtn.setImageResource( R.drawable.ic_unfriend_24dp );
                                befriendBtn.setTag( ActionType.UNFRIEND );
                                enableChatBtn = true;
                                break;
                            case 1003:
                                befriendBtn.setImageResource( R.drawable.ic_cancel_request );
                                befriendBtn.setTag( ActionType.CANCEL_FRIEND_REQ );
                                break;
                        }
                    } else {
                        befriendBtn.setImageResource( R.drawable.ic_befriend_24dp );
                        befriendBtn.setTag( ActionType.BEFRIEND );
                    }
                    befriendBtn.setEnabled( true );
                    // Chat is enabled only in the 1001 case; an absent or any other record
                    // disables it.
                    chatBtn.setEnabled( enableChatBtn );

                    // Runs on every change, but showShowcase shows the tour only while its
                    // preference flag is still true.
                    showShowcase();
                }

                @Override
                public void onCancelled( DatabaseError databaseError ) {
                    befriendListener = null;
                    Log.e( "RankMeTag", "unable to fetch befriend status:" +
                            databaseError.getMessage() );
                }
            });
        }
    }

    /**
     * A preferences file named after this class holds a flag that starts true. The tour covers the
     * four action buttons and keeps going when one target is cancelled. The flag is written false
     * right after starting, so the tour appears once even if the user leaves it early.
     */
    private void showShowcase() {
        SharedPreferences pref = activity.getSharedPreferences(
                getClass().getSimpleName(), Context.MODE_PRIVATE );
        if ( pref.getBoolean( "pref_showcase_actions", true ) ) {
            new TapTargetSequence( activity )
                    .targets( TapTarget.forView( soundBtn, getString(R.string.actions_listen)).transparentTarget( true).targetRadius( 60),
                        TapTarget.forView( followBtn, getString(R.string.actions_follow)).transparentTarget( true).targetRadius( 60),
                        TapTarget.forView( befriendBtn, getString(R.string.actions_befriend)).transparentTarget( true).targetRadius( 60),
                        TapTarget.forView( chatBtn, getString(R.string.actions_chat)).transparentTarget( true).targetRadius( 60) )
                    .continueOnCancel( true ).start();
            pref.edit().putBoolean( "pref_showcase_actions", false ).apply();
        }
    }

    /**
     * On one's own profile the backdrop uses the photo URL of the signed-in Firebase user.
     */
    private void showHeader( Member candidate ) {
        mCollapsingToolbar.setTitle( candidate.getDisplayName() );
        // For anyone else's profile the backdrop is left unchanged here.
        Uri picUri = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl();
        if ( picUri != null && isOwnProfile() ) {
            ImageLoader.load( picUri.toString(), mBackdrop );
        }
    }

    private void showStats( User candidate, ProfileStats stats ) {
        mCollapsingToolbar.setTitle( candidate.getDisplayName() );

        // The default picture keeps the same path when it changes, so disk caching is turned off
        // to avoid showing an older image.
        ImageLoader.load( FirebaseRefs.defaultFullPicRef( userId ), mBackdrop,
                null, DiskCacheStrategy.NONE );

        // Only an exact count of 1 takes the singular string. Example: 0 or 2 followers both use
        // num_followers, formatted by NumberFormatter.
        int followerRes = stats.getNumFollowers() != 1 ? R.string.num_followers : R.string.one_follower;
        mNumFollowers.setText(
                getString( followerRes, NumberFormatter.format( stats.getNumFollowers() ) ) );

        int winRes = stats.getNumWins() != 1 ? R.string.num_wins : R.string.one_win;
        mNumWins.setText(
                getString( winRes, NumberFormatter.format( stats.getNumWins() ) ) );

        int voteRes = stats.getNumVotes() != 1 ? R.string.num_likes : R.string.one_like;
        mNumVotes.setText(
                getString( voteRes, NumberFormatter.format( stats.getNumVotes() ) ) );
    }

    private void followUser( final String candidateId, final boolean isFollowing ) {
        // Disabled so a second tap cannot start another follow before this one completes;
        // onComplete enables it again.
        followBtn.setEnabled( false );
        followCallback = new MessageSender.SocialCallback() {
            @Override
            public void onComplete( DatabaseError databaseError,
                           DatabaseReference databaseReference ) {
                // On error the tag and icon keep their previous value, so the next tap retries the
                // same action.
                followBtn.setEnabled( true );
                if ( null != databaseError ) {
                    Log.e( "RankMeTag", "followCandidateDone: " +
                            databaseError.getMessage() );
                    Toast.makeText( activity, "Unable to (un)follow for now", Toast.LENGTH_SHORT ).show();
                } else {
                    if ( isFollowing ) {
                        followBtn.setTag( ActionType.UNFOLLOW );
                        followBtn.setImageResource( R.drawable.ic_done_white_24dp );
                    } else {
                        followBtn.setTag( ActionType.FOLLOW );
                        followBtn.setImageResource( R.drawable.ic_directions_run_white_24dp );
                    }
                }
            }

            @Override
            public void onTransactionComplete( DatabaseError databaseError,
                              boolean committed, DataSnapshot dataSnapshot ) {
                if ( null != databaseError ) {
                    if ( isFollowing ) {
                        candidateStats.incrementNumFollowers();
                    } else {
                        candidateStats.decrementNumFollowers();
                    }
                } else {
                    // On a committed transaction, the follower count is taken from the Long that
                    // the snapshot holds.
                    candidateStats.setNumFollowers(
                            ( Long ) dataSnapshot.getValue() );
                    Log.d( "RankMeTag", "new numFollowers set: " + candidateStats.getNumFollowers() );
                }
            }
        };
        // candidate is cast to User here; the follow button is hidden for a plain Member, so this
        // path is reached only for a User.
        MessageSender.follow( candidateId, (User) candidate, isFollowing, followCallback );
    }

    /**
     * A candidate may add a picture only while their count is below the remote-config
     * max_num_pics. Example: with a limit of 10 and 10 pictures, an alert shows the limit instead
     * of opening the chooser. A non-candidate gets a confirm dialog wired to the given listeners.
     */
    public void addPicture( SweetAlertDialog.OnSweetClickListener positiveListener,
                             SweetAlertDialog.OnSweetClickListener negativeListener) {
        String message = null;
        if ( isCandidate( null ) ) {
            // While a new profile is being created, its zero-count stats are checked instead of
            // the shown user's.
            ProfileStats candidateStats = null != newCandidate ?
                    ProfileFragment.this.newCandidateStats :
                    ProfileFragment.this.candidateStats;
            long maxPictures = FirebaseRemoteConfig
                    .getInstance().getLong( "max_num_pics" );
            if ( candidateStats.getNumPics() < maxPictures ) {
                openCamera();
            } else {
                message = getString( R.string.add_picture_max_reached, maxPictures );
                activity.showAlert( getString( R.string.add_picture_title ), message, 1 );
            }
        } else {
            message = getString( R.string.add_picture_not_candidate );
            activity.showConfirmAlert(
                    getString( R.string.add_picture_title ), message,
                    getString(R.string.add_picture_confirm),
                    positiveListener,
                    getString(R.string.add_picture_cancel),
                    negativeListener );
        }
    }


    /**
     * Copies only the items the paged adapter has loaded so far, in display order.
     */
    private ArrayList<Engagement> getPicItems() {
        ArrayList<Engagement> items = new ArrayList<>( picAdapter.getItemCount() );
        for ( int i = 0; i < picAdapter.getItemCount(); i++ ) {
            items.add( picAdapter.getItem( i ) );
        }
        return items;
    }

    /**
     * The keys line up index for index with getPicItems, because both read the same adapter
     * positions.
     */
    private ArrayList<String> getPicKeys() {
        ArrayList<String> keys = new ArrayList<>( picAdapter.getItemCount() );
        for ( int i = 0; i < picAdapter.getItemCount(); i++ ) {
            keys.add( picAdapter.getRef( i ).getKey() );
        }
        return keys;
    }

    /**
     * Removes the selected pictures in one atomic multi-path update that also sets the new count.
     * Example: with 5 pictures and 2 selected, numPics becomes 3 and two picture records are
     * removed. Selecting all 5 gives 0, which only shows an alert and changes nothing. The local
     * count is lowered up front and restored on failure.
     */
    private void deleteSelectedPics() {
        int selectedCount = selectedPositions.size();
        if ( actionMode == null || selectedCount <= 0 ) {
            return;
        }

        if ( !isOwnProfile() ) {
            return;
        }

        DatabaseReference rootRef = FirebaseRefs.rootRef();
        int numPicsLeft = candidateStats.getNumPics() - selectedCount;
        if ( numPicsLeft < 1 ) {
            activity.showAlert(
                    getString( R.string.delete_picture_title ),
                    getString( R.string.delete_picture_lastpic ),
                    1 );
        } else {
            activity.showLoadingState( true, getString( R.string.progress_delete_pictures ), 0 );
            // Lowered before the write so the count is already correct if the update succeeds; the
            // failure branch adds the selected count back.
            candidateStats.setNumPics( numPicsLeft );

            String numPicsChild = FirebaseRefs.userStatsPath( userId ) + "numPics";
            Map<String, Object> updatesMap = new HashMap<>();
            updatesMap.put( numPicsChild, numPicsLeft );
            final List<StorageReference> fileRefs = new ArrayList<>();
            for ( int i = 0; i < selectedCount; i++ ) {
                int pos = selectedPositions.keyAt( i );
                String picKey = picAdapter.getRef( pos ).getKey();
                String childKey = FirebaseRefs.picturesPath() + userId + "/" + picKey;
                // A null value in updateChildren deletes that path as part of the same atomic
                // update.
                updatesMap.put( childKey, null );
                Engagement engagement = picAdapter.getItem( pos );
                StorageReference imageRef = FirebaseRefs.fullPicRef(
                        userId, engagement.getTimestamp() );
                StorageReference thumbRef = FirebaseRefs.thumbPicRef(
                        userId, engagement.getTimestamp() );

                // The storage files are deleted only once the database update succeeds, so a
                // failed update leaves no record without its files.
                fileRefs.add( imageRef );
                fileRefs.add( thumbRef );
            }
            final int finalSelectedCount = selectedCount;
            rootRef.updateChildren( updatesMap ).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete( Task<Void> task) {
                    activity.hideLoading();
                    if ( task.isSuccessful() ) {
                        for ( StorageReference fileRef : fileRefs ) {
                            // Deletion results are not observed; the success alert appears as soon
                            // as the database update succeeds.
                            fileRef.delete();
                        }
                        activity.showAlert(
                                getString( R.string.delete_picture_title ),
                                getString( R.string.delete_picture_success ),
                                2 );
                    } else {
                        // Adds the selected count back to undo the earlier decrease. Example: 3
                        // plus 2 restores 5.
                        ProfileFragment.this.candidateStats.setNumPics( candidateStats.getNumPics() +
                                finalSelectedCount );
                        Log.d( "RankMeTag", task.getException().getMessage() );
                        activity.showAlert(
                                getString( R.string.delete_picture_title ),
                                getString( R.string.delete_picture_failure ),
                                1 );
                    }
                }
            });
        }
    }

    private void toggleSelection( View v, int position ) {
        // Does nothing outside the action mode, because selectedPositions exists only while the
        // mode is active.
        if ( null != actionMode ) {
            if ( selectedPositions.indexOfKey( position ) < 0 ) {
                selectedPositions.put( position, v );
                ( (FrameLayout) v ).setForeground( selectedOverlay );
            } else {
                selectedPositions.remove( position );
                ( (FrameLayout) v ).setForeground( null );
            }
            if ( selectedPositions.size() > 0 ) {
                // The title shows the number selected, for example "2", and is blank when the last
                // cell is deselected.
                actionMode.setTitle( "" + selectedPositions.size() );
            } else {
                actionMode.setTitle( "" );
            }
            // Set default only when exactly 1 is selected.
            setDefaultMenuItem.setEnabled( selectedPositions.size() == 1 );
        }
    }

    private boolean isOwnProfile() {
        return userId.equals( FirebaseRefs.currentUid() );
    }

    /**
     * Returns true when the snapshot has a "gender" child. Otherwise it returns true for a User
     * candidate or while a new candidate is being created; with no snapshot, candidate must be set.
     */
    private boolean isCandidate( DataSnapshot dataSnapshot ) {
        boolean isCandidate = true;
        if ( dataSnapshot != null && dataSnapshot.child( "gender" ).exists() ) {
            isCandidate = true;
        } else {
            if ( null == candidate && null == dataSnapshot ) {
                throw new RuntimeException( "isCandidate(null) was called while mCurrentUser is still null" );
            }
            isCandidate = candidate instanceof User ||
                    null != newCandidate;
        }
        Log.d( "RankMeTag", "isCandidate:" + isCandidate + ", " + dataSnapshot );
        return isCandidate;
    }

    private int getPageSize() {
        // Passed to the adapter as the number of records to load per page; EndlessScrollListener
        // asks for the next page.
        return 30;
    }

    /**
     * Releases any previous adapter, keeps a single two-column GridLayoutManager and builds a
     * paged adapter over uid's picture records. The endless scroll listener calls loadMore on that
     * adapter. The layout manager is created once, while the adapter is replaced on every call.
     */
    private void setupPicAdapter( final String uid ) {
        if ( null != picAdapter ) {
            picAdapter.cleanup();
            mRecyclerView.setAdapter( null );
        }
        if ( null == gridLayoutManager ) {
            gridLayoutManager = new GridLayoutManager(activity, 2);
            mRecyclerView.setLayoutManager( gridLayoutManager );
        }
        picAdapter =
                new FirebaseRecyclerAdapter<Engagement, ThumbnailViewHolder>(
                        Engagement.class, R.layout.item_candidate_pic, ThumbnailViewHolder.class,
                        FirebaseRefs.picturesRef( uid ), getPageSize(), true) {

            @Override
            protected void populateViewHolder( ThumbnailViewHolder viewHolder, Engagement engagement, int position ) {
                // Thumbnails are found by the record's timestamp, the same naming that
                // uploadBitmaps uses for the files.
                StorageReference ref = FirebaseRefs.thumbPicRef( uid, engagement.getTimestamp() );
                viewHolder.setThumbnail( uid, ref );
                viewHolder.setNumVotes( engagement.getNumVotes(),
                        engagement.getNumComments() );
            }

            @Override
            public ThumbnailViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
                ThumbnailViewHolder vh = super.onCreateViewHolder(parent, viewType);
                // Every view holder reports taps and long presses to this fragment.
                vh.setThumbnailVhListener( ProfileFragment.this );
                return vh;
            }
        };
        mRecyclerView.addOnScrollListener( new EndlessScrollListener( gridLayoutManager, 1, true, false ) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                picAdapter.loadMore();
            }
        });
        mRecyclerView.setAdapter( picAdapter );
    }

    @Override
    public void onResized( Bitmap fullSize, Bitmap thumbnail ) {
        fullBitmap = fullSize;
        thumbBitmap = thumbnail;

        if ( null != thumbBitmap &&
             null != fullBitmap ) {

            Log.d("RankMeTag", "thumbanil: " + thumbBitmap.getWidth() + "/" + thumbBitmap.getHeight());
            Log.d("RankMeTag", "fullSize: " + fullBitmap.getWidth() + "/" + fullBitmap.getHeight());

            // Only the fragment's own cache file is deleted; a gallery image belongs to the
            // gallery.
            if ( cameraCaptured ) {
                File imageFile =
                        new File( photoUri.getPath() );
                if ( !imageFile.delete() ) {
                    Log.d("RankMeTag", "Unable to delete temp image file");
                } else {
                    Log.d("RankMeTag", "Successfully deleted temp image file");
                }
            }

            activity.hideLoading();
            // Replaces the preparing state with the progress display that watchUpload's progress
            // listener keeps updating, starting at 0.
            activity.showLoadingState( false, null, 0 );

            // Stays disabled until onPictureUploaded, so a second upload cannot start while
            // counters and picTimestamp belong to this one.
            addPicFab.setEnabled( false );
            uploadBitmaps( fullBitmap, thumbBitmap );
        } else {
            Log.e( "RankMeTag", "Couldn't resize bitmap in background task." );
            activity.hideLoading();
            Toast.makeText( activity, "Couldn't resize bitmap.", Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Uploads into the signed-in user's folder. Both files are named by one timestamp, so the
     * picture record, thumbnail and full file can be matched later. The thumbnail is JPEG at
     * quality 70 and the full file at 90, the same qualities DefaultPicTarget uses.
     */
    private void uploadBitmaps( Bitmap full, Bitmap thumb ) {

        String storageChild = FirebaseRefs.currentUid();

        photoFolder = FirebaseRefs.userStorageRef( storageChild );
        picTimestamp = System.currentTimeMillis();
        StorageReference fullSizeRef =
                FirebaseRefs.fullPicRef( storageChild, picTimestamp );
        StorageReference thumbRef =
                FirebaseRefs.thumbPicRef( storageChild, picTimestamp );

        // Upload thumbnail first.
        uploadCount = 0;
        uploadBusy = false;
        ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
        thumb.compress( Bitmap.CompressFormat.JPEG, 70, thumbStream );
        watchUpload( thumbRef.putBytes( thumbStream.toByteArray()) );

        ByteArrayOutputStream fullSizeStream = new ByteArrayOutputStream();
        full.compress( Bitmap.CompressFormat.JPEG, 90, fullSizeStream );
        watchUpload( fullSizeRef.putBytes( fullSizeStream.toByteArray() ) );
    }

    /**
     * Every success increments uploadCount; only the one that brings it to 2 writes the database,
     * in one atomic update. A new candidate also gets their user and stats records written;
     * otherwise numPics is raised. Only the full-size task reports progress, and its progress
     * listener also cancels it after a failure.
     */
    private void watchUpload( UploadTask uploadTask ) {
        uploadsWatched = true;
        uploadTask.addOnSuccessListener(activity, new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess( UploadTask.TaskSnapshot taskSnapshot) {
                // Both thumbnail and full size must be uploaded before saving
                if ( countUpload( 1 ) ) {
                    final String candidateId = FirebaseRefs.currentUid();
                    final DatabaseReference rootRef = FirebaseRefs.rootRef();
                    // The new record carries picTimestamp, which the grid and slideshow use to
                    // locate both Storage files.
                    Engagement engagement =
                            new Engagement( picTimestamp, 0, 0 );

                    final Map<String, Object> updatesMap = new HashMap<>();
                    // udpate user's engagement
                    String engagementKey =
                            FirebaseRefs.picturesRef( candidateId ).push().getKey();
                    String newPicChild = FirebaseRefs.picturesPath() +
                            candidateId + "/" + engagementKey;
                    updatesMap.put( newPicChild, engagement );
                    if ( null != newCandidate ) {
                        // The new candidate's stats are stored already counting this first
                        // picture, going from 0 to 1.
                        newCandidateStats.incrementNumPics();
                        // set user info & nullify newCandidate at the callback
                        String userChild = FirebaseRefs.usersPath() + candidateId;
                        String statsChild = FirebaseRefs.userStatsPath( candidateId );
                        updatesMap.put( userChild, newCandidate );
                        updatesMap.put( statsChild, newCandidateStats );
                        rootRef.updateChildren( updatesMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete( DatabaseError databaseError,
                                             DatabaseReference databaseReference ) {

                                onUploadSaved( databaseError );
                            }
                        });
                    } else {
                        // increment total pics
                        String picsChild =
                                FirebaseRefs.userStatsPath( candidateId ) + "numPics";

                        // The local count is raised before the write and the returned value is
                        // stored; onUploadSaved lowers it again if the write fails.
                        updatesMap.put( picsChild, candidateStats.incrementNumPics() );

                        rootRef.updateChildren( updatesMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete( DatabaseError databaseError,
                                             DatabaseReference databaseReference ) {

                                onUploadSaved( databaseError );
                            }
                        });
                    }
                }
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only a failure that arrives while the flag is clear is reported; the flag is
                // then set, so another failure is skipped until something clears it.
                if ( !swapUploadBusy( true ) ) {
                    onPictureUploaded( e.getMessage() );
                }
            }
        });
        if ( isFullSizeTask( uploadTask ) ) {
            uploadTask.addOnProgressListener( this.activity, new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    // A pending failure flag makes the full-size upload cancel itself at its next
                    // progress event; reading the flag here also clears it.
                    if ( swapUploadBusy( false ) ) {
                        taskSnapshot.getTask().cancel();
                    } else {
                        // Multiply by a long before dividing to avoid integer truncation.
                        int progress = (int) ( 100L * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount() );
                        Log.d("RankMeTag", "Progress: " + progress + "%");
                        // 100% is not shown here; onPictureUploaded shows the completed state
                        // after the database write.
                        if (progress != 100) {
                            // the completed notification is displayed in onPictureUploaded
                            activity.showLoadingState(false, null, progress );
                        }
                    }
                }
            });
        }
    }

    /**
     * On success with a new candidate, the candidate and stats become the shown profile, the
     * shared profile is updated and the host is told. On failure the earlier picture-count
     * increase is undone. Either way the outcome is then reported.
     */
    private void onUploadSaved( DatabaseError databaseError ) {
        if ( null == databaseError ) {
            if ( null != newCandidate ) {
                candidate = newCandidate;
                candidateStats = newCandidateStats;
                CurrentUserProfile.getInstance( null )
                        .setProfile( candidate );
                callbacks.onCandidateCreated();
            }
        } else {
            if ( null != candidateStats ) {
                candidateStats.decrementNumPics();
            }
        }
        onPictureUploaded( null == databaseError ? null : databaseError.getMessage() );
    }

    /**
     * Synchronized with swapUploadBusy so the two uploads' handlers update the counters one at a
     * time; true marks the call that reaches 2.
     */
    private synchronized boolean countUpload( int increment ) {
        uploadCount += increment;
        return uploadCount == 2;
    }

    /**
     * Returns the previous value while storing the new one, so callers can test and set the flag
     * in one step.
     */
    private synchronized boolean swapUploadBusy( boolean busy ) {
        boolean oldValue = uploadBusy;
        uploadBusy = busy;
        return oldValue;
    }

    /**
     * Tells the two uploads apart only by "/full/" in the storage path, so the thumbnail path must
     * never contain that segment.
     */
    private boolean isFullSizeTask( UploadTask task ) {
        return task.getSnapshot()
                .getStorage().toString().contains( "/full/" );
    }

    private void onPictureUploaded( final String error ) {
        final String currentUserId = FirebaseRefs.currentUid();
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so views are always touched from the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPicFab.setEnabled( true );
                if (null != error) {
                    Log.e("RankMeTag", "onPictureUploaded:" + error);
                    ProfileFragment.this.recycleBitmaps();
                    // A failure frees the bitmaps, since they will not be used as the default
                    // picture.
                    activity.showLoadingState(false, null, -1 );
                } else {
                    activity.showLoadingState(false, null, 100 );
                    // A newly created candidate gets a fresh grid for their uid, and this first
                    // picture becomes the default without asking.
                    if (null != newCandidate) {
                        newCandidate = null;
                        newCandidateStats = null;
                        setupPicAdapter( currentUserId );
                        setDefaultPic( picTimestamp );
                    } else {
                        activity.showConfirmAlert(
                                getString(R.string.change_photo_title),
                                getString(R.string.change_photo_msg),
                                getString(R.string.change_photo_confirm),
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        setDefaultPic(picTimestamp);
                                    }
                                },
                                getString(R.string.change_photo_cancel),
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        // Declining frees the bitmaps; accepting keeps them so
                                        // setDefaultPic can reuse them without downloading.
                                        ProfileFragment.this.recycleBitmaps();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * A field is nulled only when it is recycled here; already recycled bitmaps are left
     * referenced.
     */
    private void recycleBitmaps() {
        if ( null != fullBitmap && !fullBitmap.isRecycled()) {
            fullBitmap.recycle();
            fullBitmap = null;
        }
        if ( null != thumbBitmap && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }

    /**
     * When both bitmaps in memory are the chosen picture's, the DefaultPicTarget constructor
     * processes them at once. Otherwise the full picture is downloaded through Glide into the
     * target, and the target builds the thumbnail itself.
     */
    private void setDefaultPic( final long defaultPicTimestamp ) {
        Log.d( "RankMeTag", "set default pic to " + defaultPicTimestamp );
        activity.showLoadingState( true, getString( R.string.progress_change_picture ), 0 );
        if ( defaultPicTimestamp != picTimestamp ) {
            // Those bitmaps belong to another picture; the backdrop may still draw them.
            fullBitmap = null;
            thumbBitmap = null;
        }
        // Reuses the in-memory bitmaps when both are available; setDefaultPic nulled them above if
        // they belong to another picture.
        defaultPicTarget = new DefaultPicTarget( defaultPicTimestamp, fullBitmap, thumbBitmap );
        defaultPicTarget.setTimestamp( defaultPicTimestamp );
        if ( null == fullBitmap || null == thumbBitmap ) {
            StorageReference fullPicRef = FirebaseRefs.fullPicRef(
                    userId, defaultPicTimestamp );
            // Otherwise the full picture is downloaded from Storage through FirebaseImageLoader
            // into the target, which makes the thumbnail itself.
            Glide.with( this ).using( new FirebaseImageLoader() )
                    .load( fullPicRef )
                    .asBitmap().diskCacheStrategy( DiskCacheStrategy.SOURCE )
                    .into( defaultPicTarget );
        }
    }

    /**
     * A timestamp of 0 is how DefaultPicTarget signals failure. On success the backdrop shows the
     * new default, and the upload state is cleared so onResume and saved state no longer try to
     * restore uploads.
     */
    private void onDefaultPicSet( final String error, long defaultPicTimestamp ) {
        activity.hideLoading();
        if ( null != error || defaultPicTimestamp == 0 ) {
            Log.e( "RankMeTag", "onSetDefaultPhotoDone: " + error );
            Toast.makeText( activity, getString( R.string.error_change_photo ), Toast.LENGTH_SHORT  ).show();
        } else {
            // If the new default is the picture just uploaded, and its bitmap has not been
            // recycled, it is drawn directly instead of downloaded.
            boolean isResized = defaultPicTimestamp == picTimestamp &&
                    null != fullBitmap && !fullBitmap.isRecycled();
            if ( isResized ) {
                mBackdrop.setImageBitmap( fullBitmap );
            } else {
                StorageReference fullPicRef =
                        FirebaseRefs.fullPicRef(
                                userId, defaultPicTimestamp );
                ImageLoader.load( fullPicRef, mBackdrop, null );
            }

            photoFolder = null;
            picTimestamp = 0;
            // A bitmap placed in mBackdrop is not recycled, because a recycled bitmap can no
            // longer be drawn.
            if ( !isResized ) {
                recycleBitmaps();
            }
        }
    }

    /**
     * Glide target and resize listener in one. A downloaded full picture is resized to a
     * thumbnail, and both versions are written to the user's default picture paths. Only the
     * full-size upload's result reaches onDefaultPicSet.
     */
    private class DefaultPicTarget extends SimpleTarget<Bitmap>
            implements BitmapResizer.ResizeListener {

        private BitmapResizer resizer;
        private long defaultPicTimestamp;

        DefaultPicTarget( long defaultPicTimestamp, Bitmap full, Bitmap thumb ) {
            this.defaultPicTimestamp = defaultPicTimestamp;
            // When both bitmaps are given, the upload starts inside the constructor, before Glide
            // is involved.
            if ( null != full && null != thumb ) {
                onResized(full, thumb );
            }
        }

        void setTimestamp( long defaultPicTimestamp ) {
            this.defaultPicTimestamp = defaultPicTimestamp;
        }

        void cancelResize() {
            if ( null != resizer ) {
                resizer.cancel();
            }
        }

        @Override
        public void onResourceReady( Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation ) {
            Log.d( "RankMeTag", "fullsize was downloaded" );

            // THUMB mode with the downloaded bitmap as the source; resize(null) therefore needs no
            // Uri.
            resizer = new BitmapResizer( getContext(),
                    BitmapResizer.ResizeMode.THUMB, this, -1, 256, resource );
            resizer.resize( null );
        }

        @Override
        public void onResized( Bitmap fullSize, Bitmap thumbnail ) {
            // A missing version is reported as a failure with timestamp 0, so onDefaultPicSet
            // shows the error toast.
            if ( null == fullSize || null == thumbnail ) {
                onDefaultPicSet( "fullsize or thumbnail is null, can't proceed", 0 );
                return;
            }
            Log.d( "RankMeTag", "both versions are ready" );
            ByteArrayOutputStream fullBAOS = new ByteArrayOutputStream();
            fullSize.compress( Bitmap.CompressFormat.JPEG, 90, fullBAOS );
            ByteArrayOutputStream thumbBAOS = new ByteArrayOutputStream();
            thumbnail.compress( Bitmap.CompressFormat.JPEG, 70, thumbBAOS );
            // The thumbnail upload's result is not observed; success and failure follow the
            // full-size upload alone.
            FirebaseRefs.defaultThumbRef( userId ).putBytes( thumbBAOS.toByteArray() );
            FirebaseRefs.defaultFullPicRef( userId ).putBytes( fullBAOS.toByteArray() )
                .addOnSuccessListener(getActivity(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        onDefaultPicSet( null, defaultPicTimestamp );
                    }
                }).addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        onDefaultPicSet( e.getMessage(), 0 );
                    }
                });
        }
    }

    /**
     * onCandidateReady fires once a profile's header and stats are shown, and onCandidateCreated
     * once a new candidate's first picture and records are saved.
     */
    public interface ProfileCallbacks {

        void onCandidateReady();
        void onCandidateCreated();
    }
}
