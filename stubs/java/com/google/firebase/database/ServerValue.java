/* Stand-in for the Firebase Realtime Database's ServerValue (not served): a placeholder the server replaces by its clock. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
