package com.google.ads.mediation.customevent;

import android.view.View;

/** Stand-in for the legacy AdMob SDK's listener that a custom event banner reports to. */
public interface CustomEventBannerListener {
	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
