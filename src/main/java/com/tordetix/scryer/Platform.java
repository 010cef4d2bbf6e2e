/*
 * Static device and runtime helpers shared by the whole bridge layer. init must run first, from
 * ScryerApplication.preCreate, because almost every getter reads mainActivity. The device ID and
 * MAC address are computed once and cached in static fields. A battery broadcast receiver keeps
 * batteryLevel current, and ScryerApplication.postCreate later sets handler and eventThread, which
 * invoke needs to decide whether to run work inline or post it.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Platform {

	/**
	 * Created by ScryerApplication.postCreate on the thread that runs onCreate; null until then.
	 */
	public static Handler handler;
	
	/**
	 * Set true in ScryerApplication.postResume and false in prePause.
	 */
	public static boolean isActive;

	public static Activity mainActivity;
	public static Thread eventThread;

	public static int sdkVersion;

	protected static String deviceID;
	protected static String macAddr;
	
	public static boolean showingPartnerLogo = false;

	/**
	 * Stays 100 until the first battery broadcast arrives after init.
	 */
	public static int batteryLevel = 100;

	/**
	 * Gives the mobile network's extra info, or "" when there is no mobile network info or no
	 * extra info.
	 */
	public static String getAPN() {
		// 得到接入点名称
		ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info == null) {
			return "";
		} else {
			String tmpAPN = info.getExtraInfo();
			if (tmpAPN == null) {
				tmpAPN = "";
			}
			return tmpAPN;
		}
	}

	public static String getClientVersion() {
		// Returned as is when the package lookup throws.
		String ver = "1.0.0";
		try {
			PackageManager pm = mainActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mainActivity.getPackageName(), 0);
			ver = pi.versionName;
		} catch (Exception e) {
		}
		return ver;
	}

	/**
	 * Tries the telephony ID, then ANDROID_ID, then Build.SERIAL read by reflection. The first
	 * value that passes its filter is cached, and "" is cached if none does, so the lookup runs
	 * only once.
	 */
	public static String getDeviceID() {
		if (deviceID == null) {
			try {
				TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
				deviceID = tm.getDeviceId();
			} catch (Throwable e) {

			}
			// Rejects short or zero-padded IDs, for example "12345", whose length 5 is under 10,
			// or any ID containing "000000".
			if (deviceID != null && (deviceID.length() < 10 || deviceID.contains("000000"))) {
				deviceID = null;
			}
			if (deviceID == null) {
				deviceID = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
				// An empty ANDROID_ID or this one fixed value is treated as missing.
				if (deviceID != null && (deviceID.length() == 0 || deviceID.equals("9774d56d682e549c"))) {
					deviceID = null;
				}
			}
			if (deviceID == null) {
				try {
					deviceID = (String) Build.class.getDeclaredField("SERIAL").get(null);
				} catch (Throwable e) {

				}
			}
			if (deviceID == null) {
				deviceID = "";
			}
		}
		return deviceID;
	}

	/**
	 * Keeps the highest GLES version by String.compareTo, so "3.0" replaces the starting "1.0".
	 * The result reads like "OpenGL3.0".
	 */
	public static String getGLVersion() {
		String glVersion = "1.0";
		FeatureInfo[] list = mainActivity.getPackageManager().getSystemAvailableFeatures();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (glVersion.compareTo(list[i].getGlEsVersion()) < 0) {
					glVersion = list[i].getGlEsVersion();
				}
			}
		}
		return "OpenGL" + glVersion;
	}

	/**
	 * When the Wi-Fi info or its address is null, nothing is cached and the next call tries again.
	 * A thrown error caches "".
	 */
	public static String getMacAddress() {
		if (macAddr == null) {
			try {
				
				WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						macAddr = wifiInfo.getMacAddress();
						if (macAddr != null) {
							// Normalises the address, so "aa:bb:cc:dd:ee:ff" becomes
							// "AABBCCDDEEFF".
							macAddr = macAddr.toUpperCase();
							macAddr = macAddr.replaceAll(":", "");
						}
					}
				}

			} catch (Throwable e) {
				macAddr = "";
			}
		}
		return macAddr;
	}

	public static String getPhoneModel() {
		// Produces model, OS release and GL version, for example "Pixel-9 OpenGL3.0".
		return (Build.MODEL + "-" + Build.VERSION.RELEASE + " " + getGLVersion());
	}

	public static String getPhoneNumber() {
		String phoneNumberStr = "";
		TelephonyManager mPhoneMgr = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (mPhoneMgr != null) {
			phoneNumberStr = mPhoneMgr.getLine1Number();
			if (phoneNumberStr == null)
				phoneNumberStr = "";
		}
		return phoneNumberStr;
	}

	/**
	 * level is the number of buckets, so the result lies between 0 and level-1. It is -1 when
	 * there is no Wi-Fi manager or connection info.
	 */
	public static int getWifiSignalStrength(int level) {

		int signal = -1;
		WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return signal;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null)
			return signal;
		signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(),level);
		return signal;
	}

	public static void init(Activity activity) {

		Log.i("scryer", "Platform.init()");

		mainActivity = activity;

		// Any uncaught exception on any thread ends the process with exit status 0.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				System.exit(0);
			}
		});

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// The receiver is stored on ScryerApplication.instance so that postDestroy can unregister
		// it, so instance must already exist.
		mainActivity.registerReceiver(ScryerApplication.instance.broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);

					// Integer percentage, for example level 45 with scale 50 gives 90.
					batteryLevel = level * 100 / scale;
				}
			}
		}, intentFilter);

	}

	/**
	 * Runs inline when already on the event thread, otherwise queues the work on handler. Before
	 * postCreate sets both fields, every call goes to the null handler.
	 */
	public static void invoke(Runnable runnable) {
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public static void restart() {
		mainActivity.finish();
	}

}
