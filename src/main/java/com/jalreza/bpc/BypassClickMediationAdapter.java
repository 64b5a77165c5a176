/*
 * Acts as an AdMob custom-event banner: the server parameter yields a media id and numeric spot, a
 * BypassClickView built from them is started, and its listener passes the first outcome to AdMob's
 * banner listener.
 */
package com.jalreza.bpc;

import android.app.Activity;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.util.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class BypassClickMediationAdapter implements CustomEventBanner {
	private static final String TAG = "BypassClickMediationAdapter";

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
								final Activity activity,
								final String label,
								String serverParameter,
								AdSize adSize,
								MediationAdRequest request,
								Object customEventExtra) {
		// Exactly two comma-separated values are required; "abc,3" gives media "abc" and spot 3,
		// while "abc," fails because split drops the trailing empty string and leaves one element.
		final String[] params = serverParameter.split(",");
		if (params.length != 2) {
			// パラメータがおかしい
			Log.e(TAG,"invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}
		final String media = params[0];
		final int spot;
		try {
			// A non-numeric spot, as in "abc,x", throws and reports failure.
			spot = Integer.parseInt(params[1]);
		} catch (Exception e) {
			Log.e(TAG,"invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		Log.i(TAG, label + " start.");
		final BypassClickView ad = new BypassClickView(activity, media, spot);
		ad.setInterval(0);
		ad.setListener(new AdListener() {
			// Guards AdMob against a second callback: after the first result later view events are
			// ignored, and failure stops the view first.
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
