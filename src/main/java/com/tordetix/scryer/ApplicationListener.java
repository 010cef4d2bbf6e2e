/*
 * Declares the callbacks a listener gets for the main activity's lifecycle, results, new intents,
 * saved state, configuration changes and the Back key. PartnerInterface gives each an empty
 * default.
 */
package com.tordetix.scryer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * What ScryerApplication relays to its listeners from the main activity.
 */
public interface ApplicationListener {

	public void onActivityCreate();

	public void onActivityStart();

	public void onRestart();

	public void onActivityResume();

	public void onActivityPause();

	public void onActivityStop();

	public void onActivityDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent intent);

	public void onNewIntent(Intent intent);

	public void onSaveInstanceState(Bundle outState);

	public void onConfigurationChanged(Configuration configuration);

	/**
	 * Returns true to take the Back key, which then shows no exit dialog.
	 */
	public boolean onKeyBackDown();
}
