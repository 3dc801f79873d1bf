package com.ixmelio.audio;

import android.os.Process;

/**
 * Tells which callers may browse MusicService: this app itself and the system.
 */
public class ClientValidator {

    public static boolean isKnownCaller(int uid) {
        return uid == Process.myUid() || uid == Process.SYSTEM_UID;
    }
}
