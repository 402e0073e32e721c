// Stand-in for the attribution tracker: does nothing.
package com.kochava.android.tracker;

import android.content.Context;

public class Feature {
	public Feature(Context context, String appId) {
	}
}
