/*
 * Stand-in for FirebaseUI's account screens (not served): asks for the account (a phone number, an
 * email or a name, by provider) and signs it in through FirebaseAuth, returning RESULT_OK with the
 * response; back returns RESULT_CANCELED.
 */
package com.firebase.ui.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;

public class AccountActivity extends Activity {
    private static final String EXTRA_PROVIDER = "com.firebase.ui.auth.provider";
    private static final String EXTRA_ACCOUNT = "com.firebase.ui.auth.account";

    public static Intent createIntent(Context context, Class<? extends AccountActivity> screen, Bundle flowParams,
                                      String providerId, String account) {
        return new Intent(context, screen).putExtras(flowParams).putExtra(EXTRA_PROVIDER, providerId)
                .putExtra(EXTRA_ACCOUNT, account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LinearLayout column = AuthMethodPickerActivity.themedColumn(this);
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra(EXTRA_PROVIDER);
        EditText account = new EditText(this);
        account.setHint("phone".equals(provider) ? "Phone number" : "password".equals(provider) ? "Email" : "Name");
        account.setText(getIntent().getStringExtra(EXTRA_ACCOUNT));
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> {
            String id = account.getText().toString().trim();
            if (id.isEmpty()) return;
            // A phone account has no name; an email account is named by its local part.
            FirebaseAuth.getInstance().signIn(provider, id, "phone".equals(provider) ? null : id.split("@")[0]);
            setResult(RESULT_OK, new IdpResponse(0).toIntent());
            finish();
        });
        column.addView(account);
        column.addView(confirm);
        setContentView(column);
    }
}
