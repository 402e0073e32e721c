/*
 * Fills a grid with one cell per Mibblet from a fixed array, showing the title text in the custom
 * font over the title image. The cell count is the array length, and getView inflates a new cell
 * for every position.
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

import com.zenravik.models.Mibblet;
import com.prinonor.disneykaraokefrozen_goo.R;

public class TitleGridAdapter extends BaseAdapter {
	private final Context context;
	private final Mibblet[] mibblets;
	
	public TitleGridAdapter(Context context, Mibblet[] mibblets) {
		this.context = context;
		this.mibblets = mibblets;
	}

	@Override
	public int getCount() {
		return mibblets.length;
	}

	/**
	 * Returns null, so the array, indexed by position, is the only source of items.
	 */
	@Override
	public Object getItem(int position) {
		// don't use
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the title image resource id as the item id, the same value the cell's image shows.
		return mibblets[position].getTitleImageId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.title_grid_item, null, true);
		TextView textView = (TextView) rowView.findViewById(R.id.TitleGridItemText);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.TitleGridItemImage);
		
		// The font file name comes from a string resource, and the font is loaded from the app
		// assets for each cell.
		Typeface typeFace = Typeface.createFromAsset(this.context.getAssets(), rowView.getResources().getString(R.string.custom_font));
		textView.setTypeface(typeFace);
		
		textView.setText(mibblets[position].getTitle());
		imageView.setImageResource(mibblets[position].getTitleImageId());
		
		return rowView;
	}
}
