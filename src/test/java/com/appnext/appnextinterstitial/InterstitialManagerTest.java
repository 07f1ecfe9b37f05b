/*
 * Drives the SDK end to end under Robolectric: showInterstitial records an Intent that show turns
 * into a created InterstitialActivity, and page plays the ad page's side by handing its own-scheme
 * URLs to the WebView's client and draining the main looper. Every host callback appends a word to
 * events, so each test checks the order and count of callbacks as one list string. Reflection
 * reads the private fields caching, web, sideweb, mBoundService and interstitial. Settings on
 * InterstitialManager are static, so settingsReachThePageUrl puts them back in a finally block.
 */
package com.appnext.appnextinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each job from the host's call: InterstitialManager opens the ad Activity, and the test plays the
 * ad page by handing its appnext:// URLs to the WebView's client.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

	/**
	 * Filled in firing order by the callbacks registered in setUp, then compared through toString,
	 * for example "[loaded, error: Cache failed]".
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity host;

	@Before
	public void setUp() {
		// A plain Activity plays the host app, and Robolectric records the Activities it starts.
		host = Robolectric.setupActivity(Activity.class);
		InterstitialManager.setOnAdLoaded(new OnAdLoaded() {
			public void adLoaded() {
				events.add("loaded");
			}
		});
		InterstitialManager.setOnAdError(new OnAdError() {
			public void adError(String error) {
				events.add("error: " + error);
			}
		});
		InterstitialManager.setOnAdClicked(new OnAdClicked() {
			public void adClicked() {
				events.add("clicked");
			}
		});
		InterstitialManager.setOnVideoEndedCallback(new OnVidoeEnded() {
			public void videoEnded() {
				events.add("ended");
			}
		});
		InterstitialManager.setOnAdClosedCallback(new OnAdClosed() {
			public void onAdClosed() {
				events.add("closed");
			}
		});
	}

	private ActivityController<InterstitialActivity> show(String placementID, int adType) {
		InterstitialManager.showInterstitial(host, placementID, adType);
		// The Intent is taken from the host's shadow and built into the ad Activity, which is run
		// through onCreate only; callers step it further.
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(InterstitialActivity.class, intent).create();
	}

	private static WebView web(Activity activity) {
		// The page view is found by its type, depth first, under the decor view.
		return find(activity.getWindow().getDecorView(), VideoEnabledWebView.class);
	}

	private static String url(Activity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	private static void page(WebView web, String message) {
		// Calls shouldOverrideUrlLoading directly, as if the page navigated to the message URL,
		// then idles the main looper so posted work and callbacks run before the assertions.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "appnext://" + message);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// Depth-first in child order, returning the first match; a view that is not a ViewGroup
		// ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so the field must be declared there
		// and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static WebView cacheWeb(String placementID) throws Exception {
		Field caching = InterstitialManager.class.getDeclaredField("caching");
		caching.setAccessible(true);
		// Reads the loader ad that cacheInterstitial stored; if the placement is not being cached
		// the owner is null and field throws NullPointerException.
		return (WebView) field(((Map<?, ?>) caching.get(null)).get(placementID), "web");
	}

	@Test
	public void eachAdTypeLoadsItsPageAndAnotherIsRefused() {
		// Interstitial video uses the video page with no type parameter, while the other two types
		// use the rewarded page with type full_screen or rewarded.
		String video = url(show("p1", InterstitialManager.INTERSTITIAL_VIDEO).get());
		assertTrue(video, video.startsWith("https://admin.appnext.com/tools/sdkhtml/video/index197.html?id=p1&"));
		assertTrue(video, video.contains("&appn=") && !video.contains("&type=") && !video.contains("runcached"));
		String full = url(show("p1", InterstitialManager.FULL_SCREEN_VIDEO).get());
		assertTrue(full, full.startsWith("https://admin.appnext.com/tools/sdkhtml/rewarded/index197.html?id=p1&"));
		assertTrue(full, full.contains("&type=full_screen&"));
		assertTrue(url(show("p1", InterstitialManager.REWARDED_VIDEO).get()).contains("&type=rewarded&"));
		try {
			// Type 3 lies outside 0 to 2 and must throw.
			show("p1", 3);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readyShowsTheAdPostsThePixelAndHonoursBacklock() throws Exception {
		final CountDownLatch posted = new CountDownLatch(1);
		// Port 0 lets the OS pick a free port, and the handler counts down only on POST, so the
		// latch proves the impression pixel was posted rather than fetched.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/imp", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) {
				posted.countDown();
			}
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			ActivityController<InterstitialActivity> ad = show("p1", 0).start().resume();
			WebView web = web(ad.get());
			// The page stays invisible until it sends ready.
			assertEquals(View.INVISIBLE, web.getVisibility());
			// The ready JSON carries pixelImp, the URL to post to, and backlock 1, which turns the
			// back button off.
			page(web, "ready:{\"pixelImp\":\"http://127.0.0.1:" + server.getAddress().getPort()
					+ "/imp\",\"backlock\":1}");
			assertEquals(View.VISIBLE, web.getVisibility());
			// Waits up to 10 seconds, since the post may finish after the looper has idled.
			assertTrue(posted.await(10, TimeUnit.SECONDS));
			ad.get().onBackPressed();
			// With backlock set, back neither finishes the Activity nor reports a close, so events
			// stays empty.
			assertFalse(ad.get().isFinishing());
			assertTrue(events.isEmpty());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void settingsReachThePageUrl() {
		InterstitialManager.setTitle("Bonus round");
		InterstitialManager.setButtonText("Go on");
		InterstitialManager.setButtonColor("1e88e5");
		InterstitialManager.setSkipText("Skip me");
		InterstitialManager.setCategories("Action & Puzzle");
		InterstitialManager.setPostback("user=7");
		InterstitialManager.setMute(true);
		try {
			String url = url(show("p1", 0).get());
			// Form encoding turns spaces into +, & into %26 and = into %3D, and the parameters
			// must appear in exactly this order.
			assertTrue(url, url.contains("&bcolor=1e88e5&btitle=Go+on&cat=Action+%26+Puzzle&pbk=user%3D7"
					+ "&skiptitle=Skip+me&mute=true&title=Bonus+round&rnd="));
			InterstitialManager.setButtonColor("not a colour");
			assertTrue(url(show("p1", 0).get()).contains("&bcolor=&"));
		} finally {
			// Restore the unset defaults so later tests build ads without these settings.
			InterstitialManager.setTitle(null);
			InterstitialManager.setButtonText(null);
			InterstitialManager.setButtonColor(null);
			InterstitialManager.setSkipText(null);
			InterstitialManager.setCategories(null);
			InterstitialManager.setPostback(null);
			InterstitialManager.setMute(false);
		}
	}

	@Test
	public void aCachedAdShowsFromTheCache() throws Exception {
		InterstitialManager.cacheInterstitial(host, "c1", 0);
		WebView cacheWeb = cacheWeb("c1");
		// The loader requests the cached variant of the page.
		assertTrue(shadowOf(cacheWeb).getLastLoadedUrl().contains("&cached=true"));
		// The bannerId 4711 sent with ready is what the cache keeps and the later show replays as
		// runcached.
		page(cacheWeb, "ready:{\"bannerId\":\"4711\"}");
		assertEquals("[loaded]", events.toString());

		InterstitialActivity ad = show("c1", 0).get();
		assertTrue(url(ad), url(ad).contains("&runcached=4711&"));
		// After three seconds of looper time, view 8385, which the click test shows to be the
		// loading animation, must not exist for an ad shown from the cache.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertNull(ad.getWindow().getDecorView().findViewById(8385));
		// takeCached cleared the entry, so a second show of c1 starts afresh.
		assertFalse(url(show("c1", 0).get()).contains("runcached"));

		InterstitialManager.cacheInterstitial(host, "c2", 0);
		// A ready message without a bannerId does not fire loaded again; it reports "Cache failed"
		// instead.
		page(cacheWeb("c2"), "ready:{}");
		assertEquals("[loaded, error: Cache failed]", events.toString());
	}

	@Test
	public void everyCloseFinishesTheAdAndTellsTheHost() {
		// Parallel arrays: closes[i] is one way to close, and errors[i] is the error event
		// expected after "closed", empty for none.
		String[] closes = { "close_appwall", "noapps", "load error", "back", "stopVideo" };
		String[] errors = { "", "error: No ads.", "error: Error loading page (code: -2, description: offline)", "", "" };
		for (int i = 0; i < closes.length; i++) {
			events.clear();
			InterstitialActivity ad = show("p1", 0).start().resume().get();
			WebView web = web(ad);
			if (closes[i].equals("load error")) {
				// A load failure with code -2 and description offline is reported with both in the
				// error message.
				shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://admin.appnext.com/");
			} else if (closes[i].equals("back")) {
				// backlock 0 lets the back button close the ad.
				page(web, "ready:{\"backlock\":0}");
				ad.onBackPressed();
			} else if (closes[i].equals("stopVideo")) {
				// A console message reading stopVideo from the page closes the ad too.
				shadowOf(web).getWebChromeClient().onConsoleMessage(
						new ConsoleMessage("stopVideo", "", 1, ConsoleMessage.MessageLevel.LOG));
			} else {
				page(web, closes[i]);
			}
			assertTrue(closes[i], ad.isFinishing());
			// "closed" always comes first, followed by the error if there is one.
			assertEquals(closes[i], errors[i].isEmpty() ? "[closed]" : "[closed, " + errors[i] + "]",
					events.toString());
		}
	}

	@Test
	public void aClickOpensTheStoreAndTracksTheInstall() throws Exception {
		ActivityController<InterstitialActivity> controller = show("p1", 0).start().resume();
		// A click message carries the package, link and banner id as JSON, and clicked fires at
		// once.
		page(web(controller.get()), "app:{\"androidPackage\":\"com.example.game\",\"urlApp\":\"https://click.test/?b=9\","
				+ "\"bannerId\":\"9\"}");
		assertEquals("[clicked]", events.toString());
		// After 3 seconds the loading animation is shown with 26 frames, one for each odd Frame
		// image from 1 to 51; frame 25, the last, must decode to a bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		ImageView loading = (ImageView) controller.get().getWindow().getDecorView().findViewById(8385);
		AnimationDrawable frames = (AnimationDrawable) loading.getDrawable();
		assertEquals(26, frames.getNumberOfFrames());
		assertNotNull(((BitmapDrawable) frames.getFrame(25)).getBitmap());

		WebView side = (WebView) field(field(controller.get(), "interstitial"), "sideweb");
		// The click link loads in a second WebView; this polls up to 100 times at 50 ms each,
		// about 5 seconds, until a URL appears.
		for (int i = 0; i < 100 && shadowOf(side).getLastLoadedUrl() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The link gains device, d and sdk parameters, and d is GooglePlayConnectionFailed in this
		// environment.
		assertTrue(shadowOf(side).getLastLoadedUrl(), shadowOf(side).getLastLoadedUrl().matches(
				"https://click\\.test/\\?b=9&device=android\\+35\\+.*&d=GooglePlayConnectionFailed&sdk=15\\.09\\.01\\.interstitial\\.unity"));

		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Robolectric's bindService is wired to hand back this service's LocalBinder, so the ad
		// can bind to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side,
				"https://play.google.com/store/apps/details?id=com.example.game");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(service, field(field(controller.get(), "interstitial"), "mBoundService"));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());
		assertNull(controller.get().getWindow().getDecorView().findViewById(8385));
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("com.example.game", download.getStringExtra("package"));
		assertEquals("https://click.test/?b=9", download.getStringExtra("link"));
		assertTrue(download.getParcelableExtra("receiver") instanceof ResultReceiver);

		final List<String> results = new ArrayList<String>();
		// The extra is swapped for a local receiver so the test can read the result.
		download.putExtra("receiver", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				results.add(resultCode + " " + resultData.getString("link"));
			}
		});
		service.onStartCommand(download, 0, 1);
		// An install of a different package leaves the tracked entry in place and sends nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		// Result code 8346 with the link is the install report.
		assertEquals("[8346 https://click.test/?b=9]", results.toString());

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side, "market://details?id=com.example.other");
		assertEquals(Uri.parse("market://details?id=com.example.other"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void thePageLearnsInstalledAppsAndWindowSize() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(host.getPackageManager()).installPackage(installed);
		InterstitialActivity ad = show("p1", 0).get();
		page(web(ad), "pid:com.example.missing,com.example.installed");
		// Of the listed packages only installed ones are sent back, through a javascript: URL with
		// false as a second argument.
		assertEquals("javascript:(function() { installedApps('com.example.installed',false); })()", url(ad));
		page(web(ad), "getDeviceDetails");
		float density = ad.getResources().getDisplayMetrics().density;
		// The window size is sent in dp, pixels divided by density, as JSON strings.
		assertEquals("javascript:(function() { deviceDetails('{\"windowHeight\":\""
				+ (ad.getWindowManager().getDefaultDisplay().getHeight() / density) + "\",\"windowWidth\":\""
				+ (ad.getWindowManager().getDefaultDisplay().getWidth() / density) + "\"}'); })()", url(ad));
	}

	@Test
	public void thePageLocksTheOrientationAndEndsTheVideo() {
		InterstitialActivity ad = show("p1", InterstitialManager.REWARDED_VIDEO).get();
		// The message reads portrait,landscape, and exactly one true locks the Activity to that
		// sensor orientation.
		page(web(ad), "orientation:false,true");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ad.getRequestedOrientation());
		page(web(ad), "orientation:true,false");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ad.getRequestedOrientation());
		page(web(ad), "videofinished");
		assertEquals("[ended]", events.toString());
	}

	@Test
	public void pauseResumeAndSavedStateReachTheAd() {
		ActivityController<InterstitialActivity> controller = show("p1", 0).start().resume();
		WebView web = web(controller.get());
		// Resume loads a playVideo call and resumes the WebView; pause loads stopVideo and pauses
		// it.
		assertEquals("javascript:(function() { playVideo(); })()", url(controller.get()));
		assertTrue(shadowOf(web).wasOnResumeCalled());
		controller.pause();
		assertEquals("javascript:(function() { stopVideo(); })()", url(controller.get()));
		assertTrue(shadowOf(web).wasOnPauseCalled());

		// The click's bannerId 55 is written into the saved state, and the recreated Activity
		// shows that banner as runcached, since saved state is preferred over the cache.
		page(web, "app:{\"androidPackage\":\"com.example.game\",\"urlApp\":\"https://click.test/\",\"bannerId\":\"55\"}");
		Bundle state = new Bundle();
		controller.saveInstanceState(state).stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		InterstitialActivity again = Robolectric.buildActivity(InterstitialActivity.class,
				controller.getIntent()).create(state).get();
		assertTrue(url(again), url(again).contains("&runcached=55&"));
	}
}
