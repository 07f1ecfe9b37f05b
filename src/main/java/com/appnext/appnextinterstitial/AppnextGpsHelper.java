package com.appnext.appnextinterstitial;

import android.content.Context;

/**
 * Reads the advertising id through Google Play services' client library, where the app has it.
 */
class AppnextGpsHelper {

	/**
	 * @return the advertising id, or "" when the app lacks the library or it fails
	 */
	static String getAdvertisingId(Context context) {
		// Reflection keeps the client library optional. Without it, Class.forName throws, and the
		// catch of Throwable turns that into "".
		try {
			Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
					.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			String id = (String) info.getClass().getMethod("getId").invoke(info);
			return id == null ? "" : id;
		} catch (Throwable e) {
			return "";
		}
	}
}
