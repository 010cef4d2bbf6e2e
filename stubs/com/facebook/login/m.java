/*
 * Stand-in for the Facebook SDK's login manager (outside code, a sign-in service): logging in
 * starts nothing that signs in; the outcome arrives only as an activity result under
 * REQUEST_CODE, whose extras carry the user id and the token of a successful login.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.e;
import com.facebook.g;

import java.util.Collection;

public class m {
	public static final int REQUEST_CODE = 64206;
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	private static final m instance = new m();

	public static m a() {
		return instance;
	}

	/** Registers the login callback. */
	public void a(e callbackManager, final g<o> callback) {
		callbackManager.a(REQUEST_CODE, new e.b() {
			public void a(int resultCode, Intent data) {
				o result = null;
				if (data != null && data.hasExtra(EXTRA_USER_ID) && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
					result = new o(new com.facebook.a(data.getStringExtra(EXTRA_USER_ID),
							data.getStringExtra(EXTRA_ACCESS_TOKEN)));
				}
				e.a(callback, resultCode, result);
			}
		});
	}

	/** Logs in with read permissions. */
	public void a(Activity activity, Collection<String> permissions) {
		Log.i("Facebook", "login with " + permissions);
	}

	/** Logs out. */
	public void b() {
		// Only logs, whereas the SDK's logout also clears the current access token and profile.
		Log.i("Facebook", "logout");
	}
}
