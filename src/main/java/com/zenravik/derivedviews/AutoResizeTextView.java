/*
 * Shrinks the text to fit after each layout. The content box is the view size minus compound
 * padding. Trial sizes are measured with a copy of the view's paint, wrapping the text at that
 * width. The first size whose height fits, or the floor, is then applied once.
 */
package com.zenravik.derivedviews;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, one pixel at a time, until the wrapped text fits the
 * height it was laid out with. It never grows the text back: setTextSize restores a size.
 */
public class AutoResizeTextView extends TextView {
	/**
	 * Floor in pixels, compared with getTextSize(); text may still overflow at this size.
	 */
	private static final float MIN_TEXT_SIZE = 8;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0 || getText().length() == 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = getTextSize();
		// Example: at size 20 with text that first fits at 17, the loop measures 20, 19, 18 and 17
		// and stops at 17.
		while (size > MIN_TEXT_SIZE && textHeight(paint, size, width) > height) {
			size--;
		}
		// Only a changed size is set, since setTextSize lays the view out again and reruns this
		// method; an unchanged size ends that cycle.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private int textHeight(TextPaint paint, float size, int width) {
		paint.setTextSize(size);
		return new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true).getHeight();
	}
}
