/*
 * Supplies gallery carousel pages, one per entry of GalleryActivity.galleryItems, and also listens
 * to the pager to track the selected page and resize pages while scrolling. On scroll it looks up
 * the live fragments by the tag FragmentPagerAdapter gives them, then shrinks the current page
 * from BIG_SCALE and grows the next one from SMALL_SCALE in step with the scroll offset.
 */
package net.beltevia.android.simpleinfinitecarousel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenravik.activities.GalleryActivity;
import com.prinonor.disneykaraokefrozen_goo.R;

public class GalleryCarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * Last page reported by onPageSelected; GalleryCarouselFragment reads it to decide whether a
	 * click selects its item.
	 */
	private int currentPos;
	private GalleryCarouselRelativeLayout cur = null;
	private GalleryCarouselRelativeLayout next = null;
	private GalleryActivity context;
	private FragmentManager fm;
	/**
	 * Scale picked in getItem for the fragment being created and handed to newInstance.
	 */
	private float scale;

	public GalleryCarouselPagerAdapter(GalleryActivity context, FragmentManager fm) {
		super(fm);
		this.fm = fm;
		this.context = context;
	}

	public int getCurrentPos(){
		return currentPos;
	}
	
	@Override
	public Fragment getItem(int position) {
		if (position == GalleryActivity.FIRST_PAGE) {
			scale = GalleryActivity.BIG_SCALE;
		}
		else {
			scale = GalleryActivity.SMALL_SCALE;
		}

		return GalleryCarouselFragment.newInstance(context, position, scale);
	}

	@Override
	public int getCount() {
		return GalleryActivity.galleryItems.size();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Example: at positionOffset 0.25 the current page gets BIG_SCALE minus a quarter of
		// DIFF_SCALE and the next page SMALL_SCALE plus a quarter of DIFF_SCALE. The size check
		// skips scaling when the gallery is empty.
		if (positionOffset >= 0f && positionOffset <= 1f && GalleryActivity.galleryItems.size() > 0) {
			cur = getRootView(position);
			// With a single item, or on the last page, there is no page at position + 1, so the
			// same view is used for both and is scaled only as cur.
			if (GalleryActivity.galleryItems.size()>1){
				next = getRootView(position +1);
			}else{
				next=getRootView(position);
			}
			
			cur.setScaleBoth(GalleryActivity.BIG_SCALE - GalleryActivity.DIFF_SCALE * positionOffset);
			if (next != cur) {
				next.setScaleBoth(GalleryActivity.SMALL_SCALE + GalleryActivity.DIFF_SCALE * positionOffset);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPos=position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// positions past the last item fall back to the last item's view
	private GalleryCarouselRelativeLayout getRootView(int position) {
		int upperbound=GalleryActivity.galleryItems.size()-1;
		return position<=upperbound ?
				(GalleryCarouselRelativeLayout) fm.findFragmentByTag(getFragmentTag(position)).getView()
						.findViewById(R.id.root) :(GalleryCarouselRelativeLayout) fm.findFragmentByTag(getFragmentTag(upperbound)).getView()
						.findViewById(R.id.root);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager that no existing item keeps its place, so a data change
		// makes it remove and re-add every page.
		return POSITION_NONE;
	}

	private String getFragmentTag(int position) {
		// Same form FragmentPagerAdapter uses to tag its fragments, pager view id plus item id
		// (here the position), so findFragmentByTag returns the fragment shown at that position.
		return "android:switcher:" + context.pager.getId() + ":" + position;
	}
}
