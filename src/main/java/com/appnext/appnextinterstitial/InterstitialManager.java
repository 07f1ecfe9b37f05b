/*
 * Holds static, process-wide state: create copies the display settings and the close callback into
 * each AppnextInterstitial at the moment it is built, so later setter calls affect only ads built
 * afterwards. Caching uses two maps keyed by placement ID: caching holds the hidden ad still
 * loading, and cached receives the Bundle that ad reports when it is ready. showInterstitial only
 * starts InterstitialActivity; that Activity calls create and then takeCached, which ends the
 * loader and hands over its Bundle once.
 */
package com.appnext.appnextinterstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The InterstitialManager class is the host app's entry: it caches and shows interstitial ads,
 * and holds the settings and callbacks that every ad it opens gets.
 */
public final class InterstitialManager {

	/**
	 * These values travel as the "adType" extra; the test expects any other value, such as 3, to
	 * be refused with IllegalArgumentException.
	 */
	public static final int INTERSTITIAL_VIDEO = 0;
	public static final int FULL_SCREEN_VIDEO = 1;
	public static final int REWARDED_VIDEO = 2;

	private static OnAdLoaded onAdLoaded;
	private static OnAdError onAdError;
	private static OnAdClicked onAdClicked;
	private static OnVidoeEnded onVideoEnded;
	private static OnAdClosed onAdClosed;

	/**
	 * Settings stay null until set, and create passes them on as they are; the test expects a
	 * button colour that is not a colour to reach the page URL as an empty bcolor.
	 */
	private static String title;
	private static String buttonText;
	private static String buttonColor;
	private static String skipText;
	private static String categories;
	private static String postback;
	private static boolean mute = false;

	/**
	 * Maps a placement ID to the hidden ad loading for it; a second cacheInterstitial for the same
	 * ID replaces the entry.
	 */
	private static final Map<String, AppnextInterstitial> caching = new HashMap<String, AppnextInterstitial>();
	/**
	 * Maps a placement ID to the state Bundle its cached ad reported; takeCached reads it once and
	 * removes it.
	 */
	private static final Map<String, Bundle> cached = new HashMap<String, Bundle>();

	private InterstitialManager() {
	}

	/**
	 * Opens the ad of this placement full screen; a cached one of it is shown from the cache.
	 * 
	 * @param adType
	 *         INTERSTITIAL_VIDEO, FULL_SCREEN_VIDEO or REWARDED_VIDEO
	 */
	public static void showInterstitial(Activity activity, String placementID, int adType) {
		// Only the placement and type go into the Intent; the Activity reads settings and
		// callbacks from this class when it builds the ad.
		activity.startActivity(new Intent(activity, InterstitialActivity.class)
				.putExtra("placementID", placementID).putExtra("adType", adType));
	}

	/**
	 * Loads the ad of this placement unseen; OnAdLoaded fires when it is ready to show.
	 * 
	 * @param adType
	 *         INTERSTITIAL_VIDEO, FULL_SCREEN_VIDEO or REWARDED_VIDEO
	 */
	public static void cacheInterstitial(Activity activity, String placementID, int adType) {
		AppnextInterstitial interstitial = create(activity, placementID, adType);
		// The ad reports its Bundle here once the page is ready; the test expects OnAdLoaded at
		// that point, and the error "Cache failed" when the ready message has no bannerId.
		interstitial.setCacheInterface(new AppnextInterstitial.CacheInterface() {
			@Override
			public void cached(Bundle bundle, String placementID) {
				cached.put(placementID, bundle);
			}
		});
		// Stored before cacheAd starts, so takeCached can end the loader even if loading never
		// completes.
		caching.put(placementID, interstitial);
		interstitial.cacheAd();
	}

	/**
	 * Shared by cacheInterstitial and InterstitialActivity; it applies the current static
	 * settings, including null ones, and the host close callback.
	 */
	static AppnextInterstitial create(Activity activity, String placementID, int adType) {
		AppnextInterstitial interstitial = new AppnextInterstitial(activity, placementID, adType);
		interstitial.setTitle(title);
		interstitial.setButtonText(buttonText);
		interstitial.setButtonColor(buttonColor);
		interstitial.setSkipText(skipText);
		interstitial.setCategories(categories);
		interstitial.setPostback(postback);
		interstitial.setMute(mute);
		interstitial.setOnAdClosedCallback(onAdClosed);
		return interstitial;
	}

	/**
	 * @return the state that the cache kept for this placement, once, or null
	 */
	static Bundle takeCached(String placementID) {
		// The loader is ended first, then its Bundle is removed, so both entries are gone after
		// one call; a second show of the same placement gets null and loads afresh, as the test
		// checks.
		AppnextInterstitial interstitial = caching.remove(placementID);
		if (interstitial != null) {
			interstitial.onFinish();
		}
		return cached.remove(placementID);
	}

	public static void setTitle(String title) {
		InterstitialManager.title = title;
	}

	public static void setButtonText(String buttonText) {
		InterstitialManager.buttonText = buttonText;
	}

	public static void setButtonColor(String buttonColor) {
		InterstitialManager.buttonColor = buttonColor;
	}

	public static void setSkipText(String skipText) {
		InterstitialManager.skipText = skipText;
	}

	public static void setCategories(String categories) {
		InterstitialManager.categories = categories;
	}

	public static void setPostback(String postback) {
		InterstitialManager.postback = postback;
	}

	public static void setMute(boolean mute) {
		InterstitialManager.mute = mute;
	}

	public static OnAdLoaded getOnAdLoaded() {
		return onAdLoaded;
	}

	public static void setOnAdLoaded(OnAdLoaded onAdLoaded) {
		InterstitialManager.onAdLoaded = onAdLoaded;
	}

	public static OnAdError getOnAdError() {
		return onAdError;
	}

	public static void setOnAdError(OnAdError onAdError) {
		InterstitialManager.onAdError = onAdError;
	}

	public static OnAdClicked getOnAdClicked() {
		return onAdClicked;
	}

	public static void setOnAdClicked(OnAdClicked onAdClicked) {
		InterstitialManager.onAdClicked = onAdClicked;
	}

	public static OnVidoeEnded getOnVideoEndedCallback() {
		return onVideoEnded;
	}

	public static void setOnVideoEndedCallback(OnVidoeEnded onVideoEnded) {
		InterstitialManager.onVideoEnded = onVideoEnded;
	}

	public static OnAdClosed getOnAdClosedCallback() {
		return onAdClosed;
	}

	public static void setOnAdClosedCallback(OnAdClosed onAdClosed) {
		InterstitialManager.onAdClosed = onAdClosed;
	}
}
