package com.appnext.appnextinterstitial;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

/**
 * The WebView that plays the ad's video: the video may play without a user gesture.
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context) {
		super(context);
		// setMediaPlaybackRequiresUserGesture exists only from API 17. Older versions skip it, and
		// playback there follows the WebView default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
	}
}
