// Stand-in for the two-way grid library's adapter view type: what a grid hands its item-click
// listener.
package com.jess.ui;

import android.view.View;
import android.widget.Adapter;

public interface TwoWayAdapterView<T extends Adapter> {
	interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}
}
