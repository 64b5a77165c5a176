/*
 * Runs AdstirView against a local networks server. It checks that a no-fill falls back to the next
 * network, that views stay hidden until they fill, and that adapters refuse a missing app id or
 * spot 0.
 */
package com.jalreza;

import static com.jalreza.AdTesting.adStatus;
import static com.jalreza.AdTesting.page;
import static com.jalreza.AdTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.jalreza.adapters.BypassClickAdapter;
import com.jalreza.adapters.IconAdapter;
import com.jalreza.bpc.BypassClickView;
import com.jalreza.icon.IconView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdstirViewTest {
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void noFillFallsThroughToTheNextNetwork() throws Exception {
		// There are two networks for the spot, so a no-fill from the first must remove its view
		// and start the second, whose slot param 6 reaches the page.
		server.networks("MEDIA-4", 1, "{\"ads\": [{\"adapter\": \"BypassClick\", \"param\": {\"interval\": \"30\"}},"
				+ " {\"adapter\": \"Icon\", \"param\": {\"interval\": \"60\", \"slot\": \"6\"}}]}");
		final AdstirView ad = new AdstirView(activity, "MEDIA-4", 1);
		activity.setContentView(ad);
		// The network list is fetched on a background thread, so the test idles the main looper
		// until the first adapter's view is added.
		waitFor(() -> ad.getChildCount() == 1);
		adStatus((BypassClickView) ad.getChildAt(0), -1);

		assertEquals(1, ad.getChildCount());
		IconView icon = (IconView) ad.getChildAt(0);
		assertTrue(page(icon).contains("app_id:\"MEDIA-4\",ad_spot:1,slot:6,"));
		// The fallback view is added invisible and becomes visible only when its own adapter
		// reports a fill.
		assertEquals(View.INVISIBLE, icon.getVisibility());
		adStatus(icon, 1);
		assertEquals(View.VISIBLE, icon.getVisibility());
	}

	@Test
	public void adaptersNeedAnAppIdAndASpotAndShowFourIconsByDefault() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("interval", "60");
		for (AdapterBase adapter : new AdapterBase[] {new BypassClickAdapter(), new IconAdapter()}) {
			// A null app id, and then spot 0, must each make createView return null for both
			// adapters.
			adapter.setAdstirView(new AdstirView(activity, null, 1));
			assertNull(adapter.createView(activity, param, 320, 50));
			adapter.setAdstirView(new AdstirView(activity, "MEDIA-4", 0));
			assertNull(adapter.createView(activity, param, 320, 50));
		}

		// With no slot param, the icon adapter asks for 4 icons.
		AdapterBase adapter = new IconAdapter();
		adapter.setAdstirView(new AdstirView(activity, "MEDIA-4", 1));
		IconView icon = (IconView) adapter.createView(activity, param, 320, 50);
		activity.setContentView(icon);
		assertTrue(page(icon).contains("app_id:\"MEDIA-4\",ad_spot:1,slot:4,"));
	}
}
