/*
 * Immutable artist and song pair; readMetadata leaves the artist null when the title has no " - "
 * separator.
 */
package com.calteto.app.services.metadata;

/**
 * Song info read from the stream
 */
public class Metadata {

    private final String artist;
    private final String song;

    public Metadata(String artist, String song) {
        this.artist = artist;
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }
}
