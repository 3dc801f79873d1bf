/*
 * Stand-in for FirebaseUI's sign-in screen (not served): the logo and one button per configured
 * provider. A provider's result finishes it through c_2 with RESULT_OK; back finishes it with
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

import com.firebase.ui.auth.a.GenericIdpProvider;
import com.firebase.ui.auth.a.e_2;
import com.firebase.ui.auth.a.f_2;

import java.util.ArrayList;
import java.util.List;

public class AuthMethodPickerActivity extends Activity {
    private static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    private static final String EXTRA_LOGO = "com.firebase.ui.auth.logo";
    private static final String EXTRA_THEME = "com.firebase.ui.auth.theme";
    private final List<f_2> providers = new ArrayList<>();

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
        c_2 flow = new c_2(getIntent().getExtras());
        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            column.addView(logoView);
        }
        List<String> ids = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            f_2 provider = "phone".equals(id) ? new e_2(this, flow)
                    : "password".equals(id) ? new com.firebase.ui.auth.a.a_2(this, flow)
                    : new GenericIdpProvider(this, flow, id, 100 + i);
            providers.add(provider);
            Button button = provider.a() == 0 ? new Button(this)
                    : (Button) getLayoutInflater().inflate(provider.a(), column, false);
            button.setText(provider.a((Context) this));
            button.setOnClickListener(v -> provider.a(this));
            column.addView(button);
        }
        setContentView(column);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (f_2 provider : providers) provider.a(requestCode, resultCode, data);
    }
}
