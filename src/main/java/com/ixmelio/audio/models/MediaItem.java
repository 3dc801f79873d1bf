/*
 * Holds one playable track as its metadata plus the key it is stored under. Equality and hashing
 * go only by that key, so two items with the same id count as the same.
 */
package com.ixmelio.audio.models;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

public class MediaItem {

    public MediaMetadataCompat metadata;
    public final String mediaId;

    public MediaItem(String mediaId, MediaMetadataCompat metadataCompat) {
        this.metadata = metadataCompat;
        this.mediaId = mediaId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Same class on both sides, so equality stays symmetric for subclasses.
        if (o == null || o.getClass() != getClass()) return false;
        MediaItem that = (MediaItem) o;
        return TextUtils.equals(mediaId, that.mediaId);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal items always share a hash.
        return mediaId.hashCode();
    }
}
