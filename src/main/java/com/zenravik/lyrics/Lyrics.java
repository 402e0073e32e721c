package com.zenravik.lyrics;

/**
 * Represents the lyrics data
 *
 */
public class Lyrics {
    /**
     * Each sentence's array index becomes its event index in LyricsEventManager.
     */
    public LyricalSentence[] sentences;
}
