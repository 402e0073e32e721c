/*
 * Offers a single call that scales the layout by the same factor on both axes.
 */
package net.beltevia.android.simpleinfinitecarousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of a carousel page. The pager adapter scales it while scrolling; the scale is about the
 * view's centre, the default pivot.
 */
public class MyRelativeLayout extends RelativeLayout {

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scaling changes only how the view is drawn, not its measured layout; 1 restores full size.
	 */
	public void setScaleBoth(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}
}
