// Stand-in for the two-way grid library's grid view: an android.widget.GridView whose item clicks
// go to a TwoWayAdapterView.OnItemClickListener.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Scrolls only vertically, as GridView does, unlike the library's two-way grid.
 */
public class TwoWayGridView extends GridView implements TwoWayAdapterView<ListAdapter> {
	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final TwoWayAdapterView.OnItemClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(TwoWayGridView.this, view, position, id);
			}
		});
	}
}
