package com.jalreza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.mediation.customevent.CustomEventBannerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers that play the parts of the main looper and of an ad page's script in the tests. */
public class AdTesting {
	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms, so work posted from background threads reaches the main looper. Fails
		// the test after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Reports the page's fill (1) or no-fill (-1) through its bridge, as the ad's script does. */
	public static void adStatus(WebView view, int status) throws Exception {
		// Calls the bridge by reflection, since its class is anonymous, then idles the looper so
		// the posted status reaches the listener.
		Object bridge = shadowOf(view).getJavascriptInterface("adstir_rtb_android");
		Method setAdStatus = bridge.getClass().getMethod("setAdStatus", int.class);
		setAdStatus.setAccessible(true);
		setAdStatus.invoke(bridge, status);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String page(WebView view) {
		// The page string of the last loadDataWithBaseURL, which is how BaseAdView loads its page.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** The first view of the type in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			// Depth first, in child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Plays AdMob's part: keeps what a mediation adapter hands it. */
	public static class Banner implements CustomEventBannerListener {
		public List<View> received = new ArrayList<View>();
		public int failed = 0;

		public void onReceivedAd(View view) {
			received.add(view);
		}

		public void onFailedToReceiveAd() {
			failed++;
		}
	}

	/** Keeps the last web view that got a bridge, so that a test reaches views that the code makes. */
	@Implements(WebView.class)
	public static class ShadowAdWebView extends ShadowWebView {
		public static WebView last;
		@RealObject
		private WebView realView;

		@Implementation
		protected void addJavascriptInterface(Object object, String name) {
			super.addJavascriptInterface(object, name);
			// Set on every bridge registration, which BaseAdView does in its constructor, so it
			// holds the newest ad view.
			last = realView;
		}
	}
}
