/*
 * Two callbacks that report whether an ad was received or failed.
 */
package com.jalreza.adserver;

public interface AdServerListener {
	void onReceived();

	void onFailed();
}
