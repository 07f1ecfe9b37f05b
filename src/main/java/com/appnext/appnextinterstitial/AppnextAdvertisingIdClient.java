/*
 * Binds to the advertising-id service, waits on a one-slot queue for the binder that
 * onServiceConnected hands over, makes one raw Binder call and reads the id string from the reply.
 * Once binding has succeeded, the finally block unbinds whether the call returns or throws.
 */
package com.appnext.appnextinterstitial;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id by binding to Google Play services' advertising-id service itself.
 * Call it off the main thread: it waits for the service, 10 seconds at the most.
 */
class AppnextAdvertisingIdClient {

	static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// Capacity one: offer never blocks the thread running the callback, and a binder arriving
		// while one is already queued is dropped.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null) {
					binders.offer(service);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// Failing here throws before the try, so unbindService is reached only after bindService
		// has returned true.
		if (context.getPackageManager().resolveService(intent, 0) == null
				|| !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services is not available");
		}
		try {
			// Blocks the calling thread for at most 10 seconds; null means no connection came in
			// that time.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("Google Play services did not connect");
			}
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The token names the remote interface and FIRST_CALL_TRANSACTION selects its
				// first method; readException rethrows any exception the service wrote ahead of
				// the result.
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				reply.readException();
				return new AdInfo(reply.readString());
			} finally {
				data.recycle();
				reply.recycle();
			}
		} finally {
			context.unbindService(connection);
		}
	}

	static class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		String getId() {
			return id;
		}
	}
}
