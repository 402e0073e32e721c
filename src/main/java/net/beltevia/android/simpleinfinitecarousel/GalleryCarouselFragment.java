/*
 * Builds one page of the gallery carousel. newInstance packs the item index and starting scale
 * into the fragment's arguments, and onCreateView reads them back to fill the text and image from
 * GalleryActivity.galleryItems, dim disabled items and scale the root layout. A click on the image
 * reaches GalleryActivity.onItemSelected only when the pager adapter reports this item as the
 * current page.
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

import com.zenravik.activities.GalleryActivity;
import com.prinonor.disneykaraokefrozen_goo.R;

public class GalleryCarouselFragment extends Fragment {
	
	/**
	 * Index into GalleryActivity.galleryItems, copied from the arguments in onCreateView so the
	 * click listener can compare it with the adapter's current page.
	 */
	int position;

	public static Fragment newInstance(GalleryActivity context, int pos, float scale) {
		Bundle b = new Bundle();
		b.putInt("pos", pos);
		b.putFloat("scale", scale);

		return Fragment.instantiate(context, GalleryCarouselFragment.class.getName(), b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no view is built for this fragment.
		if (container == null) {
			return null;
		}

		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.gallery_carousel_item, container, false);

		final int pos = this.getArguments().getInt("pos");

		TextView tv = (TextView) l.findViewById(R.id.GalleryCarouselItemText);
		Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.custom_font));
		tv.setTypeface(typeFace);
		tv.setTextSize(20);
		tv.setText(GalleryActivity.galleryItems.get(pos).name);
		ImageView iv = (ImageView) l.findViewById(R.id.GalleryCarouselItemImage);
		iv.setImageResource(GalleryActivity.galleryItems.get(pos).image);
		//set id so this value can be retrieved in the view that holds this item.
		iv.setId(GalleryActivity.galleryItems.get(pos).image);		
		

		
		ImageView biv = (ImageView) l.findViewById(R.id.GalleryCarouselItemBreadcrumb);
		// The breadcrumb carries the item index as its tag.
		biv.setTag(pos);
		biv.setClickable(true);

		// Disabled items are drawn at half opacity and their breadcrumb stops taking clicks,
		// though the image listener below is still attached.
		if (!GalleryActivity.galleryItems.get(pos).enabled) {
			tv.setAlpha(0.5f);
			iv.setAlpha(0.5f);
			biv.setAlpha(0.5f);
			biv.setClickable(false);
		}
			
		position = pos;
		// only the item currently centered in the carousel reacts to clicks
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GalleryActivity ga=(GalleryActivity) getActivity();
				if (ga.carouselAdapter.getCurrentPos()==position) {
					ga.onItemSelected(position);
				}
			}
		});

		GalleryCarouselRelativeLayout root = (GalleryCarouselRelativeLayout) l.findViewById(R.id.root);
		// The starting scale comes from the adapter, BIG_SCALE for the first page and SMALL_SCALE
		// for the rest, until scroll callbacks rescale it.
		float scale = this.getArguments().getFloat("scale");
		root.setScaleBoth(scale);

		return l;
	}

}
