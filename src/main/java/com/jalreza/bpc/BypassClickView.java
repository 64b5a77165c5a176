/*
 * Builds an HTML page for its base view that defines a configuration object and then loads an
 * external ad script. Both constructors end in the three-argument init, whose fields getHtml
 * writes into that page.
 */
package com.jalreza.bpc;

import android.content.Context;
import android.util.AttributeSet;

import com.jalreza.ad.BaseAdView;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

public class BypassClickView extends BaseAdView {
	private static String TAG = "BypassClickView";
	private String media;
	private String spot;
	private String origin;
	private String uid;
	
	public BypassClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BypassClickView(Context context, String media, int spot) {
		super(context);
		init(context, media, spot);
	}

	private void init(Context context, AttributeSet attrs) {
		String media = null;
		int spot = 0;
		// With null attrs nothing is read, so init receives a null media and spot 0.
		if (attrs != null) {
			media = attrs.getAttributeValue(null, "media");
			String spot_str = attrs.getAttributeValue(null, "spot");
			// A missing or empty attribute, like a non-numeric spot below, logs and returns before
			// any field is set.
			if (media == null || media.length() == 0 || spot_str == null || spot_str.length() == 0) {
				Log.e(TAG, "param err");
				return;
			}
			try {
				spot = Integer.parseInt(spot_str);
			} catch (Exception e) {
				Log.e(TAG, "param err");
				return;
			}
		}
		
		this.init(context, media, spot);
	}

	private void init(Context context, String media, int spot) {
		Log.i(TAG, "init");
		this.media = media;
		this.spot = Integer.toString(spot);
		this.origin = context.getPackageName();
		this.uid = AdstirUtil.getUIID(context);
	}
	
	/**
	 * The override declares the inherited protected method in this package, so the adapter
	 * alongside can call start and stop.
	 */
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
		// The config script precedes the external script tag, so adstir_bpc_vars already exists
		// when that script runs.
		html.append("<script type=\"text/javascript\">var adstir_bpc_vars = {");
		html.append("app_id:\"").append(media).append("\",");
		// spot goes in unquoted, as a JavaScript number; media, origin and uid are quoted strings.
		html.append("ad_spot:").append(spot).append(",");
		html.append("origin:\"").append(origin).append("\",");
		// The page signals a fill as 1 and no fill as -1 through
		// window.adstir_rtb_android.setAdStatus.
		html.append("onFillResponse :function () {window.adstir_rtb_android.setAdStatus(1);},");
		html.append("onNoFillResponse :function () {window.adstir_rtb_android.setAdStatus(-1);},");
		if (uid != null) {
			html.append("uid: \"").append(uid).append("\",");
		}
		html.append("};</script>\n");
		html.append("<script type=\"text/javascript\" src=\"https://js.ad-stir.com/js/adstir_rtb_adpapri.js\"></script>\n");
		html.append("</body></html>");
		
		return html.toString();
	}
}
