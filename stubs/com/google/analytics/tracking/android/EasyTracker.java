package com.google.analytics.tracking.android;

import android.content.Context;

/** Stand-in for the analytics service's EasyTracker (v2): holds the app's context for its Tracker. */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static Tracker tracker;

	public static EasyTracker getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		tracker = new Tracker(context.getApplicationContext());
	}

	public static Tracker getTracker() {
		return tracker;
	}
}
