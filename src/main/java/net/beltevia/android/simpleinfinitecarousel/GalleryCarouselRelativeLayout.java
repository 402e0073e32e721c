/*
 * Adds nothing of its own; both constructors pass straight to MyRelativeLayout, so scaling goes
 * through setScaleBoth.
 */
package net.beltevia.android.simpleinfinitecarousel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Root of a gallery carousel page; scales like MyRelativeLayout.
 */
public class GalleryCarouselRelativeLayout extends MyRelativeLayout {

	public GalleryCarouselRelativeLayout(Context context) {
		super(context);
	}

	public GalleryCarouselRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
