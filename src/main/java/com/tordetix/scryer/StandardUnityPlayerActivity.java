/*
 * Every activity callback goes to the application field, which must be non-null by the time
 * onCreate runs because onCreate uses it first. Where the application may act on either side of
 * the superclass, the call is wrapped in pre and post hooks. Otherwise only a post hook runs after
 * the superclass. Key events go to the application first and fall through to the superclass only
 * when it declines.
 */
package com.tordetix.scryer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity activity that relays each of its callbacks to the application, which a subclass sets.
 */
public class StandardUnityPlayerActivity extends UnityPlayerActivity {

	protected ScryerApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// preCreate runs before the superclass sets the activity up, postCreate once it has.
		application.preCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		application.postCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		application.postStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		application.postRestart();
	}

	@Override
	protected void onResume() {
		// Resume, pause and destroy give the application a hook on both sides of the superclass
		// call.
		application.preResume();
		super.onResume();
		application.postResume();
	}

	@Override
	protected void onPause() {
		application.prePause();
		super.onPause();
		application.postPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		application.postStop();
	}

	@Override
	protected void onDestroy() {
		application.preDestroy();
		super.onDestroy();
		application.postDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		application.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		application.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		application.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		application.postConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		application.postLowMemory();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		application.postWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		application.preCreateOptionsMenu(menu);
		// The application may change the menu before the superclass handles it; the returned value
		// is always the superclass's.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the application leaves, such as a volume key, goes on to the system.
		return application.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// As with onKeyDown, a true from the application short-circuits, so the superclass never
		// sees that key.
		return application.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}
}
