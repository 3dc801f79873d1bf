package com.firebase.ui.auth.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixmelio.R;
import com.firebase.ui.auth.ui.c_2;
import com.firebase.ui.auth.ui.email.RegisterEmailActivity;

public class a_2 implements f_2 {

  private c_2 b;
  private Activity a;

  public a_2(Activity activity, c_2 helper) {
    this.a = activity;
    this.b = helper;
  }

  @Override
  public String a(Context context) {
    return context.getString(R.string.provider_name_email);
  }

  @Override
  public int a() {
    return R.layout.provider_button_email;
  }

  @Override
  public void a(Activity activity) {
    Intent unityIntent = RegisterEmailActivity.a(activity, b.c());
    // Request code 2 must match the check in a(int, int, Intent) and differ from the codes other
    // providers use.
    activity.startActivityForResult(unityIntent, 2);
  }

  @Override
  public void a(int requestCode, int resultCode, Intent data) {
    // Results other than RESULT_OK are dropped. The activity stored at construction is passed on,
    // not the one that started the request.
    if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
      b.a(a, Activity.RESULT_OK, data);
    }
  }
}
