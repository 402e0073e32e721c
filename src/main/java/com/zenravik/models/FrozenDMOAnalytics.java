package com.zenravik.models;

import android.content.Context;

import com.disneymobile.analytics.DMOAnalytics;

public class FrozenDMOAnalytics {
	
	private FrozenDMOAnalytics()
	{
	}
	
	/*
	 * Returns the shared analytics manager, creating it only when it does not exist yet.
	 */
	public static DMOAnalytics getAnalyticsInstance(Context context)
	{
		// Any exception from sharedAnalyticsManager is treated as "no instance yet", so a new
		// manager is built from the context and the id and key below.
		DMOAnalytics returnValue = null;
		try
		{
			returnValue = DMOAnalytics.sharedAnalyticsManager();
		}
		catch(Exception e)
		{
			//meaning this is the first time we're calling it, so we need to make an instance
			//using the following information
			String myAppId = "YOUR_ANALYTICS_APP_KEY";
			String myAppKey = "YOUR_ANALYTICS_APP_SECRET";
			//and now create the instance
			returnValue = new DMOAnalytics(context, myAppId, myAppKey);
		}
		return returnValue;
	}
}
