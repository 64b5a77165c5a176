/*
 * Hosts the Cocos2d-x game and offers static helpers for opening links, sending analytics views,
 * showing, hiding and refreshing a centred banner, and calling GameFeat's show. All helpers except
 * trackView use the activity saved in onCreate, so they need it to have run first; startAd, stopAd
 * and showCpiAd post their work to the UI thread.
 */
package net.melvanor.samegame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalreza.AdstirTerminate;
import com.jalreza.AdstirView;
import com.google.analytics.tracking.android.EasyTracker;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.cocos2dx.lib.Cocos2dxActivity;

public class samegame extends Cocos2dxActivity{
	private static Activity me = null;
	private static volatile AdstirView adstirView = null;

	static {
	    // The native library named game loads when the class is first initialised, before any
	    // activity instance exists.
	    System.loadLibrary("game");
	}

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        me = this;
        EasyTracker.getInstance().setContext(this);
   }

    public static void launchUrl(String url) {
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	me.startActivity(i);
    }

    public static void trackView(String view) {
    	EasyTracker.getTracker().sendView(view);
    }

    public static void startAd() {
    	me.runOnUiThread(new Runnable() {
    		public void run() {
    			if (adstirView == null) {
	    			WindowManager wm = (WindowManager)me.getSystemService(WINDOW_SERVICE);
	    			Display disp = wm.getDefaultDisplay();
	    			DisplayMetrics metrics = new DisplayMetrics();
	    			disp.getMetrics(metrics);
	    			// The banner is 320 by 50 scaled units; at scaledDensity 2.0 it is 640 by 100
	    			// pixels.
	    			int ad_width  = (int)(320 * metrics.scaledDensity);
	    			int ad_height = (int)(50  * metrics.scaledDensity);

	    			adstirView = new AdstirView(me, "MEDIA-00000000", 1);
	    			LinearLayout layout = new LinearLayout(me);
	    			layout.setOrientation(LinearLayout.VERTICAL);
	    			me.addContentView(layout,
	    					new LinearLayout.LayoutParams(disp.getWidth(), disp.getHeight()));

	    			LinearLayout.LayoutParams adparams = new LinearLayout.LayoutParams(ad_width, ad_height);
	    			// Centres the banner in a full-display layout; on a 1080 by 1920 display a 640
	    			// by 100 banner gets left margin 220 and top margin 910.
	    			adparams.setMargins((disp.getWidth() - ad_width) / 2, (disp.getHeight() - ad_height) / 2, 0, 0);
	    			layout.addView(adstirView, adparams);
    			} else {
    				// Later calls reuse the existing view and only show it again.
    				adstirView.setVisibility(View.VISIBLE);
    			}
    		}
    	});
    }

    public static void stopAd() {
		me.runOnUiThread(new Runnable() {
			public void run() {
				if (adstirView != null) {
					ViewGroup layout = (ViewGroup)adstirView.getParent();
					adstirView.setVisibility(View.INVISIBLE);
					adstirView.stop();
					AdstirTerminate.init(me);
					// The layout that startAd added over the game goes with its view.
					((ViewGroup)layout.getParent()).removeView(layout);
					// Clearing the field makes the next startAd build a new view and layout, and
					// makes nextAd do nothing.
					adstirView = null;
				}
			}
		});
    }

    public static void nextAd() {
    	// The native game's thread reads the field once, as stopAd may clear it on the UI thread.
    	AdstirView view = adstirView;
    	if (view != null) {
    		view.start();
    	}
    }

    public static void showCpiAd() {
    	me.runOnUiThread(new Runnable() {
    		public void run() {
    			GameFeatAppController.show(me);
    		}
    	});
    }

}
