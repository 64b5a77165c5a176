package com.jalreza.ad;

/**
 * The only kind of error BaseAdView reports, from its web view client.
 */
public enum AdErrorCode {
	/** The ad page failed to load. */
	LOAD_ERROR
}
