package com.ixmelio.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.LogTags;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * used to show challenging pair and choose the winner
 */
public class FightDialogFragment extends DialogFragment {
	/**
	 * Each round shows two challengers. The picked one stays and the other side is refilled from
	 * the queue until it runs out, then the dialog closes.
	 */
	private static final String TAG = LogTags.tag("FightDialogFragment");
	/**
	 * used to notify that user made a selection
	 */
	public interface FightListener {
		void onFightChosen(String competitionId, String challengerId);
	}

	@BindView(R.id.top_picture) ImageView mTop;
	@BindView(R.id.bottom_picture) ImageView mBottom;
	@BindView(R.id.progress_bar) ProgressBar mProgressBar;
	private Unbinder unbinder;
	private FightListener listener;
	private String competitionId;
	private String selectedId;
	private String topId, bottomId;
	private List<String> pendingChallengers;
	private Query challengersRef;
	private ValueEventListener challengersListener;

	public static FightDialogFragment newInstance(String compId) {
		FightDialogFragment fragment = new FightDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("argument_comp_id", compId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelable, so back closes it; onDestroy still reports the current selection.
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setCancelable(true);

		pendingChallengers = new ArrayList<>();
		competitionId = getArguments().getString("argument_comp_id");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fight, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		unbinder = ButterKnife.bind(this, view);

		selectedId = null;
		topId = null;
		mTop.setOnClickListener(clickListener);
		mTop.setOnLongClickListener(longClickListener);

		bottomId = null;
		mBottom.setOnClickListener(clickListener);
		mBottom.setOnLongClickListener(longClickListener);
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Challengers are fetched for every new instance, a restored one included, since nothing of
		// the queue is saved.
		challengersRef = FirebaseRefs.challengersRef(competitionId);
		challengersListener = new ValueEventListener() {
			@Override public void onDataChange(DataSnapshot dataSnapshot) {
				challengersRef.removeEventListener(this);
				// Cleared so onDestroy skips its own removeEventListener call for a listener that
				// has already fired.
				challengersListener = null;
				for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
					pendingChallengers.add(snapshot.getKey());
				}
				mProgressBar.setVisibility(View.GONE);
				showNextChallenger(true);
				showNextChallenger(false);
			}

			@Override public void onCancelled(DatabaseError databaseError) {
				Log.e(TAG, databaseError.getMessage());
				Toast.makeText(getActivity(), getString(R.string.fetch_challengers_error), Toast.LENGTH_SHORT).show();
				dismissAllowingStateLoss();
			}
		};
		challengersRef.addValueEventListener(challengersListener);
	}

	@Override public void onDestroy() {
		if (challengersListener != null) {
			challengersRef.removeEventListener(challengersListener);
		}
		// Runs on every destroy, cancel included, and before onDetach clears listener, but not on
		// a rotation: the recreated dialog starts the fight again and reports it when it closes.
		// selectedId is null when no picture was tapped.
		if (!getActivity().isChangingConfigurations()) listener.onFightChosen(competitionId, selectedId);
		super.onDestroy();
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement FightListener, or attaching throws ClassCastException.
		if (context instanceof FightListener) {
			listener = (FightListener) context;
		} else {
			throw new ClassCastException("unable to cast " + context.toString() + " to FightDialogFragment.EventListener");
		}
	}

	@Override public void onDetach() {
		super.onDetach();
		listener = null;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			boolean top = v == mTop;
			String id = top ? topId : bottomId;
			// Ids stay null until challengers arrive, so taps before loading are ignored.
			if (id != null) {
				selectedId = id;
				if (top) bottomId = null;
				else topId = null;
				// the chosen picture stays, the other side gets the next challenger
				if (pendingChallengers.size() > 0) {
					// The first two challengers appear together and each later tap consumes one,
					// so N challengers take N-1 taps; with 5, the fourth tap dismisses.
					showNextChallenger(!top);
				} else {
					FightDialogFragment.this.dismissAllowingStateLoss();
				}
			}
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override public boolean onLongClick(View v) {
			boolean top = v == mTop;
			String id = top ? topId : bottomId;
			if (id != null) {
				ImageViewerDialogFragment viewerFragment = ImageViewerDialogFragment.newInstance(
						FirebaseRefs.defaultFullPicRef(id).toString());
				Fragment prev = getActivity().getFragmentManager().findFragmentByTag("TAG_BIGIMAGE_FRAGMENT");
				FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
				// Drops any earlier viewer under the same tag so only one is shown.
				if (prev != null) {
					ft.remove(prev);
				}
				viewerFragment.show(ft, "TAG_BIGIMAGE_FRAGMENT");
			}
			// Returning true consumes the long press, so the same touch is not also counted as a
			// pick.
			return true;
		}
	};

	private boolean showcaseShown = false;

	private void showShowcase() {
		SharedPreferences sp = getActivity().getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		// The flag defaults to true and is written false right after showing, so the tutorial
		// appears once until app data is cleared. It lives in a preferences file named after this
		// class.
		if (sp.getBoolean("pref_showcase_fight", true)) {
			TapTargetView.showFor(getDialog(), TapTarget.forView(getView(),
					getString(R.string.fight_title),
					getString(R.string.fight_description)));
			sp.edit().putBoolean("pref_showcase_fight", false).apply();
		}
	}

	private void showNextChallenger(boolean top) {
		ImageView targetIv = top ? mTop : mBottom;
		// A competition with fewer than two challengers leaves a side empty. The head is consumed,
		// so the two opening calls give top the first challenger and bottom the second.
		if (pendingChallengers.isEmpty()) return;
		String challengerId = pendingChallengers.get(0);
		ImageLoader.load(FirebaseRefs.defaultFullPicRef(challengerId), targetIv,
				null, DiskCacheStrategy.NONE);
		if (top) topId = challengerId;
		else bottomId = challengerId;
		pendingChallengers.remove(0);
		// Guarded per instance too, so the second opening call does not read preferences again.
		if (!showcaseShown) {
			showcaseShown = true;
			showShowcase();
		}
	}
}
