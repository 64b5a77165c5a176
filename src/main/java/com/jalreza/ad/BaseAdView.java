/*
 * Loads the HTML that getHtml builds and turns the page's status calls into listener callbacks.
 * Attaching to a window starts the view and detaching stops it. With a positive interval, each
 * load queues the next one on the shared main-thread handler, until stop removes the pending
 * reload. The started flag keeps a second start from loading twice or starting a second reload
 * chain.
 */
package com.jalreza.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that shows the page of getHtml. The page reports its fill or no-fill through the
 * bridge object window.adstir_rtb_android, which reaches the listener on the UI thread.
 */
public abstract class BaseAdView extends WebView {
	private AdListener listener;
	private long interval = 0;
	private boolean started = false;
	/**
	 * Bridge calls arrive on a WebView thread, so status is posted through this main-looper
	 * handler before the listener runs.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable reload = new Runnable() {
		public void run() {
			load();
		}
	};

	public BaseAdView(Context context) {
		super(context);
		init();
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void setAdStatus(final int status) {
				handler.post(new Runnable() {
					public void run() {
						if (listener == null) {
							return;
						}
						// Only 1 and -1 are reported, and any other status is ignored.
						if (status == 1) {
							listener.onReceived(BaseAdView.this);
						} else if (status == -1) {
							listener.onFailed(BaseAdView.this);
						}
					}
				});
			}
		}, "adstir_rtb_android");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (listener != null) {
					listener.onError(BaseAdView.this, AdErrorCode.LOAD_ERROR);
				}
			}
		});
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/** Seconds between loads of the page while started; 0 loads it once. */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * JavaScript is switched on before the first load, or the page's scripts could not call the
	 * bridge.
	 */
	protected void start() {
		if (started) {
			return;
		}
		started = true;
		getSettings().setJavaScriptEnabled(true);
		load();
	}

	protected void stop() {
		started = false;
		handler.removeCallbacks(reload);
	}

	private void load() {
		loadDataWithBaseURL(null, getHtml(), "text/html", "UTF-8", null);
		if (interval > 0) {
			// The interval is in seconds, so 30 posts the reload 30000 ms later, and that reload
			// calls load again, which posts the next.
			handler.postDelayed(reload, interval * 1000);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}

	protected abstract String getHtml();
}
