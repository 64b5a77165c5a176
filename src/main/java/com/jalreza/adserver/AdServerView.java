/*
 * Shows a banner ad inside a two-page ViewFlipper. Attaching to a window starts a worker thread
 * that makes one request to the ad server, parses the reply by plain string splitting, and builds
 * a bitmap: either a downloaded image, or a text ad drawn onto a downloaded background. The worker
 * then posts to the UI thread to place the bitmap on the hidden page and flip, and reports
 * received or failed to the listener. Detaching clears isRunning, so the worker stops at its next
 * check. A tap opens the link of the last ad shown.
 */
package com.jalreza.adserver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdServerView extends RelativeLayout {

  private static final String LOG_TAG = "adserver";
  private static final boolean TESTMODE = false;

  private static final String REQ_URL = "https://dist.ad-stir.com/ad?";
  private static final int CONN_TIMEOUT = 7000;
  private static final int READ_TIMEOUT = 10000;
  private static final String TEXT_BANNER_URL = "https://ad-stir.com/images/sdkimg/txt_bg_2.gif";
  /**
   * Filled in _init with the URL-encoded device model and SDK level, e.g. model "ABC 1" on SDK 33
   * gives "Android_app_ABC+1_33".
   */
  private static final String JSON_UA = "Android_app_%s_%d";
  /**
   * Static and synchronized, so every instance shares one cache; ImageCacheHash evicts the least
   * recently used entry beyond 20.
   */
  private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new ImageCacheHash());

  private Context context;
  private Thread thread;
  private Handler mHandler;
  /**
   * Background for text ads, downloaded once per instance and copied for each text ad, never drawn
   * on directly.
   */
  private Bitmap bmp;
  private ViewFlipper adFlipper;
  private Paint text;

  private int alpha = 255;
  private String uid = null;
  private String mediaId = "test";
  private int spotNo = 0;
  /**
   * Written by the worker thread and read by onTouchEvent on the UI thread.
   */
  private String link_url = "";
  private String ipAddress = "";
  /**
   * Bitmap currently set on each flipper page, indexed like the flipper's children, so the old one
   * can be recycled when that page is replaced.
   */
  private Bitmap[] recycle = new Bitmap[2];

  /**
   * The worker reads these only when it builds its request URL, so set them before the view is
   * attached.
   */
  public void setParam(String mediaId, int spotNo) {
    this.mediaId = mediaId;
    this.spotNo = spotNo;
  }

  private String json_ua = "Android_app";

  private AdServerListener adListener = null;

  /**
   * Volatile because the UI thread sets it on attach and detach while the worker reads it between
   * steps.
   */
  private volatile boolean isRunning = false;

  public AdServerView(Context context) {
    super(context);
    _init(context);
  }

  public AdServerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    _init(context);
  }

  public AdServerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    _init(context);
  }

  /**
   * If URL-encoding or the IP lookup throws, json_ua and ipAddress keep their defaults
   * "Android_app" and "".
   */
  private void _init(Context context) {
    this.context = context;

    // uid 取得
    uid = AdstirUtil.getUIID(context);

    try {
      json_ua =
          String.format(JSON_UA, URLEncoder.encode(Build.MODEL, "UTF-8"), Build.VERSION.SDK_INT);
      ipAddress = AdstirUtil.getIPv4();
    } catch (Exception e) {
    }

    // 画面解像度取得
    int height;
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();

    // Scales a 50-pixel height on a 320-wide reference to the shorter screen side: 720x1280 gives
    // 50*720/320 = 112 in integer math.
    height = 50 * Math.min(disp.getWidth(), disp.getHeight()) / 320;

    mHandler = new Handler();

    adFlipper = new ViewFlipper(context);
    this.addView(adFlipper, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    adFlipper.setInAnimation(context, android.R.anim.fade_in);
    adFlipper.setOutAnimation(context, android.R.anim.fade_out);

    // Two image slots that the flipper alternates between
    Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
    ImageView iv = new ImageView(context);
    iv.setImageBitmap(b);
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iv.setAlpha(alpha);
    iv.setMinimumHeight(height);
    adFlipper.addView(iv, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    recycle[0] = b;
    b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
    ImageView iv1 = new ImageView(context);
    iv1.setImageBitmap(b);
    iv1.setScaleType(ImageView.ScaleType.FIT_CENTER);
    iv1.setAlpha(alpha);
    iv1.setMinimumHeight(height);
    adFlipper.addView(iv1, 1, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    recycle[1] = b;

    text = new Paint();
    text.setColor(Color.WHITE);
    text.setAntiAlias(true);
    text.setTextSize(15f);
  }

  /**
   * Each attach starts a new thread that runs rotateAdsTask once, so there is one ad request per
   * attach.
   */
  private void startTimers() {
    isRunning = true;
    thread = new Thread(rotateAdsTask);
    thread.start();
  }

  private void debug(String str) {
  }

  private void debug(Throwable ex) {
  }

  /**
   * The thread is not interrupted; clearing isRunning makes it discard its result and skip the
   * listener at its next check.
   */
  private void stopTimers() {
    if (thread != null) {
      isRunning = false;
      thread = null;
    }
  }

  /**
   * A failed download leaves bmp null, so the next text ad tries the download again.
   */
  private void getBackGround() {
    if (bmp == null) {
      bmp = loadImageFromUrl(TEXT_BANNER_URL);
    }
  }

  private static class ImageCacheHash extends LinkedHashMap<String, Bitmap> {
    private static final int MAX_ENTRIES = 20;
    private static final long serialVersionUID = -5692689780981368986L;

    ImageCacheHash() {
      // The third argument selects access order, so get and put mark an entry as recently used.
      super(MAX_ENTRIES, .75F, true);
    }

    @Override
    protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
      return size() > MAX_ENTRIES;
    }
  }

  /**
   * Returns the cached bitmap when present, otherwise downloads and decodes it. A null decode is
   * not cached, and any exception returns null.
   */
  private Bitmap loadImageFromUrl(String url) {
    debug("loadImageFromUrl: " + url);
    Bitmap b = null;
    try {
      if (imageCache.containsKey(url)) {
        debug("use cache:" + url);
        b = imageCache.get(url);
      } else {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        InputStream in = conn.getInputStream();
        b = BitmapFactory.decodeStream(in);
        in.close();
        if (b != null) {
          imageCache.put(url, b);
          debug("set cache(" + imageCache.size() + "):" + url);
        }
      }
    } catch (Exception e) {
      debug(e);
    }
    return b;
  }

  /**
   * Reads the whole body, ending each line with a newline. On any exception it returns null; the
   * later split then throws and is caught, leaving adType 0.
   */
  private String loadStringFromUrl(String url) {
    try {
      URLConnection conn = new URL(url).openConnection();
      conn.setConnectTimeout(CONN_TIMEOUT);
      conn.setReadTimeout(READ_TIMEOUT);
      String str;
      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
      StringBuffer buf = new StringBuffer();
      while ((str = reader.readLine()) != null) {
        buf.append(str).append("\n");
      }
      reader.close();
      return buf.toString();
    } catch (Exception e) {
      debug(e);
    }
    return null;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startTimers();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopTimers();
  }

  private Runnable rotateAdsTask = new Runnable() {
    public void run() {
      // Returns without any listener callback when the view was detached before the thread ran.
      if (!isRunning) {
        return;
      }
      Bitmap b = null;
      boolean result = false;
      if (AdstirUtil.networkStateCheck(context)) {
        int adType = 0;
        String image_url = "";
        String link_url_ = "";
        String fulltext = "";
        try {
          try {
            StringBuilder urlSb = new StringBuilder(REQ_URL);
            urlSb.append("enc=utf8");
            if (mediaId != null) {
              urlSb.append("&app_id=").append(mediaId);
            }
            if (ipAddress != null) {
              urlSb.append("&ip=").append(ipAddress);
            }
            if (json_ua != null) {
              urlSb.append("&ua=").append(json_ua);
            }
            if (uid != null) {
              urlSb.append("&uid=").append(uid);
            }
            if (spotNo != 0) {
              urlSb.append("&ad_spot_no=").append(spotNo);
            }
            String url = urlSb.toString();
            Log.i("AdServer", "requestURL = " + url);
            String resp = loadStringFromUrl(url);
            // Detach during the network request ends the task silently; no listener call is made.
            if (!isRunning) {
              return;
            }
            debug(url);
            debug(resp);
            // Splits on `, "` into at most 10 pieces and strips braces and quotes. The value
            // starts two characters after the first colon, skipping the colon and the space after
            // it: `"type": 1` becomes `type: 1`, colon at 4, value from index 6, "1". A value
            // holding `, "` would be cut at that point.
            String[] pairs = resp.split(", \"", 10);
            for (String s : pairs) {
              String pair = s.replaceAll("[{}\"]", "").trim();
              int p = pair.indexOf(':') + 1;
              p++;
              String value;
              if (p < pair.length()) {
                value = pair.substring(p);
              } else {
                value = "";
              }
              debug(value);
              if (pair.startsWith("type")) {
                adType = Integer.parseInt(value);
              } else if (pair.startsWith("image_url")) {
                image_url = value;
              } else if (pair.startsWith("link_url")) {
                link_url_ = value;
              } else if (pair.startsWith("text")) {
                fulltext = jsonUnescape(value);
              }
            }
            debug(String.format("type=[%d], image_url=[%s], link_url=[%s], fulltext=[%s]", adType,
                image_url, link_url, fulltext));
          } catch (Exception e) {
            debug("JSON parse error!!");
            debug(e);
          }
          // Type 1 is an image ad and type 2 a text ad. Any other value, including 0 left by a
          // parse failure, leaves b null and reports failure.
          switch (adType) {
            case 1:
              b = loadImageFromUrl(image_url);
              if (b != null) {
                // The copy is what gets shown and later recycled, so the cached bitmap is never
                // recycled.
                b = b.copy(Bitmap.Config.ARGB_8888, true);
              }
              break;
            case 2:
              // テキスト広告
              getBackGround();
              if (bmp != null) {
                // Canvas needs a mutable bitmap, and bmp must stay clean for later text ads, so
                // text is drawn on a copy.
                b = bmp.copy(Bitmap.Config.ARGB_8888, true);
                if (b != null) {
                  Bitmap icon = null;
                  if (image_url != null && image_url.compareTo("") != 0) {
                    icon = loadImageFromUrl(image_url);
                  }
                  // Optional icon on the left, then up to two lines of text
                  Canvas c = new Canvas(b);
                  if (icon != null) {
                    c.drawBitmap(icon, 4f, 4f, null);
                  }
                  // Only the first two lines are drawn, at x = 48, to the right of the icon at
                  // (4,4). A single line is lowered by 12 pixels; a second line's baseline sits 17
                  // pixels below the first.
                  String[] lines = fulltext.split("\n");
                  float f = -text.getFontMetrics().ascent;
                  c.drawText(lines[0], 48f, (lines.length > 1 ? 0 : 12) + f, text);
                  if (lines.length > 1) {
                    c.drawText(lines[1], 48f, 17f - text.getFontMetrics().ascent, text);
                  }
                }
              }
              break;
            default:
              // 404 or Json Error
              break;
          }
          if (!isRunning) {
            return;
          }
          if (b != null) {

            // Set before the swap is posted, so a tap opens the newest link.
            link_url = link_url_;

            final Bitmap bb = b;
            mHandler.post(new Runnable() {
              public void run() {
                // Children are 0 and 1, so 1 minus the shown index is the hidden page; it gets the
                // new bitmap, and the bitmap it held before can be recycled.
                int pos = 1 - adFlipper.getDisplayedChild();
                ImageView iv = (ImageView) adFlipper.getChildAt(pos);
                iv.setImageBitmap(bb);
                recycle[pos].recycle();
                recycle[pos] = bb;
                adFlipper.showNext();
                adFlipper.setVisibility(View.VISIBLE);
              }
            });
            result = true;
          }
          Log.i("AdServerView", "AdServerResult = " + result);
        } catch (OutOfMemoryError oome) {
          b = null;
        }


      } else {
        debug("inactive network!!");
      }
      // Callbacks are posted to the UI thread and recheck adListener there, because setListener
      // may replace or clear it in the meantime.
      if (isRunning && adListener != null) {
        Log.i("AdServerView", "adListener = " + adListener);
        if (result) {
          mHandler.post(new Runnable() {
            public void run() {
              if (adListener != null) {
                adListener.onReceived();
              }
            }
          });
        } else {
          Log.i("AdServerView", "adListener Faile");
          mHandler.post(new Runnable() {
            public void run() {
              if (adListener != null) {
                Log.i("AdServerView", "adListner = Failed");
                adListener.onFailed();
              }
            }
          });
        }
      }
    }
  };

  private int idx = 0;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;
    // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      result = true;
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      try {
        debug("click:" + link_url);
        // With an empty link_url or no activity to handle it, the exception is caught, result
        // stays false and the event goes to super.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
        getContext().startActivity(i);
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (!result) {
      result = super.onTouchEvent(event);
    }

    return result;
  }

  /**
   * Turns \n into a newline, \" into a quote and \\ into a backslash, and drops \b, \f, \r and \t.
   * For example `Sale\nToday` becomes two lines, which the text ad draws as two rows.
   */
  private String jsonUnescape(String str) {
    return str.replaceAll("\\\\b", "").replaceAll("\\\\f", "").replaceAll("\\\\n", "\n")
        .replaceAll("\\\\r", "").replaceAll("\\\\t", "").replaceAll("\\\\\"", "\"")
        .replaceAll("\\\\\\\\", "\\\\");
  }

  public void setListener(AdServerListener listener) {
    adListener = listener;
  }

}
