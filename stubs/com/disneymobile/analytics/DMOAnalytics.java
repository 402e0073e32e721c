// Stand-in for the analytics service's client: one shared manager that writes each event to the
// log (tag "DMOAnalytics").
package com.disneymobile.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class DMOAnalytics {
	private static final String TAG = "DMOAnalytics";
	private static DMOAnalytics shared;

	public DMOAnalytics(Context context, String appId, String appKey) {
		if (shared == null) shared = this;
	}

	// Throws until the first manager is made, then returns that one.
	public static DMOAnalytics sharedAnalyticsManager() {
		if (shared == null) throw new IllegalStateException("no analytics manager yet");
		return shared;
	}

	public void startAutoEventService() {
		Log.i(TAG, "startAutoEventService");
	}

	public void logAnalyticsEventAppStart() {
		Log.i(TAG, "event appStart");
	}

	public void logAnalyticsEventWithContext(String name, JSONObject context) {
		Log.i(TAG, "event " + name + " " + context);
	}

	public void stop() {
		Log.i(TAG, "stop");
	}
}
