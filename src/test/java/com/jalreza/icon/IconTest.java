/*
 * Tests the icon mediation adapter with the same shadow and the same fixed device id as the
 * bypass-click tests. Here the server parameter carries a third number, the icon slot.
 */
package com.jalreza.icon;

import static com.jalreza.AdTesting.adStatus;
import static com.jalreza.AdTesting.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.jalreza.AdTesting.Banner;
import com.jalreza.AdTesting.ShadowAdWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdWebView.class)
public class IconTest {
	private Activity activity;
	private Banner banner = new Banner();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The fixed ANDROID_ID makes the page's uid entry predictable.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@Test
	public void mediationLoadsThePageAndHandsTheViewOnceAfterFill() throws Exception {
		// MEDIA-1,2,6 gives the media, spot 2 and slot 6, which appear in that order in the page
		// vars.
		new IconMediationAdapter().requestBannerAd(banner, activity, "icon", "MEDIA-1,2,6", null, null, null);
		IconView view = (IconView) ShadowAdWebView.last;
		assertTrue(page(view).contains("var adstir_bpc_vars = {app_id:\"MEDIA-1\",ad_spot:2,slot:6,origin:\"net.melvanor.samegame\","));
		assertTrue(page(view).contains("uid: \"device-1\","));
		assertEquals(0, banner.received.size());
		adStatus(view, 1);
		// A repeated fill still hands the view over only once.
		adStatus(view, 1);
		assertEquals(1, banner.received.size());
		assertSame(view, banner.received.get(0));
		assertEquals(0, banner.failed);
	}

	@Test
	public void mediationFailsOnceOnBadParameterOrNoFill() throws Exception {
		// A missing slot and a non-numeric slot each fail the request once, with nothing logged
		// under IconView.
		new IconMediationAdapter().requestBannerAd(banner, activity, "icon", "MEDIA-1,2", null, null, null);
		assertEquals(1, banner.failed);
		new IconMediationAdapter().requestBannerAd(banner, activity, "icon", "MEDIA-1,2,x", null, null, null);
		assertEquals(2, banner.failed);
		assertTrue(ShadowLog.getLogsForTag("IconView").isEmpty());

		new IconMediationAdapter().requestBannerAd(banner, activity, "icon", "MEDIA-1,2,6", null, null, null);
		// After a well-formed request, two no-fills still count as a single failure.
		adStatus(ShadowAdWebView.last, -1);
		adStatus(ShadowAdWebView.last, -1);
		assertEquals(3, banner.failed);
		assertEquals(0, banner.received.size());
	}
}
