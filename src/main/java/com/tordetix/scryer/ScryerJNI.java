/*
 * Static command and event bridge between the Java platform layer and Unity. handleCommand answers
 * a fixed set of "system:" queries from Platform and device state, then hands any other command to
 * the first registered listener whose prefix matches. sendEvent pushes numeric event IDs to a
 * Unity object by name. A simple string map stores properties that are set and read by name.
 */
package com.tordetix.scryer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ScryerJNI {
	protected static Map<String, String> registry_map = new HashMap<String, String>();
	protected static Vector<ScryerCommandListener> commandListeners=new Vector<ScryerCommandListener>();
	
	/**
	 * Same remove-then-add rule as ScryerApplication.addListener; prefixes are matched in list
	 * order.
	 */
	public static void addCommandListener(ScryerCommandListener commandListener) {
		commandListeners.remove(commandListener);
		commandListeners.add(commandListener);
	}

	public static void exitGame() {
		// Routed through Platform.invoke so that finish runs on the event thread.
		Platform.invoke(new Runnable() {
			public void run() {
				try {
					Platform.mainActivity.finish();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static String getSystemProperty(String property, String defaultValue) {
		// containsKey is used, so a key stored with a null value returns null, not defaultValue.
		return registry_map.containsKey(property) ? registry_map.get(property) : defaultValue;
	}

	/**
	 * totalMem is read only on API 16 and above; older devices, or a failed lookup, get the fixed
	 * value below, in bytes.
	 */
	@SuppressLint("NewApi")
	public static long getTotalMemory() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			try {
				ActivityManager am = (ActivityManager) Platform.mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

				am.getMemoryInfo(mi);

				return mi.totalMem;
			} catch (Exception e) {

			}
		}

		return 536870912L;
	}

	/**
	 * Any exception, such as a non-numeric Wi-Fi parameter or a null command reaching startsWith,
	 * is caught and yields "". An unmatched command also yields "".
	 */
	public static String handleCommand(String command, String parameter) {
		try {
			if ("system:wifi_signal_level".equals(command)) {
				return String.valueOf(Platform.getWifiSignalStrength(Integer.parseInt(parameter)));
			} else if ("system:battery_level".equals(command)) {
				return String.valueOf(Platform.batteryLevel);
			} else if ("system:total_memory".equals(command)) {
				return String.valueOf(getTotalMemory());
			} else if ("system:locale".equals(command)) {
				Locale local = Locale.getDefault();
				// Joins language and country, for example "en_US".
				return local.getLanguage() + "_" + local.getCountry();
			}
			for (int cur = 0; cur < commandListeners.size(); cur++) {
				// The first listener whose prefix matches wins, even if a later one would also
				// match.
				if (command.startsWith(commandListeners.get(cur).getCommandPrefix())) {
					return commandListeners.get(cur).handleCommand(command, parameter);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void removeCommandListener(ScryerCommandListener commandListener) {
		commandListeners.remove(commandListener);
	}
	
	/**
	 * arg is ignored; only the ID is sent, as text, to the partnerEvent method of the
	 * ScryerEventReceiver object.
	 */
	public static void sendEvent(int eventId, Object arg) {
		Log.i("partnerEvent", eventId+"");
		UnityPlayer.UnitySendMessage("ScryerEventReceiver", "partnerEvent", eventId+"");
		Log.i("send partnerEvent ok", eventId+"");
	}

	public static void setSystemProperty(String property, String value) {
		if (registry_map != null) {
			Log.i("setSystemProperty", property+value);
			// Overwrites any existing value for the same key.
			registry_map.put(property, value);
		}
	}
}
