/*
 * Lets a component hand its MediaBrowserCompat to others.
 */
package com.ixmelio.audio;

public interface MediaSessionProvider {
    android.support.v4.media.MediaBrowserCompat getMediaSession();
}
