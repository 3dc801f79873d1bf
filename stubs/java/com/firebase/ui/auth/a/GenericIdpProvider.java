/*
 * Stand-in for FirebaseUI's identity providers (Google, Facebook, Twitter...; not served): one
 * provider for any such id, whose screen asks for the account's name.
 */
package com.firebase.ui.auth.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.ui.AccountActivity;
import com.firebase.ui.auth.ui.c_2;

public class GenericIdpProvider implements d_2 {
    private final Activity activity;
    private final c_2 flow;
    private final String providerId;
    private final int requestCode;
    private d_2.a_2 listener;

    public GenericIdpProvider(Activity activity, c_2 flow, String providerId, int requestCode) {
        this.activity = activity;
        this.flow = flow;
        this.providerId = providerId;
        this.requestCode = requestCode;
    }

    @Override
    public String a(Context context) {
        return providerId;
    }

    @Override
    public int a() {
        return 0;
    }

    @Override
    public void a(Activity activity) {
        activity.startActivityForResult(AccountActivity.createIntent(activity, AccountActivity.class, flow.c(),
                providerId, null), requestCode);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK) return;
        if (listener != null) listener.a(IdpResponse.fromResultIntent(data));
        flow.a(activity, Activity.RESULT_OK, data);
    }

    @Override
    public void a(d_2.a_2 listener) {
        this.listener = listener;
    }
}
