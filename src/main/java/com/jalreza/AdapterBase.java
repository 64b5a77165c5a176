package com.jalreza;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * An ad network that AdstirView runs: it makes the network's view and tells AdstirView through
 * recived or failed how that view did.
 */
public abstract class AdapterBase {
	/**
	 * Set by AdstirView before createView. recived and failed report through it, so an adapter
	 * that was never given one cannot report.
	 */
	private AdstirView adstirView;

	void setAdstirView(AdstirView adstirView) {
		this.adstirView = adstirView;
	}

	protected AdstirView getAdstirView() {
		return adstirView;
	}

	protected void recived() {
		adstirView.recived(this);
	}

	protected void failed() {
		adstirView.failed(this);
	}

	/** A view for the network's params, or null when it can't make one. */
	protected abstract View createView(Activity activity, Map<String, String> param, int width, int height);

	/**
	 * Called once the view has been taken out of the AdstirView.
	 */
	protected abstract void destroy(View view);
}
