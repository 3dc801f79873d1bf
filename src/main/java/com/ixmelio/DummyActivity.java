package com.ixmelio;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started when the main screen is left with back (BaseActivity.onBackPressed); it shows nothing
 * and closes at once, so the app is left.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
