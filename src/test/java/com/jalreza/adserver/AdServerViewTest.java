/*
 * Checks an ad server view against a local server that serves ad records and images. The cases are
 * an image ad that flips in and opens its landing link on tap, a text ad drawn over a text-banner
 * background image, and a spot with no ad that reports failure. The listener appends each event's
 * name to events, so a single event leaves exactly received or failed.
 */
package com.jalreza.adserver;

import static com.jalreza.AdTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdServerViewTest {
	private AdServer server;
	private Activity activity;
	private AdServerView view;
	private StringBuilder events = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new AdServerView(activity);
		view.setListener(new AdServerListener() {
			public void onReceived() {
				events.append("received");
			}

			public void onFailed() {
				events.append("failed");
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Encodes a blank, and so black, PNG of the given size, so the size of the shown bitmap tells
	 * which image was used.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Whether any pixel of the rows, right of where an icon would stand, is not the black background. */
	private static boolean inked(Bitmap bitmap, int fromRow, int toRow) {
		for (int y = fromRow; y <= toRow; y++) {
			// Starting at column 48 skips where an icon would stand, and 0xff000000 is the opaque
			// black of the blank background.
			for (int x = 48; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != 0xff000000) {
					return true;
				}
			}
		}
		return false;
	}

	/** Places the view as an app would, waits for the listener and gives the bitmap that flipped in. */
	private Bitmap shown(String mediaId, int spot) throws Exception {
		view.setParam(mediaId, spot);
		activity.setContentView(view);
		// Loading happens off the main thread, so the looper is idled until the listener fires,
		// for at most ten seconds.
		waitFor(() -> events.length() > 0);
		ViewFlipper flipper = (ViewFlipper) view.getChildAt(0);
		return ((BitmapDrawable) ((ImageView) flipper.getCurrentView()).getDrawable()).getBitmap();
	}

	@Test
	public void imageAdFlipsInAndATapOpensItsLink() throws Exception {
		server.ad("MEDIA-3", 2, 1, "https://ad-stir.com/images/ad.png", "http://example.com/landing", "");
		server.image("https://ad-stir.com/images/ad.png", png(320, 50));
		// The bitmap keeps the served PNG's 320 by 50 size, which shows that the image itself
		// flipped in.
		Bitmap bitmap = shown("MEDIA-3", 2);
		assertEquals("received", events.toString());
		assertEquals(320, bitmap.getWidth());
		assertEquals(50, bitmap.getHeight());

		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap, which must start a VIEW intent for the
		// landing URL.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/landing"), intent.getData());
	}

	/**
	 * Native graphics are needed here so that text drawn onto the bitmap really changes its
	 * pixels.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textAdIsDrawnOnTheTextBannerBackground() throws Exception {
		server.ad("MEDIA-3", 2, 2, "", "http://example.com/landing", "line one\nline two");
		// The text ad's background comes from this image, and its 300 px width carries over to the
		// result.
		server.image("https://ad-stir.com/images/sdkimg/txt_bg_2.gif", png(300, 40));
		Bitmap bitmap = shown("MEDIA-3", 2);
		assertEquals("received", events.toString());
		assertEquals(300, bitmap.getWidth());
		// Line one stands above where a single line would, line two below it.
		assertTrue(inked(bitmap, 0, 14));
		assertTrue(inked(bitmap, 28, 32));
	}

	@Test
	public void spotWithoutAdFails() throws Exception {
		// Spot 9 has no ad on the server, so the listener gets only failed.
		shown("MEDIA-3", 9);
		assertEquals("failed", events.toString());
	}
}
