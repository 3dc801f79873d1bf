package com.ixmelio.audio.models;

/**
 * A user's uploaded track as stored under tracks/<uid>/<key>: title and artist (either may be
 * blank) and source, the download URL of the file.
 */
public class Track {

    private String title;
    private String artist;
    private String source;

    public Track() {
    }

    public Track(String title, String artist, String source) {
        this.title = title;
        this.artist = artist;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getSource() {
        return source;
    }
}
