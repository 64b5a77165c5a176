package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the CPI offer wall service: it only logs that the wall was shown. */
public class GameFeatAppController {
	public static void show(Activity activity) {
		Log.i("GameFeat", "offer wall shown for " + activity.getPackageName());
	}
}
