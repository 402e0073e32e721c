/*
 * Supplies the title carousel as a long repeating strip: the pager sees LOOPS*PAGES positions,
 * each mapped back to one of PAGES real pages by the remainder. It also listens to the pager,
 * keeps the selected real page for MyFragment's click check, and while scrolling grows the next
 * page and shrinks the current one by the scroll offset.
 */
package net.beltevia.android.simpleinfinitecarousel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenravik.activities.TitleActivity;
import com.prinonor.disneykaraokefrozen_goo.R;

public class MyPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private int currentPos;
	private MyRelativeLayout cur = null;
	private MyRelativeLayout next = null;
	private TitleActivity context;
	private FragmentManager fm;
	private float scale;

	public MyPagerAdapter(TitleActivity context, FragmentManager fm) {
		super(fm);
		this.fm = fm;
		this.context = context;
	}

	public int getCurrentPos(){
		return currentPos;
	}
	
	@Override
	public Fragment getItem(int position) {
		// The test uses the unwrapped position, so only virtual position FIRST_PAGE starts at
		// BIG_SCALE; other copies of the same real page start small.
		if (position == TitleActivity.FIRST_PAGE) {
			scale = TitleActivity.BIG_SCALE;
		}
		else {
			scale = TitleActivity.SMALL_SCALE;
		}
		// wrap the virtual position into the range of real pages
		position=position%TitleActivity.PAGES;

		// Example: with PAGES of 5, virtual position 12 builds the fragment for real page 2.
		return MyFragment.newInstance(context, position, scale);
	}

	@Override
	public int getCount() {
		return TitleActivity.LOOPS*TitleActivity.PAGES;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (positionOffset >= 0f && positionOffset <= 1f) {
			cur =  getRootView(position);
			next = getRootView(position +1);
			
			cur.setScaleBoth(TitleActivity.BIG_SCALE - TitleActivity.DIFF_SCALE * positionOffset);
			next.setScaleBoth(TitleActivity.SMALL_SCALE + TitleActivity.DIFF_SCALE * positionOffset);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Stored wrapped so it compares directly with MyFragment.position.
		currentPos=position%TitleActivity.PAGES;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private MyRelativeLayout getRootView(int position) {
		
		// Looked up by virtual position, since fragment tags hold the unwrapped pager position.
		return (MyRelativeLayout) fm.findFragmentByTag(getFragmentTag(position)).getView()
						.findViewById(R.id.root);
		
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is treated as moved, so a data change removes and re-adds them all.
		return POSITION_NONE;
	}

	private String getFragmentTag(int position) {
		return "android:switcher:" + context.pager.getId() + ":" + position;
	}
}
