/*
 * Feeds a grid view with one cell per gallery item, each showing the item's name in the custom
 * font, its image and a ribbon image. Every call to getView inflates a fresh cell from the layout.
 * The ribbon carries the item's position as its tag so a click on it can be mapped back to the
 * list. Disabled items are drawn at half opacity with a ribbon that ignores clicks.
 */
package com.zenravik.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenravik.models.GalleryItem;
import com.prinonor.disneykaraokefrozen_goo.R;

import java.util.List;

public class GalleryGridAdapter extends BaseAdapter {
	private final Context context;
	private final List<GalleryItem> galleryItems;
	
	public GalleryGridAdapter(Context context, List<GalleryItem> galleryItems) {
		this.context = context;
		this.galleryItems = galleryItems;
	}
	
	@Override
	public int getCount() {
		return galleryItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		// don't use
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the item's image resource id, so two items that share one image also share an
		// id.
		return galleryItems.get(position).image; // does the image id thing make sense?
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.gallery_grid_item, null, true);
		TextView textView = (TextView) rowView.findViewById(R.id.GalleryGridItemText);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.GalleryGridItemImage);
		ImageView ribbonView = (ImageView) rowView.findViewById(R.id.GalleryGridItemBreadcrumb);
		
		Typeface typeFace = Typeface.createFromAsset(this.context.getAssets(), rowView.getResources().getString(R.string.custom_font));
		textView.setTypeface(typeFace);
		// Grid cells use a fixed text size of 20 scaled pixels, while the list adapter keeps the
		// size set in its layout.
		textView.setTextSize(20);
		
		textView.setText(galleryItems.get(position).name);
		// getItem returns null, so this position tag is how a ribbon click finds its item in the
		// list.
		ribbonView.setTag(position);
		ribbonView.setClickable(true);
		imageView.setImageResource(galleryItems.get(position).image);
		
		// Clickability is set to true above for every cell, so only disabled items end up with a
		// non-clickable ribbon.
		if (!galleryItems.get(position).enabled) {
			textView.setAlpha(0.5F);
			ribbonView.setAlpha(0.5F);
			imageView.setAlpha(0.5F);
			ribbonView.setClickable(false);
		}
		
		return rowView;
	}
}
