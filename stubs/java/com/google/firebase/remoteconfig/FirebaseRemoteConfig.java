/*
 * Stand-in for Firebase Remote Config (not served): the values of this app instance are the
 * defaults from the app's XML (<defaultsMap><entry><key/><value/></entry>...); a fetch brings
 * nothing new.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Nothing to set: there is no server to fetch from. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(int resourceId) {
        try (XmlResourceParser xml = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = xml.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, xml.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable remote config defaults", e);
        }
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    /** Returns whether fetched values were activated: never, as a fetch brings none. */
    public boolean activateFetched() {
        return false;
    }

    public long getLong(String key) {
        return Long.parseLong(value(key));
    }

    public double getDouble(String key) {
        return Double.parseDouble(value(key));
    }

    private String value(String key) {
        String value = values.get(key);
        return value == null ? "0" : value;
    }
}
