/*
 * The constructor uses ScryerApplication.instance, so that must be set before any subclass is
 * built. handleCommand dispatches by reflection over this object's public methods. Every lifecycle
 * callback is an empty default, so subclasses override only what they need.
 */
package com.tordetix.scryer.partner;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.tordetix.scryer.ApplicationListener;
import com.tordetix.scryer.ScryerApplication;
import com.tordetix.scryer.ScryerCommandListener;
import com.tordetix.scryer.ScryerJNI;

import java.lang.reflect.Method;

/**
 * A partner SDK's bridge. Constructing one registers it for the application's callbacks and for
 * the commands that start with its prefix; a command calls the public method named after the
 * prefix, with the parameter split on tabs into its arguments.
 */
public abstract class PartnerInterface implements ApplicationListener, ScryerCommandListener {

	public PartnerInterface() {
		ScryerApplication.instance.addListener(this);
		ScryerJNI.addCommandListener(this);
	}

	public String handleCommand(String command, String parameter) throws Exception {
		String name = command.substring(getCommandPrefix().length());
		// getMethods lists public methods, inherited ones included. The first whose name matches
		// wins whatever its parameter count, so overloads are not told apart.
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(name)) {
				// E.g. "FACEBOOK:invite" with "url\timage" calls invite(url, image).
				Object[] args = method.getParameterTypes().length == 0 ? new Object[0] : parameter.split("\t", -1);
				// The result is cast to String; a void method gives null here.
				return (String) method.invoke(this, args);
			}
		}
		throw new NoSuchMethodException(command);
	}

	public void onActivityCreate() {
	}

	public void onActivityStart() {
	}

	public void onRestart() {
	}

	public void onActivityResume() {
	}

	public void onActivityPause() {
	}

	public void onActivityStop() {
	}

	public void onActivityDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onConfigurationChanged(Configuration configuration) {
	}

	public boolean onKeyBackDown() {
		return false;
	}
}
