package com.zenravik.lyrics;

/**
 * Represents a single sentence's data.
 *
 */
public class LyricalSentence {
    /**
     * Seconds from song start; LyricsEventManager multiplies by 1000 to get milliseconds.
     */
    public float sentenceBeginTime;
    public float sentenceDuration;
    public LyricalWord[] words;
}
