package com.firebase.ui.auth.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixmelio.R;
import com.firebase.ui.auth.ui.c_2;
import com.firebase.ui.auth.ui.phone.PhoneVerificationActivity;

public class e_2 implements f_2 {

  private c_2 b;
  private Activity a;

  public e_2(Activity activity, c_2 helper) {
    this.a = activity;
    this.b = helper;
  }

  @Override
  public String a(Context context) {
    return context.getString(R.string.provider_name_phone);
  }

  @Override
  public int a() {
    return R.layout.provider_button_phone;
  }

  @Override
  public void a(Activity activity) {
    Intent unityIntent = PhoneVerificationActivity.a(activity, b.c(), null);
    // Request code 4 must match the check below and stay distinct from the email provider's 2.
    activity.startActivityForResult(unityIntent, 4);
  }

  @Override
  public void a(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed verification is dropped. Only RESULT_OK reaches b, with the activity
    // given to the constructor.
    if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
      b.a(a, Activity.RESULT_OK, data);
    }
  }
}
