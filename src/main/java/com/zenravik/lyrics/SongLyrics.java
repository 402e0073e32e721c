package com.zenravik.lyrics;

/**
 * Represents the parent object(s) of the lyrics data.
 *
 */
public class SongLyrics {
    public String language;
    public String song;
    public Lyrics lyrics;
}
