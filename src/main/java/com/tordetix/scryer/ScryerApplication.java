/*
 * Relays activity lifecycle, key and result callbacks to a static list of ApplicationListeners.
 * The first instance constructed becomes instance. Most methods return early on any other
 * instance, and a second instance's postCreate hands control back to the main activity. Each
 * listener call is wrapped, so one listener's exception is printed and the rest still run.
 * preCreate calls Platform.init and postCreate sets Platform's handler and event thread, so that
 * order must hold.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;

import com.tordetix.scryer.partner.SDKManager;

import java.util.Vector;

public class ScryerApplication {

	public static ScryerApplication instance;

	/**
	 * Static, so listeners are shared by every instance, including ones that are not instance.
	 */
	protected static Vector<ApplicationListener> listeners = new Vector<ApplicationListener>();

	public Activity context;
	public Bundle savedInstanceState;

	protected BroadcastReceiver broadcastReceiver;

	/**
	 * Also constructs an SDKManager on every call, even when this object does not become instance.
	 */
	public ScryerApplication(Activity context) {
		if (instance == null) {
			instance = this;
		}
		this.context = context;
		new SDKManager();
	}

	protected void activeStateChanged(boolean state) {

	}

	public void addListener(ApplicationListener listener) {
		// Removing first prevents duplicates and moves a listener that is added again to the end
		// of the dispatch order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	protected String getLogoAnimateName() {
		return "piplogo_512.ctn";
	}

	protected int getLogoMinFrame() {
		return 200;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (instance != this) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityResult(requestCode, resultCode, intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first listener that returns true consumes the key. Otherwise a cancelable exit
	 * confirmation is shown, and true is returned either way.
	 */
	protected boolean onKeyBackDown() {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				if (listeners.get(i).onKeyBackDown()) {
					return true;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("退出");
		builder.setMessage("确定退出游戏？");
		builder.setCancelable(true);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Both buttons share this listener; only the positive button finishes the
				// activity, and the negative button just closes the dialog.
				if (id == DialogInterface.BUTTON_POSITIVE) {
					context.finish();
				}
			}
		};

		builder.setPositiveButton("确定", l);
		builder.setNegativeButton("取消", l);

		AlertDialog dialog = builder.create();
		dialog.show();
		return true;
	}

	protected boolean onKeyBackUp() {
		return true;
	}

	/**
	 * Returns false on a non-main instance. Unhandled key codes return true, so they are consumed,
	 * while the volume hooks return false by default so the system still changes the volume.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		if (instance != this) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyBackDown();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuDown();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDownDown();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUpDown();
		}
		return true;
	}

	protected boolean onKeyMenuDown() {
		return true;
	}

	protected boolean onKeyMenuUp() {
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent keyevent) {
		if (instance != this) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyBackUp();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuUp();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDownUp();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUpUp();
		}
		return true;
	}

	protected boolean onKeyVolumeDownDown() {
		return false;
	}

	protected boolean onKeyVolumeDownUp() {
		return false;
	}

	protected boolean onKeyVolumeUpDown() {
		return false;
	}

	protected boolean onKeyVolumeUpUp() {
		return false;
	}

	/**
	 * Unlike most callbacks this one is not limited to instance, so shared listeners see intents
	 * delivered to any instance.
	 */
	public void onNewIntent(Intent intent) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onNewIntent(intent);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onSaveInstanceState(outState);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void postConfigurationChanged(Configuration configuration) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onConfigurationChanged(configuration);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must run on the UI thread, because the Handler binds to the current thread's looper and that
	 * thread becomes Platform.eventThread.
	 */
	public void postCreate(Bundle savedInstanceState) {
		if (instance != this) {
			// A second instance hands over to the already running main activity
			Intent intent = new Intent(context, Platform.mainActivity.getClass());
			// Brings the existing main activity forward instead of starting a new copy, then
			// closes this duplicate.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			context.finish();
			return;
		}
		
		Platform.handler = new Handler();
		Platform.eventThread = Thread.currentThread();
		
		// The bundle can be read only while the onActivityCreate callbacks run; it is cleared
		// afterwards.
		this.savedInstanceState = savedInstanceState;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityCreate();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		this.savedInstanceState = null;
	}

	public void postDestroy() {
		if (instance != this) {
			return;
		}
		
		// Unregisters the battery receiver that Platform.init registered, then ends the whole
		// process.
		context.unregisterReceiver(broadcastReceiver);
		
		System.exit(0);
	}

	public void postLowMemory() {
		if (instance != this) {
			return;
		}
	}

	public void postPause() {
		if (instance != this) {
			return;
		}
	}

	public void postRestart() {
		if (instance != this) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onRestart();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void postResume() {
		if (instance != this) {
			return;
		}

		// Marked active before the listeners run, so they already see the new state.
		Platform.isActive = true;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityResume();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// Tells Unity about the resume after every listener has handled it.
		ScryerJNI.sendEvent(30014, null);
	}

	/**
	 * Not limited to instance, so a duplicate activity also triggers onActivityStart on the shared
	 * listeners.
	 */
	public void postStart() {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityStart();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void postStop() {
		if (instance != this) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityStop();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void postWindowFocusChanged(boolean hasFocus) {
		if (instance != this) {
			return;
		}
	}

	public void preCreate(Bundle savedInstanceState) {
		if (instance != this) {
			return;
		}

		// Platform.init registers the battery receiver on instance, so it has to run before
		// postCreate and everything that follows.
		Platform.init(context);
	}

	public void preCreateOptionsMenu(Menu menu) {

	}

	public void preDestroy() {
		if (instance != this) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityDestroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void prePause() {
		if (instance != this) {
			return;
		}
		
		// Cleared before the listeners run, so they see the app as inactive during
		// onActivityPause.
		Platform.isActive=false;

		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityPause();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void preResume() {

	}

	public void removeListener(ApplicationListener listener) {
		listeners.remove(listener);
	}

}
