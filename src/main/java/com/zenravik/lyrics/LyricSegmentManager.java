/*
 * Shows lyrics as rows of word TextViews in three LinearLayouts (left, center and right), each
 * paired with a queue of pending sentences. addSegment fills an empty layout directly, but queues
 * the words when the layout still shows a sentence. clearSegment empties the layout and then moves
 * the oldest queued sentence in. highlightWord recolors displayed words by child index, so indices
 * refer to whatever sentence is currently shown.
 */
package com.zenravik.lyrics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LyricSegmentManager
{
    public static enum SegmentPosition {LEFT, CENTER, RIGHT}
    private final Context context;
    /**
     * Passed in by the caller; this class only adds and removes their child views.
     */
    private final LinearLayout leftSegment, centerSegment, rightSegment;
    /**
     * Read when each word view is created, so changing it affects only words added afterwards.
     */
    private float textSize;

    /**
     * Each queue holds sentences waiting for its layout to be cleared, in arrival order;
     * LinkedList gives first-in, first-out add and poll.
     */
    Queue<List<String>> centerSegmentQueue = new LinkedList<List<String>>();
    Queue<List<String>> rightSegmentQueue = new LinkedList<List<String>>();
    Queue<List<String>> leftSegmentQueue = new LinkedList<List<String>>();

    public LyricSegmentManager(LinearLayout leftSegment, LinearLayout centerSegment,
            LinearLayout rightSegment, Context context, float textSize)
    {
        this.leftSegment = leftSegment;
        this.centerSegment = centerSegment;
        this.rightSegment = rightSegment;
        this.context = context;
        this.textSize = textSize;
        // Field initializers have already created the queues, so this empties any views already in
        // the layouts while every queue is still empty.
        clearAllSegments();
    }

    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }

    public void addSegment(List<String> words, SegmentPosition sp)
    {
        LinearLayout segment;
        Queue<List<String>> queue;

        switch(sp)
        {
            case LEFT:
                segment = leftSegment;
                queue = leftSegmentQueue;
                break;
            case CENTER:
                segment = centerSegment;
                queue = centerSegmentQueue;
                break;
            case RIGHT:
                segment = rightSegment;
                queue = rightSegmentQueue;
                break;
            default:
                return;
        }

        // A layout with children still shows an earlier sentence, so the new one waits. For
        // example, if a center sentence begins at 5000 ms while the previous one ends at 5500 ms,
        // it appears only when that clear happens.
        if (segment.getChildCount() == 0)
        {
            for(String word : words)
            {
                addWord(segment, word);
            }
        }
        else
        {
            queue.add(words);
        }
    }

    private void addWord(LinearLayout segment, String text)
    {
        // Each word gets its own wrap-content TextView, so its child index equals its position in
        // the sentence.
        TextView tv = new TextView(context);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(textSize);
        // The right padding of 10 pixels separates consecutive words.
        tv.setPadding(0, 0, 10, 0);
        tv.setShadowLayer(2f, -1f, 0f, Color.BLACK);
        // The typeface is loaded from the assets again for every word created.
        Typeface typeFace=Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Black.ttf");
        tv.setTypeface(typeFace);

        segment.addView(tv);
    }

    public void highlightWord(SegmentPosition sp, int index, boolean checkPreviousWords)
    {
        switch (sp)
        {
            case LEFT:
                highlightWord(leftSegment, index, checkPreviousWords);
                break;
            case CENTER:
                highlightWord(centerSegment, index, checkPreviousWords);
                break;
            case RIGHT:
                highlightWord(rightSegment, index, checkPreviousWords);
                break;
            default:
                break;
        }
    }

    /**
     * Returns early on an empty layout, where there is no word to recolor.
     */
    private void highlightWord(LinearLayout segment, int index, boolean checkPreviousWords)
    {
        if (segment != null && segment.getChildCount() <= 0)
        {
            return;
        }
        // if checkPreviousWords is specified, go back to the beginning of
        // the sentence and color-code them again.
        TextView tv;
        if (checkPreviousWords)
        {
            // For example, index 2 colors children 0, 1 and 2, so earlier words end up highlighted
            // even if their own events did not run.
            for (int i = 0; i <= index; i++)
            {
                tv = (TextView) segment.getChildAt(i);
                tv.setTextColor(0xff3785bf);
            }
        }
        else
        {
            // Otherwise only the word at index changes color, and earlier words keep whatever
            // color they already have.
            tv = (TextView) segment.getChildAt(index);
            tv.setTextColor(0xff3785bf);
        }
    }

    private void clearSegment(LinearLayout segment, SegmentPosition sp)
    {
        Queue<List<String>> queue = null;
        if (segment != null)
        {
            // Removing the views first leaves the layout empty, so the addSegment call below
            // displays the queued sentence instead of queueing it again.
            segment.removeAllViews();
        }

        switch (sp)
        {
            case LEFT:
                queue = leftSegmentQueue;
                break;
            case CENTER:
                queue = centerSegmentQueue;
                break;
            case RIGHT:
                queue = rightSegmentQueue;
                break;
            default:
                break;
        }

        // If there are any waiting in the queue, add the first to the segment.
        if (!queue.isEmpty())
        {
            // Only one queued sentence moves in per clear; the rest wait for later clears.
            addSegment(queue.poll(), sp);
        }
    }

    public void clearSegment(SegmentPosition sp)
    {
        switch (sp)
        {
            case LEFT:
                clearSegment(leftSegment, sp);
                break;
            case CENTER:
                clearSegment(centerSegment, sp);
                break;
            case RIGHT:
                clearSegment(rightSegment, sp);
                break;
            default:
                break;
        }
    }

    public void clearAllSegments()
    {
        // Each position is cleared in turn, which also promotes the first queued sentence of each
        // side, so the queues are not emptied.
        clearSegment(leftSegment, SegmentPosition.LEFT);
        clearSegment(centerSegment, SegmentPosition.CENTER);
        clearSegment(rightSegment, SegmentPosition.RIGHT);
    }
}
