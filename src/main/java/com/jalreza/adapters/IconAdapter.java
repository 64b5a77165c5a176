/*
 * Builds an IconView for the hosting AdstirView's app id and spot number, with refresh interval
 * and slot count read from the parameter map, and passes its load outcome to the base adapter:
 * received calls recived(), while failure or error calls failed().
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;

import com.jalreza.AdapterBase;
import com.jalreza.AdstirView;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.icon.IconView;

import java.util.Map;

public class IconAdapter extends AdapterBase {
	private AdListener listener = new AdListener() {
		@Override
		public void onReceived(BaseAdView adView) {
			recived();
		}
		
		@Override
		public void onFailed(BaseAdView adView) {
			failed();
		}
		
		@Override
		public void onError(BaseAdView adView, AdErrorCode adErrorCode) {
			failed();
		}
	};
	
	@Override
	protected View createView(Activity activity, Map<String, String> param, int width, int height) {
		IconView view = null;
		
		AdstirView adstirView = getAdstirView();
		if (adstirView != null) {
			String appId = adstirView.getAdstirAppId();
			int spotNo = adstirView.getSpotNo();

			// With a null app id or spot number 0 no view is built and createView returns null.
			if (appId != null && spotNo != 0) {
				long interval = 0;
				// Defaults stay when a parameter is absent or unparsable: "slot"="6" gives 6,
				// "slot"="abc" gives 4.
				int slot = 4;
				try {
					interval = Long.parseLong(param.get("interval"));
				} catch (Throwable e) {}
				try {
					slot = Integer.parseInt(param.get("slot"));
				} catch (Throwable e) {}

				view = new IconView(activity, appId, spotNo, slot);
				view.setInterval(interval);
				view.setListener(listener);
			}
		}
		
		return view;
	}

	@Override
	protected void destroy(View view) {
	}
}
