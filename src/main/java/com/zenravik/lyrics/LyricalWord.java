package com.zenravik.lyrics;

/**
 * Represents a single word's data.
 *
 */
public class LyricalWord {
    /**
     * Seconds, like the sentence times; duration is also in seconds.
     */
    public float beginTime;
    public float duration;
    public String word;

}
