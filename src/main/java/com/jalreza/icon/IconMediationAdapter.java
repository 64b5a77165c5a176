/*
 * Works like the click adapter but for an icon ad: the AdMob server parameter gives media, spot
 * and slot, an IconView is built and started, and only the first result reaches AdMob's listener.
 */
package com.jalreza.icon;

import android.app.Activity;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.util.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class IconMediationAdapter implements CustomEventBanner {
	private static final String TAG = "IconMediationAdapter";

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
								final Activity activity,
								final String label,
								String serverParameter,
								AdSize adSize,
								MediationAdRequest request,
								Object customEventExtra) {
		// Exactly three comma-separated values are needed; "abc,3,4" gives media "abc", spot 3 and
		// slot 4, whereas "abc,3" has two and fails.
		final String[] params = serverParameter.split(",");
		if (params.length != 3) {
			// パラメータがおかしい
			Log.e(TAG,"invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}
		final String media = params[0];
		final String spotstr = params[1];
		final String slotstr = params[2];
		final int spot, slot;
		try {
			// If either number fails to parse, the whole request fails; spot and slot are assigned
			// only together.
			spot = Integer.parseInt(spotstr);
			slot = Integer.parseInt(slotstr);
		} catch (Exception e) {
			Log.e(TAG,"invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		Log.i(TAG, label + " start.");
		final IconView ad = new IconView(activity, media, spot, slot);
		ad.setInterval(0);
		ad.setListener(new AdListener() {
			// Set by whichever callback fires first; a failure also stops the view before
			// reporting, so it does not keep running after AdMob has been told.
			private boolean reported = false;
			@Override
			public void onReceived(BaseAdView adbase) {
				Log.i(TAG, label + " received.");
				if (!reported) {
					listener.onReceivedAd(ad);
					reported = true;
				}
			}

			@Override
			public void onFailed(BaseAdView adbase) {
				if (!reported) {
					Log.i(TAG, label + " failed.");
					ad.stop();
					listener.onFailedToReceiveAd();
					reported = true;
				}
			}
			@Override
			public void onError(BaseAdView adbase, AdErrorCode code) {
				if (!reported) {
					Log.i(TAG, label + " failed.");
					ad.stop();
					listener.onFailedToReceiveAd();
					reported = true;
				}
			}
		});
		ad.start();
	}

	@Override
	public void destroy() {
	}
}
