/*
 * Each static entry point captures its arguments in a final-parameter Runnable and passes it to
 * Platform.invoke. Inside the runnable, getDialog resolves the name through the shared dialogs
 * map. Any setter called before show therefore already creates the dialog, and every later call
 * for that name reaches the same WebViewDialog. This lasts until removeDialog drops the entry.
 */
package com.ixnetec.webview;

import com.tordetix.scryer.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * What the Unity side calls for web dialogs, each by its name. Every call runs on the UI thread;
 * the first call for a name creates its dialog on the main activity.
 */
public class WebViewPlugin {

	// Touched only on the UI thread.
	protected static Map<String, WebViewDialog> dialogs = new HashMap<String, WebViewDialog>();

	/**
	 * Lookup-or-create: a missing entry is always filled before returning, so the result is never
	 * null. Even close on a name never seen builds a dialog first.
	 */
	protected static WebViewDialog getDialog(String name) {
		WebViewDialog dialog = dialogs.get(name);
		if (dialog == null) {
			dialog = new WebViewDialog(Platform.mainActivity, name);
			dialogs.put(name, dialog);
		}
		return dialog;
	}

	/**
	 * Only forgets the map entry and does not close the dialog. A later call for the same name
	 * then builds a fresh WebViewDialog.
	 */
	public static void removeDialog(String name) {
		dialogs.remove(name);
	}

	/**
	 * The parameters are final so the anonymous Runnable can capture them; every method below
	 * repeats this pattern.
	 */
	public static void loadURL(final String name, final String url) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).loadURL(url);
			}
		});
	}

	public static void setBounds(final String name, final int x, final int y, final int width, final int height) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setBounds(x, y, width, height);
			}
		});
	}

	public static void setBackgroundColor(final String name, final int color) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setBackgroundColor(color);
			}
		});
	}

	public static void setCloseButtonColor(final String name, final int color) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setCloseButtonColor(color);
			}
		});
	}

	public static void setCloseButtonText(final String name, final String text) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setCloseButtonText(text);
			}
		});
	}

	public static void setCloseButtonTextColor(final String name, final int color) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setCloseButtonTextColor(color);
			}
		});
	}

	public static void setLoadingText(final String name, final String text) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setLoadingText(text);
			}
		});
	}

	public static void setLoadingTextColor(final String name, final int color) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).setLoadingTextColor(color);
			}
		});
	}

	public static void show(final String name) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).show();
			}
		});
	}

	public static void close(final String name) {
		Platform.invoke(new Runnable() {
			public void run() {
				getDialog(name).close();
			}
		});
	}
}
