package com.jalreza;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdstirTerminate {
	/** Ends the ad views left in the activity: each AdstirView is taken out of its parent. */
	public static void init(Activity activity) {
		terminate(activity.getWindow().getDecorView());
	}

	private static void terminate(View view) {
		if (view instanceof AdstirView) {
			((ViewGroup) view.getParent()).removeView(view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Walks the children from the last one down, so removing an AdstirView does not shift
			// the children still to visit.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				terminate(group.getChildAt(i));
			}
		}
	}
}
