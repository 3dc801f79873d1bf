/*
 * Stand-in for FirebaseUI's AuthUI (com.firebase.ui.auth, a sign-in service, not served): the
 * instance, its sign-in intent builder and the provider configs built by
 * new IdpConfig.Builder(providerId).build(). The built Intent opens a plain sign-in screen.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.firebase.ui.auth.ui.AuthMethodPickerActivity;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A provider config: "phone", "password" (email) or an identity provider such as "google.com". */
    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class Builder {
            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int logo;
        private int theme;

        /** Sets the providers, one button each. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            for (IdpConfig config : configs) providers.add(config.providerId);
            return this;
        }

        /** Smart Lock's credential saving and hints; the stand-in has no use for them. */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        /** Whether the email provider may create accounts; the stand-in has no use for it. */
        public SignInIntentBuilder setAllowNewEmailAccounts(boolean allow) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logoRes) {
            logo = logoRes;
            return this;
        }

        public SignInIntentBuilder setTheme(int themeRes) {
            theme = themeRes;
            return this;
        }

        /** Builds the Intent of the sign-in screen. */
        public Intent build() {
            return AuthMethodPickerActivity.createIntent(FirebaseApp.getInstance().getApplicationContext(),
                    providers, logo, theme);
        }
    }
}
