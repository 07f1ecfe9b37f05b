/*
 * Shows a full-screen WebView ad overlay on the host Activity and runs the ad's life cycle by
 * catching the custom-scheme URLs the ad page navigates to (ready, pid, app, noapps, close,
 * orientation and more). The setters URL-encode values into fields, and altLoad joins those fields
 * into the page URL. cacheAd loads the page without showing it. showInterstitial either shows a
 * page that is already ready or loads one and shows it when the page reports ready. A second,
 * hidden WebView follows the click-through redirects of a clicked ad until it reaches a store
 * link, which is opened through an intent. One Handler runs a 15 s load timeout, a 15 s
 * delayed-open report and a 3 s delay before the click mask, and events go out to the
 * InterstitialManager listeners and the OnAdClosed callback.
 */
package com.appnext.appnextinterstitial;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AppnextInterstitial class is used for loading and showing interstitial ads.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public final class AppnextInterstitial {

	private final String tag = "Appnext Interstitial";
	private final String SDK_VERSION = "15.09.01.interstitial.unity";
	private final boolean DEBUG = false;
	private static final int OPENED = 0x19A;
	// Visible ad page. It sits inside widgetView with weight 1 and receives every custom-scheme
	// message.
	private VideoEnabledWebView web;
	// Never added to a view. It only follows the click-through URL built from an "app:" message
	// until a store link shows up.
	private WebView sideweb;
	private Context context;
	// Vertical container attached to the Activity's root view. It is sized to the screen minus the
	// status bar.
	private LinearLayout widgetView;
	private int screenHeight;
	private int screenWidth;
	private ConfigurationView configurationView;
	private String pack;
	// link, banner and impression come from the page's "app:" and "ready:" messages and are kept
	// across saveState and restoreState.
	private String link = "";
	private String banner = "";
	private String impression = "";
	private String placementID;
	private String cat = "";
	private String pbk = "";
	private RelativeLayout clickMask;
	private String titleText = "";
	private String buttonText = "";
	private String buttonColor = "";
	private String skipText = "";
	// 0 loads the video page, 1 and 2 load the rewarded page with type full_screen or rewarded.
	// The constructor rejects any other value.
	private int adType;
	private boolean mute = false;

	// Created on the constructing thread, so the timeout, the delayed-open report and the
	// click-mask runnables all run on that thread.
	private Handler loadingHandler;
	// Set by altLoad. It tells the "ready" handler whether to make the page visible right away or
	// only mark it as ready.
	private boolean shouldBecomeVisible = false;
	// True once a page has reported ready but has not been shown yet. showInterstitial clears it
	// when it shows the page.
	private boolean isReady = false;
	private OnAdClosed closeCallback;
	private IOrientation orientationInterface;
	// Read by callers through canGoBack(). The "ready" message sets it to false when its
	// "backlock" field is 1.
	private boolean canGoBack = true;
	private boolean supportLandscape;
	private boolean supportPortrait;
	private CacheInterface cacheInterface;

	// Banner id from the last cached "ready" message. altLoad sends it as "runcached", and
	// showInterstitial skips the loading mask when it is set.
	private String cachedBanner = "";

	// ctx must be an Activity, because views are added to its window's root view and it is cast to
	// Activity throughout.
	@SuppressLint("SdCardPath")
	public AppnextInterstitial(Context ctx, String placementid, int adType) {
		// 0 = interstitial video, 1 = full screen video, 2 = rewarded video
		if (adType != 0 && adType != 1 && adType != 2)
			throw new IllegalArgumentException("adType must be either INTERSTITIAL_VIDEO, FULL_SCREEN_VIDEO or REWARDED_VIDEO");
		context = ctx;
		placementID = placementid;
		this.adType = adType;

		// getAdsID is synchronized and may block, so its first call runs on a separate thread
		// instead of the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getAdsID();
			}
		}).start();
		this.loadingHandler = new Handler();

		widgetView = new LinearLayout(context);
		widgetView.setOrientation(LinearLayout.VERTICAL);
		web = new VideoEnabledWebView(context);
		widgetView.addView(web);
		// A height of 0 with weight 1 makes the page fill the vertical space left over by the
		// zero-size ConfigurationView.
		web.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		web.getLayoutParams().height = 0;
		((LinearLayout.LayoutParams) web.getLayoutParams()).weight = 1;
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(true);
		web.getSettings().setAppCacheEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setDatabaseEnabled(true);
		// Below API 19 the WebView database needs an explicit path, here the app's private
		// databases folder.
		if (Build.VERSION.SDK_INT < 19) {
			web.getSettings()
					.setDatabasePath(
							"/data/data/" + context.getPackageName()
									+ "/databases/");
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		web.getSettings().setPluginState(WebSettings.PluginState.ON);

		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// A console message containing "stopVideo" blanks the page and finishes the host
				// Activity. Any failure, such as a context that is not an Activity, is swallowed.
				if (consoleMessage.message().contains("stopVideo")) {
					try {
						web.loadUrl("about:blank");
						((Activity) context).finish();
					} catch (Exception e) {
					}
					return true;
				} else {
					return super.onConsoleMessage(consoleMessage);
				}
			}

		});
		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) {
					return false;
				}
				// Custom-scheme messages are handled in place. The scheme and "://" are cut off,
				// so the rest of the URL, such as "ready:{...}", picks the branch.
				if (url.startsWith("appnext")) {
					url = url.substring("appnext://".length());
					// The page sends a comma-separated list of package names. Only installed ones
					// are kept. For example, "pid:a.x,b.y,c.z" with a.x and c.z installed yields
					// "a.x,c.z" once the trailing comma is cut.
					if (url.startsWith("pid:")) {
						url = url.substring("pid:".length());
						String packs = "";
						String[] pk = url.split(",");
						for (String string : pk) {
							if (isPackageExists(string)) {
								packs += string + ",";
							}
						}
						if (packs.length() > 0) {
							packs = packs.substring(0, packs.length() - 1);
						}
						// Answers the page by calling its installedApps function. getEmail returns
						// an empty string, so the second argument is false.
						url = "javascript:(function() { installedApps('" + packs
								+ "'," + (getEmail().equals("") ? "false" : "true") + "); })()";
						view.loadUrl(url);
						return true;
					} else if (url.startsWith("ready")) {
						isReady = true;
						loadingHandler.removeCallbacks(loadingRunnable);
						hideClickMask();

						try {
							JSONObject obj = new JSONObject(url.substring("ready:"
									.length()));
							impression = obj.getString("pixelImp");
						} catch (Exception e) {
							impression = "";
						}
						// Only a show request makes the page visible here. isReady is then
						// cleared, so a later showInterstitial call loads a fresh page instead of
						// showing this one again.
						if (shouldBecomeVisible) {
							web.setVisibility(View.VISIBLE);
							isReady = false;

							try {
								JSONObject obj = new JSONObject(url
										.substring("ready:".length()));
								
								int b=obj.getInt("backlock");
								if(b==1){
									canGoBack=false;
								}else{
									canGoBack=true;
								}
							} catch (Exception e) {
								
							}

							// The impression pixel is sent only when "pixelImp" parsed to a
							// non-empty value. A parse failure has already set it to "".
							if (!impression.equals("")) {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
									new Impression()
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													impression);
								} else {
									new Impression().execute(impression);
								}
							}
						}
						// Cache mode only. The "bannerId" is passed to the cache interface,
						// adLoaded fires only for a non-empty id, and any JSON failure is reported
						// as "Cache failed".
						if (cacheInterface != null) {
							Bundle b = new Bundle();
							try {
								cachedBanner = (new JSONObject(url
										.substring("ready:".length())))
										.getString("bannerId");
								b.putString("banner", cachedBanner);
								if(!cachedBanner.equals("")&&InterstitialManager.getOnAdLoaded() != null){
									InterstitialManager.getOnAdLoaded().adLoaded();
								}
								cacheInterface.cached(b, placementID);
							} catch (Exception e) {
								if (InterstitialManager.getOnAdError() != null) {
									InterstitialManager.getOnAdError().adError(
											"Cache failed");
								}
							}
						}
					} else if (url.startsWith("playing")) {
						hideClickMask();
					} else if (url.startsWith("mute")) {
					} else if (url.startsWith("unmute")) {

					} else if (url.startsWith("getDeviceDetails")) {
						// Replies with the screen size in dp as float strings. For example, 1920
						// px at density 3.0 gives "640.0".
						url = "javascript:(function() { deviceDetails('"
								+ "{\"windowHeight\":\""
								+ (screenHeight / context.getResources()
										.getDisplayMetrics().density)
								+ "\",\"windowWidth\":\""
								+ (screenWidth / context.getResources()
										.getDisplayMetrics().density) + "\"}');"
								+ " })()";
						view.loadUrl(url);
					} else if (url.startsWith("noapps")) {
						hideClickMask();
						widgetView.setVisibility(View.GONE);
						loadingHandler.removeCallbacks(loadingRunnable);
						if (closeCallback != null)
							closeCallback.onAdClosed();
						if (InterstitialManager.getOnAdError() != null) {
							InterstitialManager.getOnAdError().adError(
									"No ads.");
						}
					} else if (url.startsWith("app:")) {
						// A click on an ad. The JSON gives the package, the click URL and the
						// banner. The URL ends with "&device=...&d=" so Market can append the ad
						// ID and SDK version.
						url = url.substring("app:".length());
						isReady = true;
						loadingHandler.removeCallbacks(loadingRunnable);
						try {
							JSONObject obj = new JSONObject(url);
							pack = obj.getString("androidPackage");
							url = (obj.getString("urlApp") + "&device="
									+ getDevice() + "&d=");
							link = obj.getString("urlApp");
							banner = obj.getString("bannerId");

							// Reports a delayed open if the store has not been reached within 15
							// s. openMarket cancels this runnable when a store link is opened.
							loadingHandler.postDelayed(dOpenRunnable, 15000);

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new Market().executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, url);
							} else {
								new Market().execute(url);
							}
							
							if (InterstitialManager.getOnAdClicked() != null) {
								InterstitialManager.getOnAdClicked()
										.adClicked();
							}
						} catch (JSONException e) {
							// With bad JSON no redirect is started, but the click mask is still
							// scheduled below.
							pack = "";
						}
						showClickmask(true);
					} else if (url.startsWith("videofinished")) {
						if (InterstitialManager.getOnVideoEndedCallback() != null) {
							InterstitialManager.getOnVideoEndedCallback()
									.videoEnded();
						}
					} else if (url.startsWith("close_appwall")) {
						widgetView.setVisibility(View.GONE);
						shouldBecomeVisible = false;
						if (closeCallback != null) {
							closeCallback.onAdClosed();
						}
						web.loadUrl("about:blank");

					} else if (url.startsWith("orientation:")) {
						// Expects exactly two booleans. For example, "true,false" means portrait
						// only. Any other count is ignored.
						url = url.substring("orientation:".length());

						String[] options = url.split(",");
						if (options.length == 2) {

							supportPortrait = Boolean
									.parseBoolean(options[0]);
							supportLandscape = Boolean
									.parseBoolean(options[1]);
							if (orientationInterface != null) {
								orientationInterface.lockOrientation(
										supportPortrait, supportLandscape);
							}
						}
					}

					// Every custom-scheme URL is consumed. Any other URL is loaded in the same
					// WebView.
					return true;
				} else {
					view.loadUrl(url);
					return true;
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// "about:blank" is used to close the ad, so it cancels the timeout. Other pages
				// restart the 15 s timeout, but not in cache mode. Removing the runnable first
				// keeps at most one pending.
				if (url != null && url.equals("about:blank")) {
					loadingHandler.removeCallbacks(loadingRunnable);
				} else {
					if (cacheInterface == null) {
						loadingHandler.removeCallbacks(loadingRunnable);
						loadingHandler.postDelayed(loadingRunnable, 15000);
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error closes the overlay, reports the code and description, and blanks
				// the page.
				widgetView.setVisibility(View.GONE);
				loadingHandler.removeCallbacks(loadingRunnable);
				if (closeCallback != null)
					closeCallback.onAdClosed();
				if (InterstitialManager.getOnAdError() != null) {
					InterstitialManager.getOnAdError().adError(
							"Error loading page (code: " + errorCode
									+ ", description: " + description + ")");
				}

				web.loadUrl("about:blank");

			}
		});
		((ViewGroup) ((Activity) context).getWindow().getDecorView()
				.getRootView()).addView(widgetView);
		calculateScreenSize();
		// Status bar height in px. It stays 0 when the window is fullscreen or the dimen resource
		// is missing.
		int result = 0;
		{
			int flags = ((Activity) context).getWindow().getAttributes().flags;
			if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				int resourceId = context.getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					result = context.getResources().getDimensionPixelSize(
							resourceId);
				}
			}
		}
		((FrameLayout.LayoutParams) widgetView.getLayoutParams()).gravity = Gravity.TOP;
		((ViewGroup.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0,
				result, 0, 0);
		// For example, a 1920 px screen with a 72 px status bar gives a 1848 px overlay with a 72
		// px top margin.
		widgetView.getLayoutParams().height = screenHeight - result;
		widgetView.getLayoutParams().width = screenWidth;

		((ViewGroup) ((Activity) context).getWindow().getDecorView()
				.getRootView()).removeView(widgetView);
		// Zero-size child that only exists to receive configuration changes and resize the
		// overlay.
		configurationView = new ConfigurationView(context);

		widgetView.addView(configurationView);
		configurationView.getLayoutParams().width = 0;
		configurationView.getLayoutParams().height = 0;

		sideweb = new WebView(context);
		sideweb.getSettings().setJavaScriptEnabled(true);
		sideweb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url == null) {
					return false;
				}

				if (url.startsWith("https://play.google.com/store/apps/")) {
					url = url.replace("https://play.google.com/store/apps/",
							"market://");
				}
				if (url.startsWith("market://")) {
					// Only when an "app:" message gave a package: the download service is bound
					// and started with the package, the click link and a shared result receiver.
					// The receiver is created once and reused. Failures are swallowed.
					if (pack != null && !pack.equals("")) {
						try {
							Intent i = new Intent(context,
									DownloadService.class);
							i.putExtra("added_info", 8348);
							i.putExtra("package", pack);
							i.putExtra("link", link);
							if (mDownloadReceiver == null) {
								mDownloadReceiver = new DownloadReceiver(
										new Handler());
							}
							i.putExtra("receiver", mDownloadReceiver);
							context.bindService(i, mConnection,
									Context.BIND_AUTO_CREATE);
							context.startService(i);
						} catch (Exception e) {
						}
					}
					// The store is opened whether or not the service started.
					hideClickMask();
					openMarket(url);
					return true;
				} else {
					view.loadUrl(url);
					return true;
				}
			}
		});

		// Stays hidden until the "ready" handler or showInterstitial makes it visible.
		web.setVisibility(View.INVISIBLE);
	}

	// Completes the click URL off the UI thread, because getAdsID may block. For example, "...&d="
	// becomes "...&d=<ad id>&sdk=<SDK_VERSION>". The redirect then starts on the UI thread.
	private class Market extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return params[0] + getAdsID() + "&sdk="
					+ SDK_VERSION;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			sideweb.loadUrl(result);
		}
	}

	// Load timeout. It moves to the UI thread, hides and blanks the page, then fires the close and
	// error callbacks.
	private Runnable loadingRunnable = new Runnable() {
		public void run() {
			if (context != null)
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						widgetView.setVisibility(View.GONE);
						web.loadUrl("about:blank");
						if (closeCallback != null)
							closeCallback.onAdClosed();
						if (InterstitialManager.getOnAdError() != null) {
							InterstitialManager.getOnAdError().adError(
									"Couldn't load ads (Timeout)");
						}
					}
				});
		}
	};
	// Pending click-mask runnable. It is cleared once the mask is shown, and hideClickMask cancels
	// it.
	private DelayClickmask delayClickmask;

	// Fires the impression pixel as a POST. The response and any error are ignored.
	private class Impression extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(params[0]);
			try {
				httpclient.execute(httppost);
			} catch (Exception e) {
			}
			return null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// The service may never have been bound, so the exceptions from unbinding and stopping are
		// swallowed.
		try {
			context.unbindService(mConnection);
			mBoundService.stopSelf();
			context = null;
		} catch (Exception e) {
		}

		super.finalize();
	}

	// Recomputes the overlay size, builds the ad page URL from the current settings and loads it
	// hidden. v records whether it should show on "ready".
	private void altLoad(boolean v) {
		calculateScreenSize();
		int result = 0;
		{
			int flags = ((Activity) context).getWindow().getAttributes().flags;
			if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				int resourceId = context.getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					result = context.getResources().getDimensionPixelSize(
							resourceId);
				}
			}
		}
		widgetView.getLayoutParams().width = screenWidth;
		widgetView.getLayoutParams().height = screenHeight - result;
		float l = (screenHeight - result)
				/ context.getResources().getDisplayMetrics().density;
		if (l > 410)
			l = 410;

		// The setters already URL-encoded their values, so they are joined in as they are. "title"
		// replaces the app name when it is set. "cached" and "runcached" mark cache mode and a
		// cached banner, and "rnd" makes each URL unique.
		String url = "";
		if (adType == 0) {
			url = "https://admin.appnext.com/tools/sdkhtml/video/index"
					+ 197 + ".html?id=" + placementID + "&bcolor=" + buttonColor + "&btitle=" + buttonText + "&cat=" + cat + "&pbk=" + pbk + "&skiptitle="
					+ skipText + "&mute=" + mute +
					(titleText.equals("") ? "&appn=" + getAppName() : "&title=" + titleText) +
					(cacheInterface != null ? "&cached=true" : "") +
					((cachedBanner != null && !cachedBanner.equals("")) ? "&runcached=" + cachedBanner : "") +
					"&rnd=" + (new Random().nextInt());
		} else if (adType == 1 || adType == 2) {
			url = "https://admin.appnext.com/tools/sdkhtml/rewarded/index"
					+ 197 + ".html?id=" + placementID + "&bcolor=" + buttonColor + "&btitle=" + buttonText + "&cat=" + cat +
					"&pbk=" + pbk + "&skiptitle=" + skipText + "&mute=" + mute + (adType == 2 ? "&type=rewarded" : "") +
					(adType == 1 ? "&type=full_screen" : "") +
					(titleText.equals("") ? "&appn=" + getAppName() : "&title=" + titleText) + (cacheInterface != null ? "&cached=true" : "") +
					((cachedBanner != null && !cachedBanner.equals("")) ? "&runcached=" + cachedBanner : "") +
					"&rnd=" + (new Random().nextInt());
		}
		web.loadUrl(url);
		// Set after loadUrl, but the "ready" message arrives later through the page, so the
		// handler sees the new value.
		shouldBecomeVisible = v;
		web.setVisibility(View.INVISIBLE);
	}

	public void cacheAd() {
		// Loads the page without showing it. Once the page reports ready, isReady lets
		// showInterstitial show it right away.
		altLoad(false);
	}

	/**
	 * Shows the interstitial ad. If the ad isn't ready yet, loading starts and the ad is shown once it is ready.
	 */
	public void showInterstitial() {
		// Fast path after cacheAd: the ready page is shown and its impression pixel is sent here,
		// not in the "ready" handler.
		if (isReady) {
			isReady = false;
			web.setVisibility(View.VISIBLE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new Impression().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, impression);
			} else {
				new Impression().execute(impression);
			}
		} else {
			altLoad(true);
			// The loading mask is shown only when no cached banner is being replayed.
			if (cachedBanner == null || cachedBanner.equals(""))
				showClickmask(false);
		}

	}

	protected void showInterstitial(Bundle bundle) {
		// Only restores the WebView's state. The saved strings need restoreState.
		web.restoreState(bundle);
	}

	/**
	 * Sets the placement id
	 * 
	 * @param placementID The placement id
	 */
	public void setPlacementID(String placementID) {
		this.placementID = placementID;
	}

	/**
	 * Set the category of the ads
	 * 
	 * @param category
	 *         The category of the ads
	 */
	public void setCategories(String category) {
		// null becomes "", and the value is URL-encoded. For example, "Games & Apps" becomes
		// "Games+%26+Apps". The title, button text, skip text and postback setters follow the same
		// rules.
		if (category == null) {
			category = "";
		}
		try {
			category = URLEncoder.encode(category, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, "Category encoding error, please check your parameters.");
			category = "";
		}
		this.cat = category;
	}

	/**
	 * Set the postback.
	 * 
	 * @param postback
	 *         the postback
	 */
	public void setPostback(String postback) {
		if (postback == null) {
			postback = "";
		}
		try {
			postback = URLEncoder.encode(postback, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, "Postback encoding error, please check your parameters.");
			postback = "";
		}
		this.pbk = postback;
	}

	/**
	 * Set the title of the first page of the video.<br>e.g.: setTitle("This is the title")
	 * 
	 * @param title
	 *         the title to be shown on the video's first page<br> Default is &lt;the application's name&gt;
	 */
	public void setTitle(String title) {
		if (title == null) {
			title = "";
		}
		try {
			title = URLEncoder.encode(title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, "Title encoding error, please check your parameters.");
			title = "";
		}
		this.titleText = title;
	}

	/**
	 * Sets the text on the button of the first page of the video.
	 * e.g.: setButtonText("Continue")
	 * 
	 * @param buttonText
	 *         The text of the button
	 */
	public void setButtonText(String buttonText) {
		if (buttonText == null) {
			buttonText = "";
		}
		try {
			buttonText = URLEncoder.encode(buttonText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, "Button text encoding error, please check your parameters.");
			buttonText = "";
		}
		this.buttonText = buttonText;
	}

	/**
	 * Sets the color of the button.
	 * e.g.: setButtonColor("#120E12")
	 * 
	 * @param buttonColor
	 *         The hex color that the button should be
	 */
	public void setButtonColor(String buttonColor) {
		// null or "" keeps the previous color. A missing "#" is added for validation, and the
		// color is stored without it. For example, "120E12" checks as "#120E12" and is stored as
		// "120E12". An invalid color also keeps the previous value.
		if (buttonColor == null || buttonColor.equals("")) {
			return;
		}
		if (!buttonColor.startsWith("#")) {
			buttonColor = "#" + buttonColor;
		}
		try {
			Color.parseColor(buttonColor);
			this.buttonColor = buttonColor.substring(1);

		} catch (Exception e) {
			Log.e(tag, "Invalid button color error, please check your parameters.");
		}
	}

	/**
	 * Sets the text of the skip button.
	 * e.g.: setSkipText("Skip me")
	 * 
	 * @param skipText
	 *         The text of the skip button
	 */
	public void setSkipText(String skipText) {
		if (skipText == null) {
			skipText = "";
		}
		try {
			skipText = URLEncoder.encode(skipText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(tag, "Button text encoding error, please check your parameters.");
			skipText = "";
		}
		this.skipText = skipText;
	}

	/**
	 * Sets if there will be sound in the video
	 * 
	 * @param mute
	 *         true to make the video muted, false otherwise.<br>
	 *         Default is false
	 */
	public void setMute(boolean mute) {
		this.mute = mute;
	}

	private int convertDpToPixel(float dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// px = dp × dpi / 160, truncated. For example, 155 dp at 480 dpi gives 465 px.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	private void openMarket(String link) {
		// The store was reached, so the pending delayed-open report is cancelled.
		loadingHandler.removeCallbacks(dOpenRunnable);
		// When the final store link does not mention the clicked package, the link is reported
		// through SetROpenV1.
		if (!link.contains(pack)) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new ServerNotifyDOpen().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "SetROpenV1", link);
			} else {
				new ServerNotifyDOpen().execute("SetROpenV1", link);
			}
		}
		if (context == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		// NEW_TASK lets the intent start from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Runs on rotation through ConfigurationView, so the overlay keeps matching the new screen
	// size without the status bar.
	private void configurationChanged() {
		calculateScreenSize();
		int result = 0;
		{
			int flags = ((Activity) context).getWindow().getAttributes().flags;
			if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				int resourceId = context.getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					result = context.getResources().getDimensionPixelSize(
							resourceId);
				}
			}
		}
		widgetView.getLayoutParams().width = screenWidth;
		widgetView.getLayoutParams().height = screenHeight - result;
	}

	private boolean isPackageExists(String targetPackage) {
		PackageManager pm = context.getPackageManager();
		try {
			// An installed package resolves; a missing one throws NameNotFoundException.
			pm.getPackageInfo(targetPackage,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private class ConfigurationView extends View {

		public ConfigurationView(Context context) {
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			configurationChanged();
			super.onConfigurationChanged(newConfig);
		}
	}

	// Receives results from the download service. Code 8346 reports an open to the server, with
	// the link as guid and isApk "0".
	private class DownloadReceiver extends ResultReceiver {

		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			try {
				if (resultCode == 8346) {
					new ServerNotify().execute(resultData.getString("link"), "0");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// Cancels a mask that is still waiting and removes any mask already shown. Calling it when no
	// mask exists does nothing harmful.
	private void hideClickMask() {
		if (delayClickmask != null) {
			loadingHandler.removeCallbacks(delayClickmask);
		}
		if (clickMask != null) {
			clickMask.removeAllViews();
			if (context != null) {
				((ViewGroup) ((Activity) context).getWindow().getDecorView()
						.getRootView()).removeView(clickMask);
			}
		}

		clickMask = null;
	}

	// Posted with a delay; it hops to the UI thread before building the mask.
	private class DelayClickmask implements Runnable {

		private boolean withBackground;

		public DelayClickmask(boolean withBackground) {
			this.withBackground = withBackground;
		}

		public void run() {
			if (context == null) {
				return;
			}
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					_showClickmask(withBackground);
					delayClickmask = null;
				}
			});

		}
	}

	private void showClickmask(boolean withBackground) {
		delayClickmask = new DelayClickmask(withBackground);
		// The mask appears only if nothing calls hideClickMask within 3 s.
		loadingHandler.postDelayed(delayClickmask, 3000);
	}

	private void _showClickmask(boolean withBackground) {
		if (context == null) {
			return;
		}
		if (clickMask == null) {
			clickMask = new RelativeLayout(context);
		}
		// A mask that already has children is already built, so it is not built twice.
		if (clickMask.getChildCount() > 0) {
			return;
		}
		PaintDrawable maskBackground = new PaintDrawable();
		maskBackground.getPaint().setColor(Color.parseColor("#b2d7d7d7"));
		clickMask.setBackgroundDrawable(maskBackground);
		if (clickMask.getParent() != null) {
			((ViewGroup) ((Activity) context).getWindow().getDecorView()
					.getRootView()).removeView(clickMask);
		}
		((ViewGroup) ((Activity) context).getWindow().getDecorView()
				.getRootView()).addView(clickMask);
		clickMask.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		clickMask.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		final ImageView img = new ImageView(context);
		AnimationDrawable animation = new AnimationDrawable();
		Drawable d = null;
		int time = 50;
		// Adds 26 frames (odd numbers 1 to 51) at 50 ms each, so the animation loops every 1.3 s.
		for (int i = 1; i <= 52; i += 2) {
			d = getImageDrawable("Frame " + i + ".png");
			animation.addFrame(d, time);
		}
		img.setImageDrawable(animation);
		animation.setOneShot(false);
		animation.start();

		clickMask.addView(img);
		((RelativeLayout.LayoutParams) img.getLayoutParams()).addRule(
				RelativeLayout.CENTER_IN_PARENT, -1);
		// Fixed ids let the RelativeLayout rules refer to these views.
		img.setId(8385);
		img.getLayoutParams().width = convertDpToPixel(155);
		img.getLayoutParams().height = convertDpToPixel(155);
		clickMask.setVisibility(View.GONE);
		// Swallows clicks so the content below the mask can't be touched
		clickMask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		final TextView t = new TextView(context);
		t.setText("Opening Play Store...");
		t.setTextColor(Color.WHITE);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		t.setId(8387);
		clickMask.addView(t);
		((RelativeLayout.LayoutParams) t.getLayoutParams()).addRule(
				RelativeLayout.CENTER_IN_PARENT, -1);
		t.setVisibility(View.GONE);
		clickMask.setVisibility(View.VISIBLE);
		((RelativeLayout.LayoutParams) img.getLayoutParams()).addRule(
				RelativeLayout.ABOVE, t.getId());
	}

	private Drawable getImageDrawable(String img) {
		// Frame images are stored as hex strings. Null is returned when a name is unknown.
		String s = Data.getImage(img);
		if (s == null) {
			return null;
		}
		byte[] bytes = hexStringToByteArray(s);
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return new BitmapDrawable(context.getResources(), bmp).getCurrent();
	}

	// Two hex digits make one byte. For example, "1f" gives 0x1F, which is 31. With an odd length
	// the last charAt throws, the exception is caught, and the array filled so far is returned.
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		try {
			for (int i = 0; i < len; i += 2) {
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
						.digit(s.charAt(i + 1), 16));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	private String getEmail() {
		return "";

	}

	// The helper is tried first, then the advertising ID client. If that fails too, a fixed marker
	// string is returned in place of the ID. synchronized keeps callers on different threads from
	// running the lookup at the same time.
	private synchronized String getAdsID() {
		String adsID = AppnextGpsHelper.getAdvertisingId(context);
		if (adsID.equals("")) {
			try {
				adsID = AppnextAdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			} catch (Exception ex) {

				ex.printStackTrace();
				adsID = "GooglePlayConnectionFailed";
			}
		}

		return adsID;
	}

	private String getDevice() {
		try {
			// For example, API 23 gives "android+23+<maker>+<model>" after encoding. If encoding
			// fails, the result is plain "android".
			return URLEncoder.encode(
					"android " + android.os.Build.VERSION.SDK_INT + " "
							+ Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "android";
	}

	private String getAppName() {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to "the app" when the package's info cannot be found. The result is
		// URL-encoded for the page URL.
		final String applicationName = (ai != null ? pm
				.getApplicationLabel(ai) : "the app").toString();
		String s;
		try {
			s = URLEncoder.encode(applicationName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			s = "";
		}
		return s;
	}

	/**
	 * Sets the callback that will be called when the ad is closed.
	 * 
	 * @param invokedCallback
	 *            The callback to be invoked
	 */
	public void setOnAdClosedCallback(OnAdClosed invokedCallback) {
		this.closeCallback = invokedCallback;
	}

	// params[0] is the endpoint method name and params[1] the URL to report. Banner, placement and
	// SDK version are posted with them, and any error is ignored.
	private class ServerNotifyDOpen extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://admin.appnext.com/AdminService.asmx/" + params[0]);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("guid", ""));

			nameValuePairs.add(new BasicNameValuePair("bannerId", banner));
			nameValuePairs.add(new BasicNameValuePair("placementId",
					placementID));
			nameValuePairs.add(new BasicNameValuePair("vid", SDK_VERSION));
			nameValuePairs.add(new BasicNameValuePair("url", params[1]));
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
			}
			try {
				httpclient.execute(httppost);
			} catch (Exception e) {
			}
			return null;
		}
	}

	// Runs 15 s after an ad click unless openMarket cancels it. It reports the URL the redirect
	// WebView has reached so far.
	private Runnable dOpenRunnable = new Runnable() {
		public void run() {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new ServerNotifyDOpen().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "SetDOpenV1",
						sideweb.getUrl());
			} else {
				new ServerNotifyDOpen().execute("SetDOpenV1", sideweb.getUrl());
			}

		}

	};
	// Posts an open event to SetOpenV1. A non-empty params[0] is sent as guid, and params[1], when
	// present, as isApk.
	private class ServerNotify extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://admin.appnext.com/"
							+ "AdminService.asmx/SetOpenV1");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			if (params[0] != null && !params[0].equals("")) {
				nameValuePairs.add(new BasicNameValuePair("guid", params[0]));
			} else {
				nameValuePairs.add(new BasicNameValuePair("guid", ""));
				nameValuePairs.add(new BasicNameValuePair("zone", params[2]));
				nameValuePairs.add(new BasicNameValuePair("adsID", getAdsID()));
			}
			if (params.length > 1) {
				nameValuePairs.add(new BasicNameValuePair("isApk", params[1]));
			}
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
			}

			try {
				httpclient.execute(httppost);
			} catch (Exception e) {

			}
			return null;
		}
	}

	// Tears down the page WebView and drops the context. Afterwards web is null, so the other
	// methods that use it must not be called again.
	protected void onFinish() {
		try {
			web.loadUrl("about:blank");
			web.freeMemory();
			widgetView.removeView(web);
			web.destroy();
			web = null;
			try {
				context.unbindService(mConnection);
				mBoundService.stopSelf();
			} catch (Exception e) {
			}

			context = null;
		} catch (Exception e) {
		}
	}

	private DownloadReceiver mDownloadReceiver;
	// Holds the bound download service so finalize and onFinish can stop it.
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((DownloadService.LocalBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};
	private DownloadService mBoundService;

	// Detaches the overlay. The addView method below attaches it again with the layout params it
	// already has.
	public void removeView() {
		((ViewGroup) ((Activity) context).getWindow().getDecorView()
				.getRootView()).removeView(widgetView);
	}

	// Keys must match restoreState. The WebView's own state goes into the same Bundle.
	public void saveState(Bundle outState) {
		web.saveState(outState);
		outState.putString("impression", impression);
		outState.putString("link", link);
		outState.putString("banner", banner);
		outState.putString("pack", pack);
	}

	public void restoreState(Bundle savedInstanceState) {
		web.restoreState(savedInstanceState);
		impression = savedInstanceState.getString("impression");
		link = savedInstanceState.getString("link");
		banner = savedInstanceState.getString("banner");
		pack = savedInstanceState.getString("pack");
		// The cached banner is restored from the same "banner" key as banner.
		cachedBanner=savedInstanceState.getString("banner");

	}

	// The default display size leaves out the navigation bar. The bar's size is added to the
	// height in portrait and to the width in landscape. For example, a usable height of 1794 with
	// a real height of 1920 adds 126 px.
	private void calculateScreenSize() {

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		this.screenHeight = display.getHeight();
		this.screenWidth = display.getWidth();

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			this.screenHeight += getSoftbuttonsbarHeight();

		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.screenWidth += getSoftbuttonsbarWidth();
		}
	}

	@SuppressLint("NewApi")
	private int getSoftbuttonsbarHeight() {
		// getRealMetrics needs API 17. Below that, and when the real size is not larger, 0 is
		// added.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			int usableHeight = metrics.heightPixels;
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getRealMetrics(metrics);
			int realHeight = metrics.heightPixels;
			if (realHeight > usableHeight) {
				return realHeight - usableHeight;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}

	@SuppressLint("NewApi")
	private int getSoftbuttonsbarWidth() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			int usableWidth = metrics.widthPixels;
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getRealMetrics(metrics);
			int realWidth = metrics.widthPixels;
			if (realWidth > usableWidth) {
				return realWidth - usableWidth;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}

	/**
	 * Adds the widget view to the activity's root view.
	 */
	void addView() {
		((ViewGroup) ((Activity) context).getWindow().getDecorView()
				.getRootView()).addView(widgetView);
	}

	// Turns on cache mode: onPageStarted no longer arms the timeout, and "ready" forwards the
	// banner id to this interface.
	protected void setCacheInterface(CacheInterface cacheInterface) {
		this.cacheInterface = cacheInterface;
	}

	// False while the current ad sets "backlock" to 1.
	boolean canGoBack() {
		return canGoBack;
	}

	boolean isSupportLandscape() {
		return supportLandscape;
	}

	boolean isSupportPortrait() {
		return supportPortrait;
	}

	void setOrientationInterface(IOrientation io) {
		this.orientationInterface = io;
	}

	// Calls the page's stopVideo and pauses the WebView. Failures, such as a null WebView after
	// onFinish, are swallowed.
	public void stop() {
		try {
			web.loadUrl("javascript:(function() { stopVideo(); })()");
			web.onPause();
		} catch (Exception e) {

		}
	}

	// Unlike stop, this is not guarded and needs a live WebView.
	public void start() {
		web.loadUrl("javascript:(function() { playVideo(); })()");
		web.onResume();
	}

	// Called when the page sends "orientation:" with the allowed modes.
	protected interface IOrientation {
		void lockOrientation(boolean portrait, boolean landscape);

	}

	// Receives the cached banner id under the "banner" key, together with the placement id.
	protected interface CacheInterface {
		void cached(Bundle bundle, String placementID);
	}
}
