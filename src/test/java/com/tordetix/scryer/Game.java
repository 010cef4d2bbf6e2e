/*
 * Provides shared test helpers. start resets the static state that ScryerApplication, ScryerJNI,
 * Platform and IabHelperV3 keep between tests, then runs GameActivity through full setup.
 * bindBilling makes binds to the billing intent resolve to a PlayBillingService. logs reads
 * messages back from ShadowLog by tag.
 */
package com.tordetix.scryer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayBillingService;
import com.tordetix.invade.GameActivity;
import com.tordetix.scryer.google.IabHelperV3;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts GameActivity as Android does, once the static state of the last one is cleared. */
public class Game {
	public static ActivityController<GameActivity> start() {
		// Without this reset, listeners and command handlers from earlier tests would still
		// receive calls, and cached device values would hide newly planted ones.
		ScryerApplication.instance = null;
		ScryerApplication.listeners.clear();
		ScryerJNI.commandListeners.clear();
		ScryerJNI.registry_map.clear();
		Platform.deviceID = null;
		Platform.macAddr = null;
		IabHelperV3.dispose();
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** Binds a Play Store stand-in as Google Play's billing service. */
	public static PlayBillingService bindBilling() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService store = new PlayBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		// Both steps are needed: the package manager must resolve the intent, and the application
		// shadow must hand back this service when it is bound.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	/** The messages logged under the tag. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
