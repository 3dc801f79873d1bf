/*
 * Email sign-in provider. It gives a display name and a button layout, and opens the email
 * registration screen with the helper's flow parameters. Only a successful result from that screen
 * reaches the helper, which finishes the activity stored at construction.
 */
package com.firebase.ui.auth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixmelio.R;
import com.firebase.ui.auth.ui.BaseHelper;
import com.firebase.ui.auth.ui.email.RegisterEmailActivity;

public class EmailProvider implements Provider {

  private BaseHelper helper;
  private Activity activity;

  public EmailProvider(Activity activity, BaseHelper helper) {
    this.activity = activity;
    this.helper = helper;
  }

  @Override
  public String getName(Context context) {
    return context.getString(R.string.provider_name_email);
  }

  @Override
  public int getButtonLayout() {
    return R.layout.provider_button_email;
  }

  @Override
  public void startLogin(Activity activity) {
    Intent intent = RegisterEmailActivity.createIntent(activity, helper.getFlowParams());
    // Request code 2 must match the check in onActivityResult and differ from the codes other
    // providers use.
    activity.startActivityForResult(intent, 2);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
      helper.finishActivity(activity, Activity.RESULT_OK, data);
    }
  }
}
