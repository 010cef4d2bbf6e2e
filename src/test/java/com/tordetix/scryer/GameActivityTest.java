/*
 * Checks that GameActivity relays lifecycle and key events to a recording partner. It also checks
 * that Back either goes to a listener or raises a confirmation dialog, and that a second
 * GameActivity hands over to the running one.
 */
package com.tordetix.scryer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.tordetix.invade.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * As a PartnerInterface it registers itself on construction, so it must be created after
	 * Game.start has set up a fresh application.
	 */
	static class Recorder extends com.tordetix.scryer.partner.PartnerInterface {
		List<String> calls = new ArrayList<String>();
		/**
		 * Sets what onKeyBackDown answers, letting one instance cover both Back paths.
		 */
		boolean takeBack;

		public String getCommandPrefix() {
			return "TEST:";
		}

		public void onActivityPause() {
			calls.add("pause");
		}

		public void onActivityResume() {
			calls.add("resume");
		}

		public boolean onKeyBackDown() {
			calls.add("back");
			return takeBack;
		}
	}

	@Test
	public void lifecycleReachesListenersAndResumeTellsUnity() {
		ActivityController<GameActivity> game = Game.start();
		// Created after setup, so it records only the pause and resume driven next.
		Recorder recorder = new Recorder();
		game.pause().resume();
		assertEquals("[pause, resume]", recorder.calls.toString());
		// Two entries are expected on the partnerEvent tag, and the same code must also reach
		// Unity.
		assertEquals("[30014, 30014]", Game.logs("partnerEvent").toString());
		assertTrue(Game.logs("Unity").contains("ScryerEventReceiver.partnerEvent: 30014"));
	}

	@Test
	public void backGoesToAListenerOrAsksBeforeExit() {
		GameActivity game = Game.start().get();
		Recorder recorder = new Recorder();
		recorder.takeBack = true;
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		// A listener that takes Back must suppress the dialog entirely.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		recorder.takeBack = false;
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title and message are compared as literal text.
		assertEquals("退出", shadowOf(dialog).getTitle().toString());
		assertEquals("确定退出游戏？", shadowOf(dialog).getMessage().toString());
		// The negative button must leave the game running. The looper is idled after each click so
		// posted work runs before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(game.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(game.isFinishing());
	}

	@Test
	public void menuIsTakenAndVolumeLeftToTheSystem() {
		GameActivity game = Game.start().get();
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_MENU, null));
		// The menu key is taken, but a volume key is not, so false reaches the caller.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void aSecondGameActivityHandsOverToTheRunningOne() {
		Game.start();
		// Only created, not resumed. The second instance is expected to start GameActivity
		// reordered to front and to finish itself.
		GameActivity second = Robolectric.buildActivity(GameActivity.class).create().get();
		Intent handover = shadowOf(second).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), handover.getComponent().getClassName());
		assertTrue((handover.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(second.isFinishing());
	}
}
