/*
 * Shows a form, prefilled with a display name, where the user enters a candidate name and picks a
 * gender, then reports the result to its target fragment. That target must implement
 * CandidateListener. Confirm checks the trimmed name and sends it with the chosen gender, while
 * cancel sends a null name with FEMALE. Both buttons dismiss the dialog once the target has been
 * told.
 */
package com.ixmelio.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ixmelio.R;
import com.ixmelio.model.User;

/**
 * When user needs to register as a candidate
 */
public class NewCandidateDialogFragment extends DialogFragment {

	@BindView(R.id.edit_name) TextInputLayout mCanNameEdit;
	@BindView(R.id.rb_male) RadioButton mMaleRb;
	private Unbinder unbinder;

	/**
	 * The display name goes into the arguments bundle so a recreated dialog still has it;
	 * onViewCreated reads it back under the same key.
	 */
	public static NewCandidateDialogFragment newInstance(String displayName) {
		NewCandidateDialogFragment fragment = new NewCandidateDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("argument_display_name", displayName);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// The dialog can't be cancelled, so it closes only through the two buttons, and each of
		// them notifies the target first.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_condidate, container);
		return view;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		unbinder = ButterKnife.bind(this, view);

		EditText editText = mCanNameEdit.getEditText();
		String displayName = getArguments().getString("argument_display_name");
		editText.setText(displayName);
		// Focus goes to the prefilled name so the user can edit it at once.
		editText.requestFocus();
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@OnClick(R.id.button_confirm_switch) void switchCandidateOk() {
		// The text is trimmed, so a name made only of spaces counts as empty and shows the
		// required error instead of being sent.
		String name = mCanNameEdit.getEditText().getText().toString().trim();
		//verify data
		if (TextUtils.isEmpty(name)){
			mCanNameEdit.setError(getString(R.string.field_required));
			return;
		} else {
			mCanNameEdit.setError(null);
		}
		// Anything other than the male button being checked gives FEMALE, including neither button
		// being checked.
		User.Gender gender = mMaleRb.isChecked() ? User.Gender.MALE : User.Gender.FEMALE;
		//ready to send back data to target
		CandidateListener listener = (CandidateListener) getTargetFragment();
		// The cast assumes a target fragment was set and implements CandidateListener; with no
		// target set, listener is null and this call throws.
		listener.onCandidateChosen(name, gender);
		dismissAllowingStateLoss();
	}

	@OnClick(R.id.button_cancel_switch) void switchCandidateCanceled() {
		//notify the target without a name and dismiss the dialog
		CandidateListener listener = (CandidateListener) getTargetFragment();
		// A null name is how the target tells a cancel apart from a confirm; the gender passed
		// here carries no choice.
		listener.onCandidateChosen(null, User.Gender.FEMALE);
		dismissAllowingStateLoss();
	}

	public interface CandidateListener{
		void onCandidateChosen(String displayName, User.Gender genderCode);
	}
}
