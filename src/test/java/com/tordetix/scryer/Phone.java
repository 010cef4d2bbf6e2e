/*
 * Starts the app from its launcher activity, as a device would, then replays a command file
 * against ScryerJNI. The expansion file is placed and billing is bound before the launcher starts.
 * The launcher's permission request is answered with grants, and GameActivity is built from the
 * exact intent the launcher started. The shown counter prints each Unity message once, right after
 * the step that caused it.
 */
package com.tordetix.scryer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.tordetix.invade.GameActivity;
import com.tordetix.scryer.google.GoogleOBBDownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start, not part of the suite: runs the app as a phone with Google Play would, then passes
 * each line of the file that -Dcommands names (a command and its parameters, tab-separated) to
 * ScryerJNI as the Unity side would, printing the answers and the messages sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	/**
	 * Index of the first Unity log message not yet printed; it only grows.
	 */
	int shown;

	void printUnityMessages() {
		List<String> messages = Game.logs("Unity");
		for (; shown < messages.size(); shown++)
			System.out.println("  to Unity: " + messages.get(shown));
	}

	@Test
	public void start() throws Exception {
		// Storage with the expansion file where Play's installer puts it, and Play's billing service
		ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
		Application app = RuntimeEnvironment.getApplication();
		new File(app.getObbDir(), GoogleOBBDownloaderActivity.getObbFileName(app)).createNewFile();
		Game.bindBilling();

		GoogleOBBDownloaderActivity launcher = Robolectric.buildActivity(GoogleOBBDownloaderActivity.class).setup().get();
		// One grant is supplied per requested permission; the array has two entries to match the
		// requested list.
		launcher.onRequestPermissionsResult(100, shadowOf(launcher).getLastRequestedPermission().requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		System.out.println("GameActivity resumed");
		printUnityMessages();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			if (line.isEmpty())
				continue;
			// The line is split at the first tab only, so the parameter may hold more tabs; a line
			// without a tab gets an empty parameter.
			String[] command = line.split("\t", 2);
			String answer = ScryerJNI.handleCommand(command[0], command.length > 1 ? command[1] : "");
			// Idling the main looper lets work posted by the command run before the answer and its
			// Unity messages are printed.
			ShadowLooper.idleMainLooper();
			System.out.println(line.replace('\t', ' ') + " -> \"" + answer + "\"");
			printUnityMessages();
		}
	}
}
