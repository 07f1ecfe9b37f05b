/*
 * Keeps a map from package name to the start Intent that asked about it; onStartCommand fills it,
 * and a package-added receiver registered in onCreate drains it. When an install broadcast names a
 * tracked package, that entry is removed and its ResultReceiver is sent the stored link, so each
 * tracked start is reported at most once. The receiver is registered from onCreate until
 * onDestroy.
 */
package com.appnext.appnextinterstitial;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the apps that an ad click sent to the store: when one gets installed, the receiver
 * that came with it gets result 8346 with the ad's link.
 * Extras: "package", "link", "receiver" (a ResultReceiver) and "added_info".
 */
public class DownloadService extends Service {

	private final IBinder binder = new LocalBinder();
	/**
	 * Keyed by package name, so a second start for the same package replaces the first Intent and
	 * only the latest receiver hears of the install.
	 */
	private final Map<String, Intent> tracked = new HashMap<String, Intent>();

	private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For a data URI "package:com.example.game" the scheme-specific part is
			// "com.example.game", the key onStartCommand stored; removing it makes later
			// broadcasts for that package do nothing.
			Intent click = tracked.remove(intent.getData().getSchemeSpecificPart());
			ResultReceiver receiver = click == null ? null : (ResultReceiver) click.getParcelableExtra("receiver");
			if (receiver != null) {
				Bundle result = new Bundle();
				result.putString("link", click.getStringExtra("link"));
				receiver.send(8346, result);
			}
		}
	};

	public class LocalBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(installReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("package") != null) {
			tracked.put(intent.getStringExtra("package"), intent);
		}
		// If the process is killed, the service is not restarted and the tracked entries are lost.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(installReceiver);
		super.onDestroy();
	}
}
