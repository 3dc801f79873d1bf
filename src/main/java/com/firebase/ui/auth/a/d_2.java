package com.firebase.ui.auth.a;

import android.os.Bundle;

import com.firebase.ui.auth.IdpResponse;

public interface d_2 extends f_2 {

  /**
   * The listener receives either a Bundle or an IdpResponse through its two overloads.
   */
  void a(a_2 listener);

  interface a_2 {
    void a(Bundle bundle);
    void a(IdpResponse response);
  }
}
