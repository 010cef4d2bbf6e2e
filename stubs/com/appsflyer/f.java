/*
 * Stand-in for the AppsFlyer SDK's tracking library (outside code, an ad and attribution
 * service): nothing is sent; the ids, the start and each event are logged under the tag
 * "AppsFlyer".
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class f {
	private static final f instance = new f();

	public static f c() {
		return instance;
	}

	/** Sets the IMEI. */
	public void a(String imei) {
		Log.i("AppsFlyer", "imei " + imei);
	}

	/** Sets the Android ID. */
	public void b(String androidId) {
		Log.i("AppsFlyer", "android id " + androidId);
	}

	/** Starts tracking. */
	public void a(Application application, String devKey) {
		Log.i("AppsFlyer", "start tracking " + application.getPackageName() + " with dev key " + devKey);
	}

	/** Sets the customer user id. */
	public void c(String customerUserId) {
		Log.i("AppsFlyer", "customer user id " + customerUserId);
	}

	/** Tracks an event; its values are logged as the JSON that would be sent. */
	public void a(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", "event " + eventName + " " + new JSONObject(eventValues));
	}
}
