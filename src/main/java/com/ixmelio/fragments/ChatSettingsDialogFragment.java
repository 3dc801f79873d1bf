package com.ixmelio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixmelio.R;
import com.ixmelio.util.LogTags;

/**
 * A dialog with one option. The host hears about a change only when the dialog is closed and
 * the value differs from the initial one.
 */
public class ChatSettingsDialogFragment extends DialogFragment {

    private final static String logTag = LogTags.tag("ChatSettingsDialogFragment");

    public interface ChatSettingsListener {
        public void onSilentChanged(String convKey, boolean silent);
    }

    private boolean[] silent;
    private String convKey;
    private ChatSettingsListener listener;
    /**
     * This is a one-element array. Its clone is handed to setMultiChoiceItems, which expects one
     * entry per item in R.array.userchat_settings.
     */
    private boolean[] initialSilent;

    public ChatSettingsDialogFragment() {
        initialSilent = new boolean[1];
    }

    public static ChatSettingsDialogFragment newInstance(String convKey, boolean silentStatus) {
        ChatSettingsDialogFragment fragment = new ChatSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_silent", silentStatus);
        args.putString("arg_convkey", convKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        initialSilent[0] = args.getBoolean("arg_silent");
        // The copy keeps user toggles from altering the baseline that onDestroy compares against.
        // A dialog recreated after a rotation takes back the toggles from its saved state.
        silent = savedInstanceState == null ? initialSilent.clone() : savedInstanceState.getBooleanArray("key_silent");
        convKey = args.getString("arg_convkey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMultiChoiceItems(R.array.userchat_settings, silent,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        silent[which] = isChecked;

                    }
                })
                .setTitle(getString(R.string.settings_title));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("key_silent", silent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ChatSettingsListener, or the cast throws.
        listener = (ChatSettingsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy runs before onDetach, so listener is still set here. A rotation reports
        // nothing; the recreated dialog does when it closes.
        if (!getActivity().isChangingConfigurations() && silent[0] != initialSilent[0]) {
            listener.onSilentChanged(convKey, silent[0]);
        }
    }
}
