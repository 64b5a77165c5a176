/*
 * Each test gets a fresh server, whose spot 1 list holds one BypassClick network with interval 0,
 * and a started game activity. The server is stopped after each test. The static calls take no
 * activity, yet their effects land on the activity that setUp started. Results are checked through
 * started intents, log lines under the tags of the tracking and offer-wall libraries, and the ad
 * view tree.
 */
package net.melvanor.samegame;

import static com.jalreza.AdTesting.adStatus;
import static com.jalreza.AdTesting.find;
import static com.jalreza.AdTesting.page;
import static com.jalreza.AdTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalreza.AdstirView;
import com.jalreza.bpc.BypassClickView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;

/** Starts the game's activity and makes the calls that the native game makes. */
@RunWith(RobolectricTestRunner.class)
public class SamegameTest {
	private AdServer server;
	private samegame activity;

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		server.networks("MEDIA-00000000", 1, "{\"ads\": [{\"adapter\": \"BypassClick\", \"param\": {\"interval\": \"0\"}}]}");
		activity = Robolectric.buildActivity(samegame.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * True when any log line under the tag contains the text, not only when it equals it.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchUrlOpensTheUrl() {
		samegame.launchUrl("http://example.com/more");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/more"), intent.getData());
	}

	@Test
	public void trackViewSendsTheViewWithTheTrackingId() {
		samegame.trackView("title");
		// The view name title must be logged after the tracking id.
		assertTrue(logged("GAV2", "UA-00000000-1 title"));
	}

	@Test
	public void showCpiAdShowsTheOfferWall() {
		samegame.showCpiAd();
		assertTrue(logged("GameFeat", "net.melvanor.samegame"));
	}

	/**
	 * A 480x800 dp screen at xhdpi is 960x1600 px, which are the numbers the size and margin
	 * checks use.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp-xhdpi")
	public void adStartsShowsAgainLoadsNextAndStops() throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		int children = content.getChildCount();
		samegame.startAd();
		final AdstirView ad = find(activity.getWindow().getDecorView(), AdstirView.class);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ad.getLayoutParams();
		// The ad is 640x100 px and centred, so the left margin is (960-640)/2 = 160 and the top
		// margin is (1600-100)/2 = 750.
		assertEquals(640, params.width);
		assertEquals(100, params.height);
		assertEquals((960 - 640) / 2, params.leftMargin);
		assertEquals((1600 - 100) / 2, params.topMargin);

		waitFor(() -> ad.getChildCount() == 1);
		final BypassClickView first = (BypassClickView) ad.getChildAt(0);
		assertTrue(page(first).contains("app_id:\"MEDIA-00000000\",ad_spot:1,origin:\"net.melvanor.samegame\""));
		assertEquals(View.INVISIBLE, first.getVisibility());
		adStatus(first, 1);
		assertEquals(View.VISIBLE, first.getVisibility());

		// Starting again while an ad exists must make it visible and reuse the same AdstirView
		// rather than add another.
		ad.setVisibility(View.INVISIBLE);
		samegame.startAd();
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertSame(ad, find(activity.getWindow().getDecorView(), AdstirView.class));

		samegame.nextAd();
		// nextAd must load the network list again and replace the first view with a new one.
		waitFor(() -> ad.getChildCount() == 1 && ad.getChildAt(0) != first);
		assertTrue(page((BypassClickView) ad.getChildAt(0)).contains("MEDIA-00000000"));

		samegame.stopAd();
		assertEquals(View.INVISIBLE, ad.getVisibility());
		// stopAd hides the ad, detaches it from the tree and leaves it with no children.
		assertNull(ad.getParent());
		assertEquals(0, ad.getChildCount());
		samegame.startAd();
		// After a stop, startAd builds a new AdstirView instead of reusing the detached one.
		assertNotSame(ad, find(activity.getWindow().getDecorView(), AdstirView.class));
		samegame.stopAd();
		// Each stop takes the layout that its start added over the game.
		assertEquals(children, content.getChildCount());
	}
}
