/*
 * Tests Platform's device identifiers against values planted in the telephony, settings, Wi-Fi and
 * package manager shadows. Between cases the test clears Platform.deviceID, since getDeviceID
 * keeps what it found.
 */
package com.tordetix.scryer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tordetix.invade.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	@Test
	public void deviceIdFallsBackFromImeiToAndroidIdAndIsCached() {
		GameActivity game = Game.start().get();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		// With the phone-state permission granted, this 15-digit device id is returned as is.
		assertEquals("356938035643809", Platform.getDeviceID());

		Platform.deviceID = null;
		shadowOf(phone).setDeviceId("35000000123456");
		// This device id is expected to be passed over in favour of the Android ID set next.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", Platform.getDeviceID());

		Platform.deviceID = null;
		shadowOf(phone).setDeviceId("12345");
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Neither this Android ID nor this short device id is expected back; some other value is
		// returned.
		String serial = Platform.getDeviceID();
		assertNotEquals("9774d56d682e549c", serial);
		assertNotEquals("12345", serial);
		shadowOf(phone).setDeviceId("356938035643809");
		// Getting the same object after the device id changes shows the first result is cached.
		assertSame(serial, Platform.getDeviceID());
	}

	@Test
	public void macAddressAndGlVersion() {
		GameActivity game = Game.start().get();
		WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:0f");
		// Colons are dropped and letters upper-cased: "aa:bb:cc:dd:ee:0f" becomes "AABBCCDDEE0F".
		assertEquals("AABBCCDDEE0F", Platform.getMacAddress());

		for (int version : new int[] { 0x20000, 0x30000, 0x10000 }) {
			FeatureInfo feature = new FeatureInfo();
			feature.reqGlEsVersion = version;
			shadowOf(game.getPackageManager()).addSystemAvailableFeature(feature);
		}
		// The highest of the three versions is expected whatever order they were added in.
		// reqGlEsVersion keeps the major number in its upper 16 bits, so 0x30000 reads as 3.0.
		assertEquals("OpenGL3.0", Platform.getGLVersion());
	}
}
