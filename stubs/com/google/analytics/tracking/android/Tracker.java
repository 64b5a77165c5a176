package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics service's Tracker: a hit is written to the Android log, not sent. */
public class Tracker {
	private final Context context;

	Tracker(Context context) {
		this.context = context;
	}

	public void sendView(String view) {
		// The tracking id is read by name from the app's analytics.xml, as the real library does.
		int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
		Log.i("GAV2", "sendView " + context.getString(id) + " " + view);
	}
}
