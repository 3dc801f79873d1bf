/*
 * Collects a title and description for a new competition, then opens
 * ChooseChallengerDialogFragment with itself as target and, when that dialog answers, writes the
 * whole competition in one Firebase multi-path update. Confirm checks both fields, starts loading
 * an interstitial ad and disables the button. onChallengersSelected then handles three cases: a
 * null list closes the dialog, an empty list re-enables confirm, and otherwise it shows the host's
 * loading state, shows the ad now or once it loads, and writes the data. Title and description are
 * saved across recreation because the chooser's answer may reach a new instance.
 */
package com.ixmelio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ixmelio.BaseActivity;
import com.ixmelio.R;
import com.ixmelio.model.Challenge;
import com.ixmelio.model.Competition;
import com.ixmelio.model.User;
import com.ixmelio.model.VoteCount;
import com.ixmelio.util.AdUtils;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * New competition for the user to initialize (choose name and description)
 */
public class NewCompetitionDialogFragment extends DialogFragment
		implements ChooseChallengerDialogFragment.SelectionCallback{
	@BindView(R.id.competition_confirm) Button mConfirm;
	@BindView(R.id.edit_name) TextInputLayout mEditName;
	@BindView(R.id.edit_desc) TextInputLayout mEditDesc;
	@BindView(R.id.new_competition_image) CircleImageView mCompetitionImage;

	private Unbinder unbinder;
	/**
	 * Set in onAttach and cleared in onDetach; onChallengersSelected does nothing while it is
	 * null.
	 */
	private BaseActivity hostListener;

	private User candidate;

	private String userId;
	/**
	 * Filled by competitionConfirm and read later by onChallengersSelected when the competition
	 * and invites are built.
	 */
	private String title, description;
	private InterstitialAd interstitialAd;
	/**
	 * Set when challengers arrive before the ad has loaded; onAdLoaded then shows the ad and
	 * clears the flag, so the ad is shown once.
	 */
	private boolean showAdWhenLoaded = false;

	public static NewCompetitionDialogFragment newInstance(String userId, User candidate){
		NewCompetitionDialogFragment fragment = new NewCompetitionDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("argument_user_id", userId);
		arguments.putSerializable("argument_candidate", candidate);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		setCancelable(true);
		//get arguments
		userId = getArguments().getString("argument_user_id");
		// The candidate's display name is used for the default description in onViewCreated.
		candidate = (User) getArguments().getSerializable("argument_candidate");
		// After a rotation the confirmed title and description come back for the chooser's answer.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("key_title");
			description = savedInstanceState.getString("key_description");
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("key_title", title);
		outState.putString("key_description", description);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The ad object is only created here; loading starts in competitionConfirm.
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.interstitial_after_new_competition));
		interstitialAd.setAdListener(new AdListener() {
			@Override public void onAdLoaded() {
				//when ad is loaded into interstitial ad object
				Log.d("RankMeTag", "new competition ad loaded");
				if (showAdWhenLoaded) {
					showAdWhenLoaded = false;
					interstitialAd.show();
				}
			}
		});
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to any activity that isn't a BaseActivity throws, since the loading state and
		// toasts depend on its methods.
		if (!(context instanceof BaseActivity)){
			throw new RuntimeException("Hosting activity must subclass PlaybackControlsBaseActivity");
		}
		hostListener = (BaseActivity) context;
	}

	@Override public void onDetach() {
		super.onDetach();
		hostListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_competition, container);
		return view;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		unbinder = ButterKnife.bind(this, view);

		//load image
		ImageLoader.load(FirebaseRefs.defaultFullPicRef(userId),
				mCompetitionImage, null);
		//generate a random name
		String[] samples = getResources().getStringArray(R.array.competition_title_samples);
		// nextInt returns 0 up to length minus one; with five samples, index is 0 to 4. An empty
		// array makes nextInt throw.
		int index = new Random().nextInt(samples.length);
		mEditName.getEditText().setText(samples[index]);
		mEditName.getEditText().requestFocus();
		//generate default description
		mEditDesc.getEditText().setText(getString(R.string.competition_desc_default, candidate.getDisplayName()));
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override public void onChallengersSelected(final List<String> challengers) {
		if (hostListener != null) {
			// A null list is treated as a failed vote lookup, and the whole dialog closes.
			if (challengers == null) {
				Toast.makeText(hostListener, "Unable to get your number of votes", Toast.LENGTH_SHORT).show();
				dismissAllowingStateLoss();
			} else {
				// With no one picked, the dialog stays open and confirm is enabled again so the
				// user can choose once more.
				if (challengers.size() == 0){
					//no challengers selected
					Toast.makeText(hostListener, getString(R.string.no_challengers), Toast.LENGTH_SHORT).show();
					mConfirm.setEnabled(true);
				} else {
					//launch intermediary loading state
					hostListener.showLoadingState(true,
							getString(R.string.progress_new_competition), 0);
					//launch interstitial ad if available
					if (interstitialAd.isLoaded()){
						// The ad is already loaded, so the listener is dropped and onAdLoaded
						// can't show it a second time.
						interstitialAd.setAdListener(null);
						interstitialAd.show();
					} else {
						Log.d("RankMeTag", "new competition ad isn't loaded yet; will show once loaded");
						showAdWhenLoaded = true;
					}
					//now we got everything we need for the competition
					//start uploading data
					Map<String, Object> updates = new HashMap<>();
					// The count includes the host; three challengers give 4.
					Competition competition = new Competition(title, description,
							challengers.size() + 1, userId, -1L, 0L);
					//get a unique id for the competition
					String compId = FirebaseRefs.competitionsRef().push().getKey();
					//add competition to the general competition bucket
					String basePath = FirebaseRefs.competitionsPath();
					String targetPath = basePath + compId;
					// The same competition object is stored both in the general list and in the
					// owner's list, each keyed by compId.
					updates.put(targetPath, competition);
					//add competition to the specified user's owning circles
					basePath = FirebaseRefs.userCompetitionsPath(userId);
					targetPath = basePath + compId;
					updates.put(targetPath, competition);
					//add challengers to the competition
					Map<String, VoteCount> challengersVotes = new HashMap<>(challengers.size());
					// Each challenger gets a zero vote count and an invite under their own path
					// keyed by compId; for two challengers the update then holds five paths: two
					// competition copies, two invites and one challengers map.
					for (String challengerId : challengers) {
						//link competition to each challenger
						VoteCount count = new VoteCount(0L);
						challengersVotes.put(challengerId, count);
						Challenge challenge = new Challenge(title, userId);
						basePath = FirebaseRefs.userInvitesPath(challengerId);
						targetPath = basePath + compId;
						updates.put(targetPath, challenge);
					}
					//add host equally
					VoteCount count = new VoteCount(0L);
					// Putting the host into the map also covers a host id that already appears in
					// the list: the key is simply overwritten with another zero count.
					challengersVotes.put(userId, count);
					//link the specified challengers to this competition
					updates.put(FirebaseRefs.challengersPath(compId), challengersVotes);
					//start sending all updates
					// The host is kept here: the form may be detached by the time the write ends.
					final BaseActivity host = hostListener;
					// All paths are applied in one write, so either every entry is stored or none
					// is. Binding the listener to the activity removes it when that activity
					// stops.
					FirebaseRefs.rootRef().updateChildren(updates).addOnCompleteListener(host, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							boolean success = task.isSuccessful();
							String toast = host.getString(R.string.competition_create_success);
							if (!success){
								// getException is set whenever the task did not succeed.
								Log.e("RankMeTag", task.getException().getMessage());
								toast = host.getString(R.string.competition_create_fail);
							}
							Toast.makeText(host, toast,
									success ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
							// The loading state is hidden and the dialog closed whether the write
							// succeeded or failed.
							host.hideLoading();
							NewCompetitionDialogFragment.this.dismissAllowingStateLoss();
						}
					});
				}
			}
		}
	}

	@OnClick(R.id.competition_confirm) void competitionConfirm() {
		title = mEditName.getEditText().getText().toString().trim();
		// Trimmed, so a whitespace-only title is rejected. The description is checked only after
		// the title passes, so only one field shows an error at a time.
		if (TextUtils.isEmpty(title)){
			mEditName.setError(getString(R.string.field_required));
			return;
		} else {
			mEditName.setError(null);
		}
		description = mEditDesc.getEditText().getText().toString().trim();
		if (TextUtils.isEmpty(description)) {
			mEditDesc.setError(getString(R.string.field_required));
			return;
		} else {
			mEditDesc.setError(null);
		}
		//inflate the next dialog to choose challengers
		//preparing loading of interstitial ad
		if (!(interstitialAd.isLoading() || interstitialAd.isLoaded())) {
			interstitialAd.loadAd(AdUtils.createAdRequest());
		}
		ChooseChallengerDialogFragment dialogFragment = ChooseChallengerDialogFragment.newInstance(userId, candidate);
		// Setting this fragment as the target lets the chooser call onChallengersSelected on it.
		dialogFragment.setTargetFragment(this, 333);
		final String frgTag = "tag_choose_fragment";
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment prev = fm.findFragmentByTag(frgTag);
		// Any earlier chooser under the same tag is removed first, so at most one is open.
		if (prev != null) {
			fm.beginTransaction()
					.remove(prev)
					.commit();
		}
		dialogFragment.show(fm, frgTag);
		// The button stays disabled unless the chooser answers with an empty list.
		mConfirm.setEnabled(false);
	}

	@OnClick(R.id.competition_cancel) void competitionCancel() {
		dismissAllowingStateLoss();
	}
}
