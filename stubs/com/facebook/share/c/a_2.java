/*
 * Stand-in for the Facebook SDK's app invite dialog (outside code): showing an invite only logs
 * its app link and preview image URL under the tag "Facebook".
 */
package com.facebook.share.c;

import android.app.Activity;
import android.util.Log;

public class a_2 {
	/** Whether the invite dialog can be shown. */
	public static boolean e() {
		// Always true here, whereas the SDK's check can answer false.
		return true;
	}

	public static void a(Activity activity, com.facebook.share.b.a_2 content) {
		Log.i("Facebook", "invite " + content.appLinkUrl + " with preview " + content.previewImageUrl);
	}
}
