/*
 * Sends partner commands through ScryerJNI.handleCommand as the Unity side would. Each bridge is
 * checked by its log tag, the system properties it sets and the partnerEvent codes it reports.
 * Activity results are injected with callOnActivityResult to play each login and share outcome.
 */
package com.tordetix.scryer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.login.m;
import com.facebook.share.c.b;
import com.tordetix.invade.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PartnersTest {
	@Test
	public void appsFlyerTracksWithTypedEventValues() throws Exception {
		Game.start();
		assertTrue(Game.logs("AppsFlyer").contains("start tracking com.ixnetec.war2mobile with dev key YOUR_APPSFLYER_DEV_KEY"));
		assertEquals("true", ScryerJNI.handleCommand("APPSFLYER:setUserID", "u7"));
		assertTrue(Game.logs("AppsFlyer").contains("customer user id u7"));

		// Three tab-separated parts: the event name, comma-separated keys with an optional type@
		// prefix, and comma-separated values. Here level is typed int, score float, and name stays
		// a string.
		assertEquals("true", ScryerJNI.handleCommand("APPSFLYER:trackEvent", "level_up\tint@level,float@score,name\t5,1.5,bob"));
		String event = Game.logs("AppsFlyer").get(Game.logs("AppsFlyer").size() - 1);
		// The logged line is the event name followed by the values as JSON, so that prefix is
		// stripped before parsing.
		JSONObject values = new JSONObject(event.substring("event level_up ".length()));
		assertEquals(5, values.get("level"));
		// Compared as text so the check holds whatever numeric class stores the float.
		assertEquals("1.5", values.get("score").toString());
		assertEquals("bob", values.get("name"));
		// "five" does not parse as the declared int, so the command answers empty.
		assertEquals("", ScryerJNI.handleCommand("APPSFLYER:trackEvent", "level_up\tint@level\tfive"));
	}

	@Test
	public void facebookLoginOutcomesBecomeEvents() {
		ShadowActivity game = shadowOf(Game.start().get());
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:login", ""));
		game.callOnActivityResult(m.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra(m.EXTRA_USER_ID, "1001").putExtra(m.EXTRA_ACCESS_TOKEN, "session-9"));
		assertEquals("1001", ScryerJNI.getSystemProperty("partner:uid", null));
		assertEquals("session-9", ScryerJNI.getSystemProperty("partner:sessionid", null));
		game.callOnActivityResult(m.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		game.callOnActivityResult(m.REQUEST_CODE, Activity.RESULT_FIRST_USER, null);
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:logout", ""));
		// The whole list is compared in order, so an extra or missing event from any result or the
		// logout fails the test.
		assertEquals("[30014, 30001, 30003, 30002, 30021]", Game.logs("partnerEvent").toString());
	}

	@Test
	public void facebookSharesLinksAndPhotos() throws Exception {
		GameActivity game = Game.start().get();
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:shareLink", "https://game.example/news"));
		assertTrue(Game.logs("Facebook").contains("share link https://game.example/news"));
		shadowOf(game).callOnActivityResult(b.REQUEST_CODE, Activity.RESULT_OK, null);
		shadowOf(game).callOnActivityResult(b.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		// Only the two share results add events after the start entry.
		assertEquals("[30014, 30022]", Game.logs("partnerEvent").toString());

		File image = new File(game.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		// An 8 by 6 PNG is written so the photo share can log its decoded size as 8x6.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:sharePhoto", image.getPath()));
		assertTrue(Game.logs("Facebook").contains("share photos [8x6]"));
	}
}
