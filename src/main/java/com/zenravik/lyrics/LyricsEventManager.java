/*
 * Drives the lyric display from the MediaPlayer position. populateEventList turns every sentence
 * and word of the center track, plus the left and right tracks when present, into LyricsEvents
 * with millisecond trigger times. A Handler runnable polls every millisecond and passes the head
 * of that list to LyricSegmentManager once playback reaches it. Only the head is checked, so no
 * event can fire before the ones ahead of it. eventsOn gates consumption, while stop, seeks and
 * completion rebuild the list from the current position.
 */
package com.zenravik.lyrics;

import android.media.MediaPlayer;
import android.os.Handler;

import com.zenravik.lyrics.LyricSegmentManager.SegmentPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LyricsEventManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Consumed from index 0 as events fire; rebuilt on every reset, and by play when nothing is
     * left.
     */
    private List<LyricsEvent> eventList = new ArrayList<LyricsEvent>();
    private final SongLyrics centerLyrics, leftLyrics, rightLyrics;
    private final MediaPlayer player;
    private final LyricSegmentManager lyricSegmentManager;
    private boolean eventsOn;
    /**
     * True whenever left lyrics exist; right lyrics must then be non-null too, since
     * populateEventList reads both.
     */
    private final boolean bMultitrack;

    /**
     * Created on the constructing thread, so the runnable runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private final Runnable r = new Runnable()
    {
        @Override
        public void run()
        {
            // While events are off nothing is consumed, and the list and segments stay as they
            // are.
            if (eventsOn)
            {
                if (!eventList.isEmpty())
                {
                    LyricsEvent lyricsEvent = eventList.get(0);
                    // Trigger times and getCurrentPosition are both in milliseconds. At most one
                    // due event fires per tick, so events that fall due together fire on
                    // successive ticks.
                    if (lyricsEvent.getTriggerTime() <= player.getCurrentPosition())
                    {
                        int index = lyricsEvent.getIndex();
                        SegmentPosition sp = lyricsEvent.getSegmentPosition();
                        SongLyrics currentLyrics;
                        switch (sp)
                        {
                            case LEFT:
                                currentLyrics = leftLyrics;
                                break;
                            case CENTER:
                                currentLyrics = centerLyrics;
                                break;
                            case RIGHT:
                                currentLyrics = rightLyrics;
                                break;
                            default:
                                currentLyrics = centerLyrics;
                                break;
                        }
                        switch (lyricsEvent.getEventType())
                        {
                            case BEGIN_SENTENCE:
                                List<String> words = new ArrayList<String>();
                                // For a sentence event the index is the sentence number, so its
                                // words are copied out as plain strings for display.
                                for (LyricalWord lw : currentLyrics.lyrics.sentences[index].words)
                                {
                                    words.add(lw.word);
                                }
                                lyricSegmentManager.addSegment(words, sp);
                                break;
                            case END_SENTENCE:
                                lyricSegmentManager.clearSegment(sp);
                                break;
                            // For a word event the index is the word number inside its sentence,
                            // which matches the child index of its TextView.
                            case BEGIN_WORD:
                                lyricSegmentManager.highlightWord(sp, index, false);
                                break;
                        }
                        // END_WORD matches no case, so it is removed here without changing the
                        // display.
                        eventList.remove(0);
                    }
                }
            }
            // Reposts itself every time, so polling continues while events are off; pausing only
            // stops events from being consumed, and only release ends it.
            handler.postDelayed(this, 1);
        }
    };

    public LyricsEventManager(SongLyrics centerLyrics, SongLyrics leftLyrics, SongLyrics rightLyrics, MediaPlayer player,
            LyricSegmentManager lyricSegmentManager)
    {
        // Only the seek listener is registered here; onCompletion runs only if the caller also
        // registers this object.
        player.setOnSeekCompleteListener(this);
        this.centerLyrics = centerLyrics;
        this.leftLyrics = leftLyrics;
        this.rightLyrics = rightLyrics;
        this.player = player;
        this.lyricSegmentManager = lyricSegmentManager;
        if (leftLyrics == null)
        {
            bMultitrack = false;
        }
        else
        {
            bMultitrack = true;
        }
        // Polling starts at construction, with events off until play is called.
        handler.postDelayed(r, 1);
    }

    public void play()
    {
        // A non-empty list means playback was paused, so play resumes from the remaining events
        // instead of rebuilding.
        if (eventList.isEmpty())
        {
            populateEventList();
        }
        turnEventsOn();
    }

    public void pause()
    {
        turnEventsOff();
    }

    public void stop()
    {
        reset();
    }

    /**
     * Turning events off first keeps the runnable from consuming while the segments and list are
     * rebuilt.
     */
    private void reset()
    {
        turnEventsOff();
        lyricSegmentManager.clearAllSegments();
        populateEventList();
    }

    private void populateEventList()
    {
        eventList.clear();
        if (player != null)
        {
            populateLyrics(centerLyrics, SegmentPosition.CENTER);
            if (bMultitrack)
            {
                populateLyrics(leftLyrics, SegmentPosition.LEFT);
                populateLyrics(rightLyrics, SegmentPosition.RIGHT);
                // Merging three tracks needs a sort by trigger time; with the center track alone,
                // the list keeps its build order.
                Collections.sort(eventList, new Comparator<LyricsEvent>()
                {
                    @Override
                    public int compare(LyricsEvent e1, LyricsEvent e2)
                    {
                        // Ordering by sign means differences below one millisecond still sort
                        // correctly; for example, 2500.4 against 2500.0 gives 1.
                        float realVal = e1.getTriggerTime() - e2.getTriggerTime();
                        int retVal = 0;
                        if (realVal > 0)
                        {
                            retVal = 1;
                        }
                        else if (realVal < 0)
                        {
                            retVal = -1;
                        }
                        return retVal;
                    }
                });
            }
        }
    }

    private void populateLyrics(SongLyrics currentLyrics, SegmentPosition sp)
    {
        LyricalSentence[] sentences = currentLyrics.lyrics.sentences;

        for (int s = 0; s < sentences.length; s++)
        {
            // Lyric times are in seconds; for example, beginTime 2.5 with duration 3 gives a begin
            // of 2500 ms and an end of 5500 ms.
            float sentenceBeginMilli = (sentences[s].sentenceBeginTime) * 1000;
            float sentenceEndMilli = (sentences[s].sentenceBeginTime + sentences[s].sentenceDuration) * 1000;
            // Only sentences beginning after the current position are scheduled, so after a seek
            // into the middle of a sentence, that sentence is not shown.
            if (sentenceBeginMilli > player.getCurrentPosition())
            {
                LyricsEvent beginSentenceEvent = new LyricsEvent(LyricsEvent.EventType.BEGIN_SENTENCE,
                        sentenceBeginMilli, sp, s);
                LyricsEvent endSentenceEvent = new LyricsEvent(LyricsEvent.EventType.END_SENTENCE, sentenceEndMilli, sp,
                        s);
                eventList.add(beginSentenceEvent);

                LyricalWord[] words = sentences[s].words;
                // Word events go between the sentence's begin and end events, and each carries its
                // index w within the sentence.
                for (int w = 0; w < words.length; w++)
                {
                    LyricsEvent beginWordEvent = new LyricsEvent(LyricsEvent.EventType.BEGIN_WORD,
                            (words[w].beginTime) * 1000, sp, w);
                    LyricsEvent endWordEvent = new LyricsEvent(LyricsEvent.EventType.END_WORD,
                            (words[w].beginTime + words[w].duration) * 1000, sp, w);
                    eventList.add(beginWordEvent);
                    eventList.add(endWordEvent);
                }
                eventList.add(endSentenceEvent);
            }
        }
    }

    /**
     * Ends the polling for good, once the player is released or replaced.
     */
    public void release()
    {
        handler.removeCallbacks(r);
    }

    public void setTextSize(float textSize)
    {
        lyricSegmentManager.setTextSize(textSize);
    }

    private void turnEventsOn()
    {
        eventsOn = true;
    }

    private void turnEventsOff()
    {
        eventsOn = false;
    }

    /**
     * A seek moves the position, so the list is rebuilt from there, and events resume only if the
     * player is already playing.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        reset();
        if (player.isPlaying())
        {
            play();
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // always pause
        reset();
    }

}
