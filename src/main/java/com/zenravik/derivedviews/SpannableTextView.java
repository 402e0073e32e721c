/*
 * Keeps the unspaced text in mOriginal and rebuilds the displayed text from it whenever the text
 * or the spacing changes, so spacing is never applied twice.
 */
package com.zenravik.derivedviews;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that spaces the letters of its text. Between each pair of characters a no-break
 * space is inserted, scaled to spacing / 20 of its width, so 10 adds half a space. Text set later
 * is spaced the same way; getText() returns the spaced text.
 */
public class SpannableTextView extends TextView {
	private float mSpacing;
	private CharSequence mOriginal;

	public SpannableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setLetterSpacing(float spacing) {
		mSpacing = spacing;
		// Before any text is set this passes null, which takes the plain path.
		setText(mOriginal);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		mOriginal = text;
		if (text == null || mSpacing == 0) {
			super.setText(text, type);
			return;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (int i = 0; i < text.length(); i++) {
			builder.append(text.subSequence(i, i + 1));
			if (i + 1 < text.length()) {
				builder.append('\u00A0');
				// Each span covers only the space just appended; spacing 10 gives ScaleXSpan(0.5),
				// so 'ab' becomes a, a half-width space, b.
				builder.setSpan(new ScaleXSpan(mSpacing / 20), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		super.setText(builder, type);
	}
}
