/*
 * Stand-in for FirebaseUI's sign-in screen (not served): the logo and one button per configured
 * provider. A provider's result finishes it through BaseHelper with RESULT_OK; back finishes it with
 * RESULT_CANCELED and no response.
 */
package com.firebase.ui.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.firebase.ui.auth.provider.EmailProvider;
import com.firebase.ui.auth.provider.GenericIdpProvider;
import com.firebase.ui.auth.provider.PhoneProvider;
import com.firebase.ui.auth.provider.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the picker in code rather than from FirebaseUI's layout: a themed column with the logo,
 * then one plain or inflated button per provider id. Any id other than phone or password goes to
 * GenericIdpProvider, with request code 100 plus its position in the list.
 */
public class AuthMethodPickerActivity extends Activity {
    private static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    private static final String EXTRA_LOGO = "com.firebase.ui.auth.logo";
    private static final String EXTRA_THEME = "com.firebase.ui.auth.theme";
    private final List<Provider> providers = new ArrayList<>();

    public static Intent createIntent(Context context, ArrayList<String> providerIds, int logo, int theme) {
        return new Intent(context, AuthMethodPickerActivity.class).putStringArrayListExtra(EXTRA_PROVIDERS, providerIds)
                .putExtra(EXTRA_LOGO, logo).putExtra(EXTRA_THEME, theme);
    }

    /** Applies the theme the flow was built with and gives the screen's column. */
    static LinearLayout themedColumn(Activity activity) {
        int theme = activity.getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) activity.setTheme(theme);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(48, 48, 48, 48);
        return column;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LinearLayout column = themedColumn(this);
        super.onCreate(savedInstanceState);
        BaseHelper helper = new BaseHelper(getIntent().getExtras());
        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            column.addView(logoView);
        }
        List<String> ids = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Provider provider = "phone".equals(id) ? new PhoneProvider(this, helper)
                    : "password".equals(id) ? new EmailProvider(this, helper)
                    : new GenericIdpProvider(this, helper, id, 100 + i);
            providers.add(provider);
            Button button = provider.getButtonLayout() == 0 ? new Button(this)
                    : (Button) getLayoutInflater().inflate(provider.getButtonLayout(), column, false);
            button.setText(provider.getName(this));
            button.setOnClickListener(v -> provider.startLogin(this));
            column.addView(button);
        }
        setContentView(column);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Provider provider : providers) provider.onActivityResult(requestCode, resultCode, data);
    }
}
