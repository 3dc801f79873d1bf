/*
 * Shows one user's tracks through a MediaBrowserFragment and plays a selected item through the
 * media controller. When the page belongs to the signed-in user, an upload button lets them pick
 * an audio file once the storage permission is granted. onActivityResult reads the title and
 * artist from the file, and showMetadataDialog asks for any that are missing. observeUpload then
 * sends the file to Firebase Storage and writes a Track record holding its download URL. The
 * pending upload's reference, key and metadata survive recreation, resumeUploads re-attaches
 * listeners to active tasks, and a successful upload restarts the activity with the same intent.
 */
package com.ixmelio.audio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixmelio.R;
import com.ixmelio.audio.fragments.MediaBrowserFragment;
import com.ixmelio.audio.models.Track;
import com.ixmelio.audio.playback.MusicPlayerHelper;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MusicPlayerActivity extends BaseActivity implements MediaBrowserFragment.MediaBrowserListener, ProfileFragment.ProfileCallbacks, EasyPermissions.PermissionCallbacks {

    private static final String logTag = LogTags.tag("MusicPlayerActivity");

    /**
     * Storage permission required before the audio picker opens.
     */
    private static final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private View uploadButton;

    private MediaBrowserFragment mediaBrowser;

    private String userId;

    private Toolbar toolbar;

    /**
     * Metadata of the track being uploaded. It is set when a file is picked and saved together
     * with trackRef across recreation.
     */
    private String trackTitle, trackArtist;

    /**
     * Database push key of the pending track, also used as its storage file name.
     */
    private String trackName;

    /**
     * Storage location of the pending upload. A non-null value means an upload may be running and
     * its listeners need re-attaching.
     */
    private StorageReference trackRef;

    private Uri trackUri;

    /**
     * Set when the storage upload fails; later progress events then cancel the task.
     */
    private boolean uploadFailed;

    /**
     * Supplies the root user id under the key onCreate reads; onCreate throws when that extra is
     * missing.
     */
    public static Intent newIntent(Context context, String uid) {
        Intent intent = new Intent(context, MusicPlayerActivity.class);
        intent.putExtra("__ROOT_USER_", uid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Devices whose resources set land_only are locked to landscape.
        if (getResources().getBoolean(R.bool.land_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_music_player);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userId = getIntent().getStringExtra("__ROOT_USER_");

        if (userId == null) {
            throw new RuntimeException("use MusicPlayerActivity.newInstance static method");
        }

        mediaBrowser = (MediaBrowserFragment) getFragmentManager().findFragmentById(R.id.fragment_media_browser);
        mediaBrowser.setUserId(userId);

        uploadButton = findViewById(R.id.upload_track);

        // Only the owner of the shown tracks gets the upload button.
        if (userId.equals(FirebaseRefs.currentUid())) {
            uploadButton.setVisibility(View.VISIBLE);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The track limit comes from Remote Config. With a limit of 5 and five tracks
                    // already listed, the click shows the alert instead of the picker.
                    long MAX_NUM_TRACKS = FirebaseRemoteConfig.getInstance().getLong("max_num_tracks");
                    if (mediaBrowser.getTrackCount() >= MAX_NUM_TRACKS) {
                        showAlert(getString(R.string.add_track_max_title), getString(R.string.add_track_max_msg, MAX_NUM_TRACKS), 3);
                    } else {
                        pickTrack();
                    }
                }
            });
            // Preferences file named after this class. The flag is set to false after the first
            // showcase, so the tap target appears once.
            SharedPreferences sp = getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
            if (sp.getBoolean("pref_showcase_upload", true)) {
                TapTargetView.showFor(this,
                        TapTarget.forView(uploadButton, getString(R.string.upload_track_title),
                        getString(R.string.upload_track_description)).drawShadow(true).transparentTarget(true));
                sp.edit().putBoolean("pref_showcase_upload", false).apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared playback helper when the activity is destroyed.
        MusicPlayerHelper.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Activity-scoped Firebase task listeners are removed when the activity stops. Coming back
        // re-attaches them to any active upload.
        if (trackRef != null) {
            resumeUploads();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The media id is saved only when the browser has one, and restored into it later.
        String mediaId = mediaBrowser.getMediaId();

        if (mediaId != null) {
            outState.putString("com.ixmelio.MEDIA_ID", mediaId);
        }

        if (trackUri != null) {
            outState.putString("key_track_uri", trackUri.toString());
        }

        // The ref is stored as its URL string, together with the key and metadata that the
        // database write needs after the upload completes.
        if (trackRef != null) {
            outState.putString("key_track_ref", trackRef.toString());
            outState.putString("key_track_name", trackName);
            outState.putString("key_track_title", trackTitle);
            outState.putString("key_track_artist", trackArtist);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);

        String mediaId = in.getString("com.ixmelio.MEDIA_ID");
        if (mediaId != null) {
            mediaBrowser.setMediaId(mediaId);
        }

        String uriString = in.getString("key_track_uri");
        if (uriString != null) {
            trackUri = Uri.parse(uriString);
        }

        String refString = in.getString("key_track_ref");
        if (refString != null) {
            // Rebuilds the reference from the string saved by onSaveInstanceState.
            trackRef = FirebaseStorage.getInstance().getReferenceFromUrl(refString);
            trackName = in.getString("key_track_name");
            trackTitle = in.getString("key_track_title");
            trackArtist = in.getString("key_track_artist");
            resumeUploads();
        }

    }

    @Override
    public void onMediaItemSelected(MediaBrowserCompat.MediaItem item) {
        // Only playable items start playback; browsable items are not handled here.
        if (item.isPlayable()) {
            MediaControllerCompat.getMediaController(this)
                    .getTransportControls()
                    .playFromMediaId(item.getMediaId(), null);
        }
    }

    @Override
    public void setToolbarTitle(CharSequence title) {
        Log.d(logTag, "Setting toolbar title to " + title);
        // A null title falls back to the app name.
        if (title == null) {
            title = getString(R.string.app_name);
        }
        toolbar.setTitle(title);
    }

    @Override
    protected void refreshBrowser() {
        mediaBrowser.refresh();
    }

    @Override
    public void onCandidateReady() {

    }

    @Override
    public void onCandidateCreated() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code pickTrack uses for the chooser. Any other or cancelled result
        // re-enables the upload button that pickTrack disabled.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                uploadFailed = false;

                trackUri = data.getData();

                // A fresh push key names both the storage file and the database child written
                // after the upload, so the two share one id.
                trackName = FirebaseRefs.tracksRef(userId).push().getKey();

                trackRef = FirebaseRefs.trackFileRef(userId, trackName);

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(this, trackUri);

                    trackTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

                    // Falls back to the album artist when the file has no artist tag.
                    if (trackArtist == null) {
                        trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                    }
                } finally {
                    // Released in finally, so the retriever is freed even when reading the file
                    // throws.
                    mmr.release();
                }

                // A missing or empty title or artist goes through the dialog first; otherwise the
                // upload starts at once.
                if (trackTitle == null || trackTitle.equals("") || trackArtist == null || trackArtist.equals("")) {
                    showMetadataDialog();
                } else {
                    observeUpload(trackRef.putFile(trackUri));
                }

            } catch (Exception e) {
                // Any failure while reading the pick or starting the upload is reported, and the
                // button is re-enabled so the user can try again.
                Log.e(logTag, String.valueOf(e.getMessage()));
                Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT).show();
                uploadButton.setEnabled(true);
            }
        } else {
            uploadButton.setEnabled(true);
        }
    }

    /**
     * EasyPermissions calls this method again with request code 102 once the permission is
     * granted, so the picker opens without a second tap. Disabling the button blocks another pick
     * until the result, the dialog's cancel or the finished upload enables it again.
     */
    @AfterPermissionGranted(102)
    private void pickTrack() {
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_for_tracks),
                    102, permissions);
        } else {
            uploadButton.setEnabled(false);
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.track_chooser_title)), 101);
        }
    }

    @Override
    public void showProfile(String uid) {
        // An existing profile dialog is removed in the same transaction before the new one is
        // shown, so only one is open.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment f = getSupportFragmentManager().findFragmentByTag("tag_profile_fragment");

        if (f != null) {
            ft.remove(f);
        }

        ProfileFragment.newInstance(uid).show(ft, "tag_profile_fragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which calls the callbacks below and the annotated
        // pickTrack.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    /**
     * Prefills the fields with the extracted values, which may be null. On OK, a trimmed non-blank
     * entry replaces a value, while a blank one leaves the extracted value in place, and then the
     * upload starts. Cancel re-enables the button. The dialog is not cancelable, so only these two
     * buttons close it.
     */
    private void showMetadataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View v = getLayoutInflater().inflate(R.layout.dialog_track_metadata, null);
        final EditText titleInput = (EditText) v.findViewById(R.id.track_title);
        final EditText artistInput = (EditText) v.findViewById(R.id.track_artist);

        titleInput.setText(trackTitle);
        artistInput.setText(trackArtist);

        builder.setView(v)
                .setPositiveButton(R.string.candidate_switch_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String title = titleInput.getText().toString().trim();
                        String artist = artistInput.getText().toString().trim();
                        if (!title.equals("")) {
                            trackTitle = title;
                        }
                        if (!artist.equals("")) {
                            trackArtist = artist;
                        }
                        observeUpload(trackRef.putFile(trackUri));
                    }
                })
                .setNegativeButton(R.string.candidate_switch_cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                uploadButton.setEnabled(true);
                            }
                        });
        builder.setTitle(R.string.track_metadata_title);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Re-attaches to every upload task still running for trackRef, for example after rotation or a
     * return from the background.
     */
    private void resumeUploads() {
        List<UploadTask> uploadTasks = trackRef.getActiveUploadTasks();
        Log.d(logTag, uploadTasks.size() + " restored.");
        for (UploadTask task : uploadTasks) {
            observeUpload(task);
        }
    }

    /**
     * Listeners are scoped to this activity. On storage success, a Track with the download URL is
     * written under the push key. A database success ends with no error, and a database or storage
     * failure ends with an error message prefixed by its source.
     */
    private void observeUpload(UploadTask uploadTask) {
        uploadTask
                .addOnSuccessListener(this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {

                        uploadFailed = false;

                        Track track = new Track(trackTitle, trackArtist, snapshot.getDownloadUrl().toString());

                        FirebaseRefs.tracksRef(userId)
                                .child(trackName)
                                .setValue(track).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                onUploadFinished(null);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                onUploadFinished("[DB]" + e.getMessage());
                            }
                        });
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        uploadFailed = true;
                        onUploadFinished("[Storage]" + exception.getMessage());
                    }
                })
                .addOnProgressListener(this, new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {
                        // After a failure, any further progress event cancels the task.
                        if (uploadFailed) {
                            snapshot.getTask().cancel();
                        } else {
                            // Percent of bytes transferred; for example, 512 of 2048 gives 25.
                            // 100L keeps the product in long so large files do not overflow int.
                            // 100 is left to onUploadFinished. An empty file stays at 0.
                            int progress = (int) (100L * snapshot.getBytesTransferred() / Math.max(1, snapshot.getTotalByteCount()));
                            Log.d(logTag, "Progress: " + progress + "%");
                            // 100 is shown by onUploadFinished after the database write succeeds.
                            if (progress != 100) {
                                showLoadingState(false, null, progress);
                            }
                        }
                    }
                });
    }

    /**
     * Called from Firebase callbacks, so the UI updates are posted to the UI thread. The loading
     * state gets -1 on error and 100 on success, and on success the activity is restarted with its
     * original intent.
     */
    private void onUploadFinished(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadButton.setEnabled(true);

                Log.e(logTag, "onTrackUploaded: " + error);
                Log.d(logTag, "userID: " + userId);

                showLoadingState(false, null, error != null ? -1 : 100);

                if (error == null) {
                    finish();
                    startActivity(getIntent());
                }
            }
        });
    }

}
