/*
 * Stand-in for the Facebook SDK's callback manager (outside code, a sign-in service): hands each
 * activity result to the callback that the login manager or the share dialog registered under its
 * request code.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class e {
	public static class a_2 {
		public static e a() {
			return new e();
		}
	}

	/** What the login manager and the share dialog register for their activity results. */
	public interface b {
		void a(int resultCode, Intent data);
	}

	private final Map<Integer, b> callbacks = new HashMap<Integer, b>();

	public void a(int requestCode, b callback) {
		callbacks.put(requestCode, callback);
	}

	/** Answers whether a callback took the result. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		b callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.a(resultCode, data);
		return true;
	}

	/** RESULT_OK with a result succeeds, RESULT_CANCELED cancels, anything else is an error. */
	public static <T> void a(g<T> callback, int resultCode, T result) {
		if (resultCode == Activity.RESULT_OK && result != null) {
			callback.onSuccess(result);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else {
			callback.onError(new i("Failed with result code " + resultCode));
		}
	}
}
