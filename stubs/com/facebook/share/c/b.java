/*
 * Stand-in for the Facebook SDK's share dialog (outside code, a sign-in service): showing content
 * only logs it under the tag "Facebook"; the outcome arrives only as an activity result under
 * REQUEST_CODE.
 */
package com.facebook.share.c;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.e;
import com.facebook.g;
import com.facebook.share.a_2;

public class b {
	public static final int REQUEST_CODE = 64207;

	public b(Activity activity) {
	}

	/** Whether content of this type can be shown. */
	public static boolean a(Class<?> contentType) {
		// Always true here, whatever the type, whereas the SDK's check can answer false.
		return true;
	}

	/** Registers the share callback. */
	public void a(e callbackManager, final g<a_2.a_3> callback) {
		callbackManager.a(REQUEST_CODE, new e.b() {
			public void a(int resultCode, Intent data) {
				e.a(callback, resultCode, new a_2.a_3());
			}
		});
	}

	/** Shows the content. */
	public void a(Object content) {
		Log.i("Facebook", "share " + content);
	}
}
