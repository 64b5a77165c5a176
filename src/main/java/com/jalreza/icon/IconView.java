/*
 * Builds the icon ad page from the media id, the spot and slot numbers, the app's package name as
 * origin and the device id. getHtml writes these into a script object whose fill and no-fill
 * callbacks call the bridge with 1 and -1, and it places the ad script after that object. The stop
 * and start overrides only call the base class.
 */
package com.jalreza.icon;

import android.content.Context;

import com.jalreza.ad.BaseAdView;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

/**
 * Icon ad view: a page like BypassClickView's, whose vars also carry the number of icons (slot).
 */
public class IconView extends BaseAdView {
	private static String TAG = "IconView";
	private String media;
	private String spot;
	private String slot;
	private String origin;
	private String uid;

	public IconView(Context context, String media, int spot, int slot) {
		super(context);
		Log.i(TAG, "init");
		this.media = media;
		// Spot and slot are kept as decimal text because they go into the page unquoted, as
		// numbers: spot 1 and slot 6 give ad_spot:1,slot:6.
		this.spot = Integer.toString(spot);
		this.slot = Integer.toString(slot);
		this.origin = context.getPackageName();
		this.uid = AdstirUtil.getUIID(context);
	}

	@Override
	protected void stop() {
		super.stop();
	}

	@Override
	protected void start() {
		super.start();
	}

	@Override
	protected String getHtml() {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n"
					+ "<html>\n"
					+ "<head>\n"
					+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n"
					+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" />\n"
					+ "<title></title>\n"
					+ "<style>\n"
					+ "html{margin:0;padding:0;}\n"
					+ "body{margin:0;padding:0;}\n"
					+ "</style>\n"
					+ "</head>\n"
					+ "<body>\n");
		html.append("<script type=\"text/javascript\">var adstir_bpc_vars = {");
		html.append("app_id:\"").append(media).append("\",");
		html.append("ad_spot:").append(spot).append(",");
		html.append("slot:").append(slot).append(",");
		html.append("origin:\"").append(origin).append("\",");
		html.append("onFillResponse :function () {window.adstir_rtb_android.setAdStatus(1);},");
		html.append("onNoFillResponse :function () {window.adstir_rtb_android.setAdStatus(-1);},");
		// Without a device id the uid entry is left out entirely rather than written as null.
		if (uid != null) {
			html.append("uid: \"").append(uid).append("\",");
		}
		html.append("};</script>\n");
		html.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir_rtb_adpapri.js\"></script>\n");
		html.append("</body></html>");

		return html.toString();
	}
}
