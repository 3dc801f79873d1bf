/*
 * Stand-in for FirebaseUI's identity providers (Google, Facebook, Twitter...; not served): one
 * provider for any such id, whose screen asks for the account's name.
 */
package com.firebase.ui.auth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.ui.AccountActivity;
import com.firebase.ui.auth.ui.BaseHelper;

/**
 * Signs in any identity provider through a screen where the account name is typed in, not through
 * that provider's own sign-in SDK as FirebaseUI does.
 */
public class GenericIdpProvider implements IdpProvider {
    private final Activity activity;
    private final BaseHelper helper;
    private final String providerId;
    private final int requestCode;
    private IdpCallback callback;

    public GenericIdpProvider(Activity activity, BaseHelper helper, String providerId, int requestCode) {
        this.activity = activity;
        this.helper = helper;
        this.providerId = providerId;
        this.requestCode = requestCode;
    }

    @Override
    public String getName(Context context) {
        return providerId;
    }

    @Override
    public int getButtonLayout() {
        // Always 0, so the picker draws a plain button; FirebaseUI's providers give branded button
        // layouts.
        return 0;
    }

    @Override
    public void startLogin(Activity activity) {
        activity.startActivityForResult(AccountActivity.createIntent(activity, AccountActivity.class,
                helper.getFlowParams(), providerId, null), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK) return;
        if (callback != null) callback.onSuccess(IdpResponse.fromResultIntent(data));
        helper.finishActivity(activity, Activity.RESULT_OK, data);
    }

    @Override
    public void setAuthenticationCallback(IdpCallback callback) {
        this.callback = callback;
    }
}
