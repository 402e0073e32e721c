/*
 * One page of the title carousel. newInstance stores the real page index and starting scale as
 * arguments, and onCreateView shows that entry of MibbletManager.getMibblets(), its title text and
 * title image, then scales the root layout. A click on the image calls
 * TitleActivity.onItemSelected only when the adapter's current page equals this index.
 */
package net.beltevia.android.simpleinfinitecarousel;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenravik.activities.TitleActivity;
import com.zenravik.models.MibbletManager;
import com.prinonor.disneykaraokefrozen_goo.R;

public class MyFragment extends Fragment {
	
	/**
	 * Real page index, already wrapped by MyPagerAdapter, so it lines up with the adapter's
	 * currentPos, which is wrapped the same way.
	 */
	int position;

	public static Fragment newInstance(TitleActivity context, int pos, float scale) {
		Bundle b = new Bundle();
		b.putInt("pos", pos);
		b.putFloat("scale", scale);

		return Fragment.instantiate(context, MyFragment.class.getName(), b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no view is built for this fragment.
		if (container == null) {
			return null;
		}


		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.carousel_item, container, false);

		final int pos = this.getArguments().getInt("pos");

		TextView tv = (TextView) l.findViewById(R.id.TitleCarouselItemText);
		// The font is loaded from the asset path held in a string resource, each time a page view
		// is created.
		Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.custom_font));
		tv.setTypeface(typeFace);
		tv.setText(MibbletManager.getMibblets()[pos].getTitle());
		ImageView iv = (ImageView) l.findViewById(R.id.TitleCarouselItemImage);
		iv.setImageResource(MibbletManager.getMibblets()[pos].getTitleImageId());
		//set id so this value can be retrieved in the view that holds this item.
		iv.setId(MibbletManager.getMibblets()[pos].getTitleImageId());
		
		position = pos;
		// only the item currently centered in the carousel reacts to clicks
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TitleActivity ta=(TitleActivity) getActivity();
				if (ta.adapter.getCurrentPos()==position) {
					ta.onItemSelected(position);
				}
			}
		});

		MyRelativeLayout root = (MyRelativeLayout) l.findViewById(R.id.root);
		// Starting scale set by the adapter; scroll callbacks resize the root afterwards.
		float scale = this.getArguments().getFloat("scale");
		root.setScaleBoth(scale);

		return l;
	}

}
