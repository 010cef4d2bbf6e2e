/*
 * Tests ScryerJNI.handleCommand on built-in system commands and on partner and SDK routing. It
 * also tests the system property store and exitGame. An unknown, failing or badly typed command
 * must answer empty text rather than throw.
 */
package com.tordetix.scryer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.tordetix.invade.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScryerJNITest {
	@Test
	public void builtInCommandsAnswerAndUnknownOrBadOnesAnswerEmpty() {
		GameActivity game = Game.start().get();
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		// Idling delivers the broadcast before the battery command is asked.
		ShadowLooper.idleMainLooper();
		// Level 45 on a scale of 50 is reported as a percentage: 45 * 100 / 50 = 90.
		assertEquals("90", ScryerJNI.handleCommand("system:battery_level", ""));
		assertEquals("en_US", ScryerJNI.handleCommand("system:locale", ""));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// 3L << 30 is 3 * 1073741824 = 3221225472 bytes, returned as decimal text.
		assertEquals("3221225472", ScryerJNI.handleCommand("system:total_memory", ""));
		// A parameter that is not a number makes the command answer empty.
		assertEquals("", ScryerJNI.handleCommand("system:wifi_signal_level", "five"));
		assertEquals("", ScryerJNI.handleCommand("system:unknown", ""));
		assertEquals("", ScryerJNI.handleCommand("FACEBOOK:noSuchMethod", ""));
	}

	@Test
	public void partnerAndSdkCommandsReachTheirMethods() {
		Game.start();
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:invite", "https://app.link\thttps://app.link/preview.png"));
		assertTrue(Game.logs("Facebook").contains("invite https://app.link with preview https://app.link/preview.png"));
		// Both routes reach the registered SDKs and return their answers. SDK:SHARE: matches
		// neither route and so answers empty.
		assertEquals("false", ScryerJNI.handleCommand("SDK:LOGIN:required", ""));
		assertEquals("true", ScryerJNI.handleCommand("SDK:CHARGE:requireOrderID", ""));
		assertEquals("", ScryerJNI.handleCommand("SDK:SHARE:required", ""));
	}

	@Test
	public void propertiesAreKeptAndExitGameCloses() {
		GameActivity game = Game.start().get();
		ScryerJNI.setSystemProperty("partner:uid", "42");
		// A null value is stored as null, so it is returned instead of the default, unlike a key
		// never set.
		ScryerJNI.setSystemProperty("partner:none", null);
		assertEquals("42", ScryerJNI.getSystemProperty("partner:uid", "?"));
		assertNull(ScryerJNI.getSystemProperty("partner:none", "?"));
		assertEquals("?", ScryerJNI.getSystemProperty("partner:missing", "?"));
		ScryerJNI.exitGame();
		assertTrue(game.isFinishing());
	}
}
