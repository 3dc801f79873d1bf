package com.firebase.ui.auth.provider;

import android.os.Bundle;

import com.firebase.ui.auth.IdpResponse;

public interface IdpProvider extends Provider {

  /**
   * The callback receives either a Bundle (onFailure) or an IdpResponse (onSuccess).
   */
  void setAuthenticationCallback(IdpCallback callback);

  interface IdpCallback {
    void onFailure(Bundle bundle);
    void onSuccess(IdpResponse response);
  }
}
