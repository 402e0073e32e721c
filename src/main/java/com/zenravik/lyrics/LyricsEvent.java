/*
 * Holds one immutable timed cue for the lyrics display: which kind of event it is (a sentence or
 * word beginning or ending), the playback time in milliseconds at which it fires, the segment it
 * targets, and an index. The index is the sentence number for sentence events and the word number
 * within its sentence for word events.
 */
package com.zenravik.lyrics;

import com.zenravik.lyrics.LyricSegmentManager.SegmentPosition;

public class LyricsEvent
{
    public enum EventType {BEGIN_SENTENCE, END_SENTENCE, BEGIN_WORD, END_WORD}

    private final float triggerTime;
    private final int index;
    private final SegmentPosition segmentPosition;
    private final EventType eventType;

    public LyricsEvent(EventType eventType, float triggerTime, SegmentPosition segmentPosition, int index)
    {
        this.triggerTime = triggerTime;
        this.index = index;
        this.segmentPosition = segmentPosition;
        this.eventType = eventType;
    }

    public float getTriggerTime()
    {
        return triggerTime;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public int getIndex()
    {
        return index;
    }

    public SegmentPosition getSegmentPosition()
    {
        return segmentPosition;
    }
}
