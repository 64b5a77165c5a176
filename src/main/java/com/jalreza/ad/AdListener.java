/*
 * Callbacks through which a BaseAdView reports fill, no-fill and page load errors.
 */
package com.jalreza.ad;

public interface AdListener {
	void onReceived(BaseAdView adView);

	void onFailed(BaseAdView adView);

	void onError(BaseAdView adView, AdErrorCode adErrorCode);
}
