package com.jalreza;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalreza.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ad spot: it gets its spot's list of ad networks from the ad server and runs their adapters
 * in order, showing the first view that fills.
 */
public class AdstirView extends RelativeLayout {
	private static final String TAG = "AdstirView";
	private static final String REQ_URL = "https://dist.ad-stir.com/networks?";
	private static final int CONN_TIMEOUT = 7000;
	private static final int READ_TIMEOUT = 10000;

	private Activity activity;
	private String appId;
	private int spotNo;
	private Handler handler = new Handler(Looper.getMainLooper());
	// Each start or stop counts up, so that an answer still on its way for an older one is dropped.
	private AtomicInteger request = new AtomicInteger();
	private JSONArray ads;
	private int next;
	private AdapterBase adapter;
	private View view;

	public AdstirView(Activity activity, String appId, int spotNo) {
		super(activity);
		this.activity = activity;
		this.appId = appId;
		this.spotNo = spotNo;
	}

	public String getAdstirAppId() {
		return appId;
	}

	public int getSpotNo() {
		return spotNo;
	}

	/** Loads the spot's list of networks anew and runs it; may be called from any thread. */
	public void start() {
		// Taken before the thread starts, so a later start or stop makes this answer stale even if
		// it lands first.
		final int req = request.incrementAndGet();
		new Thread(new Runnable() {
			public void run() {
				final JSONArray list = loadNetworks();
				handler.post(new Runnable() {
					public void run() {
						// Only the newest request may replace the list. When the load fails, list
						// is null and runNext shows nothing.
						if (req == request.get()) {
							clear();
							ads = list;
							next = 0;
							runNext();
						}
					}
				});
			}
		}).start();
	}

	public void stop() {
		request.incrementAndGet();
		clear();
		ads = null;
	}

	/**
	 * Returns null on any failure to connect, read or parse, and the caller treats that as an
	 * empty list.
	 */
	private JSONArray loadNetworks() {
		try {
			URLConnection conn = new URL(REQ_URL + "app_id=" + appId + "&ad_spot_no=" + spotNo).openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			return new JSONObject(buf.toString("UTF-8")).getJSONArray("ads");
		} catch (Exception e) {
			Log.e(TAG, "no networks: " + e);
			return null;
		}
	}

	/** Runs the networks from the next one on until one of them gives a view. */
	private void runNext() {
		// next stays past the networks already tried, so a call from failed resumes the list where
		// it stopped rather than from the top.
		while (ads != null && next < ads.length()) {
			JSONObject ad = ads.optJSONObject(next++);
			try {
				// The class name comes from the entry, so "Icon" loads
				// com.jalreza.adapters.IconAdapter. A non-object entry or an unknown name is
				// skipped.
				adapter = (AdapterBase) Class.forName("com.jalreza.adapters." + ad.getString("adapter") + "Adapter").newInstance();
			} catch (Exception e) {
				Log.e(TAG, "no adapter: " + e);
				continue;
			}
			adapter.setAdstirView(this);
			Map<String, String> param = new HashMap<String, String>();
			JSONObject p = ad.optJSONObject("param");
			if (p != null) {
				for (Iterator<String> keys = p.keys(); keys.hasNext();) {
					String key = keys.next();
					param.put(key, p.optString(key));
				}
			}
			// The sizes are this layout's at the time of the call, and both are 0 before the first
			// layout.
			view = adapter.createView(activity, param, getWidth(), getHeight());
			if (view != null) {
				// Kept hidden until the adapter reports recived, so a network that has not filled
				// is not shown.
				view.setVisibility(View.INVISIBLE);
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// Stops at the first view. The networks after it wait for a failed from this
				// adapter.
				return;
			}
		}
	}

	/** Takes the current view out, which stops it, and lets its adapter destroy it. */
	private void clear() {
		if (view != null) {
			removeView(view);
			adapter.destroy(view);
			view = null;
		}
	}

	void recived(AdapterBase from) {
		// Reports from an adapter that has since been replaced, or that arrive after clear, are
		// dropped.
		if (from == adapter && view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	void failed(AdapterBase from) {
		if (from == adapter && view != null) {
			// Clears first, so the failed view is removed and destroyed before the next network's
			// view is added.
			clear();
			runNext();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Every attach loads the list anew. The stop on detach drops any answer still on its way.
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}
}
