/*
 * Tests the bypass-click view and its mediation adapter. A fixed ANDROID_ID is set before each
 * test, so the page's uid is known. The shadow records the last WebView that got a bridge, which
 * lets the mediation tests reach views that the adapter makes. Events are appended to one string,
 * so its content shows the order of the callbacks.
 */
package com.jalreza.bpc;

import static com.jalreza.AdTesting.adStatus;
import static com.jalreza.AdTesting.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;

import com.jalreza.AdTesting.Banner;
import com.jalreza.AdTesting.ShadowAdWebView;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdWebView.class)
public class BypassClickTest {
	private Activity activity;
	private StringBuilder events = new StringBuilder();
	private AdListener listener = new AdListener() {
		public void onReceived(BaseAdView adView) {
			events.append("received ");
		}

		public void onFailed(BaseAdView adView) {
			events.append("failed ");
		}

		public void onError(BaseAdView adView, AdErrorCode adErrorCode) {
			events.append("error ");
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@Test
	public void pageCarriesItsVarsAndReportsFillNoFillAndLoadError() throws Exception {
		BypassClickView view = new BypassClickView(activity, "MEDIA-1", 2);
		view.setListener(listener);
		view.start();
		// The vars run app_id, ad_spot and then origin, which is the app's package name. Unlike
		// the icon page, there is no slot entry.
		assertTrue(page(view).contains("var adstir_bpc_vars = {app_id:\"MEDIA-1\",ad_spot:2,origin:\"net.melvanor.samegame\","));
		assertTrue(page(view).contains("uid: \"device-1\","));
		adStatus(view, 1);
		adStatus(view, -1);
		// Calls the client's error callback directly, as a failed page load would, and the
		// listener records it as error.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", null);
		assertEquals("received failed error ", events.toString());
	}

	@Test
	public void layoutAttributesGiveMediaAndSpot() throws Exception {
		// The layout that aapt compiled, inflated as an app inflates its own.
		byte[] layout;
		// The compiled resource archive must already be in target, or ZipFile throws and the test
		// fails.
		try (ZipFile apk = new ZipFile("target/test-res.ap_")) {
			layout = apk.getInputStream(apk.getEntry("res/layout/ad.xml")).readAllBytes();
		}
		// XmlBlock is a hidden framework class, so it is built by reflection to get a parser over
		// the binary layout bytes.
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
				ClassParameter.from(byte[].class, layout));
		XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
		BypassClickView view = (BypassClickView) LayoutInflater.from(activity).inflate(parser, null);
		// The view is never attached, so start is called by hand, and the layout's attributes must
		// give media MEDIA-2 and spot 3.
		view.start();
		assertTrue(page(view).contains("app_id:\"MEDIA-2\",ad_spot:3,"));
	}

	@Test
	public void intervalLoadsThePageAgain() {
		BypassClickView every = new BypassClickView(activity, "MEDIA-1", 2);
		BypassClickView once = new BypassClickView(activity, "MEDIA-1", 2);
		// Idling the looper for 30 s runs one reload, so every gets a new load record, while once,
		// with no interval, keeps its first.
		every.setInterval(30);
		every.start();
		once.start();
		ShadowWebView.LoadDataWithBaseURL first = shadowOf(every).getLastLoadDataWithBaseURL();
		ShadowWebView.LoadDataWithBaseURL onlyOnce = shadowOf(once).getLastLoadDataWithBaseURL();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNotSame(first, shadowOf(every).getLastLoadDataWithBaseURL());
		assertSame(onlyOnce, shadowOf(once).getLastLoadDataWithBaseURL());
	}

	@Test
	public void mediationHandsTheViewOnceAfterFill() throws Exception {
		Banner banner = new Banner();
		// MEDIA-1,2 splits into media MEDIA-1 and spot 2, as the page vars show.
		new BypassClickMediationAdapter().requestBannerAd(banner, activity, "bpc", "MEDIA-1,2", null, null, null);
		BypassClickView view = (BypassClickView) ShadowAdWebView.last;
		assertTrue(page(view).contains("app_id:\"MEDIA-1\",ad_spot:2,"));
		assertEquals(0, banner.received.size());
		adStatus(view, 1);
		// A second fill must not hand the view to the banner listener again.
		adStatus(view, 1);
		assertEquals(1, banner.received.size());
		assertSame(view, banner.received.get(0));
		assertEquals(0, banner.failed);
	}

	@Test
	public void mediationFailsOnceOnBadParameterOrNoFill() throws Exception {
		Banner banner = new Banner();
		// Without a spot, and then with a non-numeric spot, each request fails once, and nothing
		// is logged under the view's tag.
		new BypassClickMediationAdapter().requestBannerAd(banner, activity, "bpc", "MEDIA-1", null, null, null);
		assertEquals(1, banner.failed);
		new BypassClickMediationAdapter().requestBannerAd(banner, activity, "bpc", "MEDIA-1,x", null, null, null);
		assertEquals(2, banner.failed);
		assertTrue(ShadowLog.getLogsForTag("BypassClickView").isEmpty());

		new BypassClickMediationAdapter().requestBannerAd(banner, activity, "bpc", "MEDIA-1,2", null, null, null);
		// Two no-fills for one request add only one failure, for 3 in total, and no view is ever
		// received.
		adStatus(ShadowAdWebView.last, -1);
		adStatus(ShadowAdWebView.last, -1);
		assertEquals(3, banner.failed);
		assertEquals(0, banner.received.size());
	}
}
