/*
 * Stand-in for the Android support library's ActivityCompat (outside code): the support-v4 that
 * Maven Central serves lacks requestPermissions, so the request goes to the activity itself.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Calls Activity.requestPermissions on every API level, whereas the support library
		// answers the request itself from the current grants on Android versions before 6.0.
		activity.requestPermissions(permissions, requestCode);
	}
}
