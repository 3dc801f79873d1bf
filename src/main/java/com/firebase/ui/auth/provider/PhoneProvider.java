/*
 * Phone sign-in provider, built the same way as the email one. It names itself, gives its button
 * layout and opens phone verification with the helper's flow parameters. A successful result is
 * handed back through the helper, which finishes the activity given at construction.
 */
package com.firebase.ui.auth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixmelio.R;
import com.firebase.ui.auth.ui.BaseHelper;
import com.firebase.ui.auth.ui.phone.PhoneVerificationActivity;

public class PhoneProvider implements Provider {

  private BaseHelper helper;
  private Activity activity;

  public PhoneProvider(Activity activity, BaseHelper helper) {
    this.activity = activity;
    this.helper = helper;
  }

  @Override
  public String getName(Context context) {
    return context.getString(R.string.provider_name_phone);
  }

  @Override
  public int getButtonLayout() {
    return R.layout.provider_button_phone;
  }

  @Override
  public void startLogin(Activity activity) {
    // The request code 4 used here and the one checked in onActivityResult must change together.
    // If another provider launched with 4, its results would be handled here as well.
    Intent intent = PhoneVerificationActivity.createIntent(activity, helper.getFlowParams(), null);
    activity.startActivityForResult(intent, 4);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed verification is dropped. Only RESULT_OK reaches helper, with the activity
    // given to the constructor.
    if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
      helper.finishActivity(activity, Activity.RESULT_OK, data);
    }
  }
}
