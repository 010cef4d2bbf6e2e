/*
 * Game entry activity: the constructor builds the ScryerApplication and the AppsFlyer, Facebook
 * and Google Pay interfaces before any lifecycle callback runs, and onCreate defers to the base
 * class.
 */
package com.tordetix.invade;

import android.os.Bundle;

import com.tordetix.scryer.ScryerApplication;
import com.tordetix.scryer.StandardUnityPlayerActivity;
import com.tordetix.scryer.appsflyer.AppsFlyerInterface;
import com.tordetix.scryer.facebook.FacebookInterface;
import com.tordetix.scryer.google.GooglePayInterface;

public class GameActivity extends StandardUnityPlayerActivity {
	public GameActivity(){
		// Stored in the inherited application field; it becomes ScryerApplication.instance only if
		// no instance exists yet.
		application = new ScryerApplication(this);
		new AppsFlyerInterface("YOUR_APPSFLYER_DEV_KEY");
		new FacebookInterface();
		new GooglePayInterface();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
