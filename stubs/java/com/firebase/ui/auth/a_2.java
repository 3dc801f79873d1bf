/*
 * Stand-in for FirebaseUI's AuthUI (com.firebase.ui.auth, a sign-in service, not served; the app
 * calls it only by decompiled names): a() is the instance, c() the sign-in intent builder, b_2 a
 * provider config built by b_2.a_3(providerId).a(). The built Intent opens a plain sign-in screen.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.firebase.ui.auth.ui.AuthMethodPickerActivity;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public SignInIntentBuilder c() {
        return new SignInIntentBuilder();
    }

    /** A provider config: "phone", "password" (email) or an identity provider such as "google.com". */
    public static class b_2 {
        final String providerId;

        b_2(String providerId) {
            this.providerId = providerId;
        }

        public static class a_3 {
            private final String providerId;

            public a_3(String providerId) {
                this.providerId = providerId;
            }

            public b_2 a() {
                return new b_2(providerId);
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int logo;
        private int theme;

        /** Sets the providers, one button each. */
        public SignInIntentBuilder a(List<b_2> configs) {
            for (b_2 config : configs) providers.add(config.providerId);
            return this;
        }

        /** A two-flag option of the service (credential saving); the stand-in has no use for it. */
        public SignInIntentBuilder a(boolean first, boolean second) {
            return this;
        }

        /** A one-flag option of the service; the stand-in has no use for it. */
        public SignInIntentBuilder a(boolean flag) {
            return this;
        }

        public SignInIntentBuilder b(int logoRes) {
            logo = logoRes;
            return this;
        }

        public SignInIntentBuilder a(int themeRes) {
            theme = themeRes;
            return this;
        }

        /** Builds the Intent of the sign-in screen. */
        public Intent a() {
            return AuthMethodPickerActivity.createIntent(FirebaseApp.getInstance().getApplicationContext(),
                    providers, logo, theme);
        }
    }
}
