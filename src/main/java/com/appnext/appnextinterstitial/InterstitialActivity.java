/*
 * Builds the ad from the launching Intent's placementID and adType, attaches it, seeds it with
 * saved state or with the cache's state for that placement, then shows it. Lifecycle callbacks are
 * forwarded to the ad: pause stops it, resume starts it, save writes its state, and destroy ends
 * it. Every close is routed through finish, so the host's OnAdClosed callback hears of it there.
 */
package com.appnext.appnextinterstitial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The ad Activity that InterstitialManager.showInterstitial opens: it shows one AppnextInterstitial
 * full screen and finishes when the ad closes.
 */
public class InterstitialActivity extends Activity implements AppnextInterstitial.IOrientation, OnAdClosed {

	private AppnextInterstitial interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String placementID = getIntent().getStringExtra("placementID");
		interstitial = InterstitialManager.create(this, placementID, getIntent().getIntExtra("adType", -1));
		// This replaces the host callback that create installed, so closes reach the host only
		// through finish below.
		interstitial.setOnAdClosedCallback(this);
		interstitial.setOrientationInterface(this);
		interstitial.addView();
		// Saved instance state wins after recreation; takeCached removes the cache entry, so a
		// cached ad is replayed at most once.
		Bundle state = savedInstanceState != null ? savedInstanceState : InterstitialManager.takeCached(placementID);
		if (state != null) {
			interstitial.restoreState(state);
		}
		interstitial.showInterstitial();
	}

	@Override
	public void onAdClosed() {
		finish();
	}

	/**
	 * Every way out of the ad tells the host once: its close, the back button and the page's own stop.
	 */
	@Override
	public void finish() {
		// isFinishing keeps a second finish call from reporting the close again.
		if (!isFinishing() && InterstitialManager.getOnAdClosedCallback() != null) {
			InterstitialManager.getOnAdClosedCallback().onAdClosed();
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// When the ad says it cannot go back, the back press is swallowed and the Activity stays
		// open.
		if (interstitial.canGoBack()) {
			finish();
		}
	}

	@Override
	public void lockOrientation(boolean portrait, boolean landscape) {
		// Both true or both false means no lock; for example (false, true) requests sensor
		// landscape.
		if (portrait == landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		interstitial.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		interstitial.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		interstitial.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		interstitial.onFinish();
		super.onDestroy();
	}
}
