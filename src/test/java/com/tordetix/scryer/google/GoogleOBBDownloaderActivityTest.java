/*
 * Robolectric tests that drive the OBB downloader activity through its permission request, the
 * check for an OBB already on storage, the removal of old OBBs, the licence check, an HTTP
 * download with progress text, the failure display, the first-run config copy with its install
 * report, and the language of the progress text. launch builds and resumes the activity, answers
 * its permission request and then runs the main looper. serve starts a local HttpServer that
 * records every query in queries and honours a Range header. download points the activity's static
 * downloadUrl at that server and samples the progress text. The server is stopped after each test;
 * the static PROGRESS_TEXT and the default locale are JVM-wide, so the language test resets them.
 */
package com.tordetix.scryer.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.invade.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleOBBDownloaderActivityTest {
	/**
	 * Null until serve is called, so stopServer stops only a server that a test actually started;
	 * stop(0) closes it at once rather than waiting for exchanges to finish.
	 */
	HttpServer server;
	/**
	 * The raw query string of every request, in the order it arrived; the server's handler threads
	 * add to it while the test polls it.
	 */
	List<String> queries = new ArrayList<String>();

	@Before
	public void mountStorage() {
		// Runs before each test and registers an "sdcard" directory under Robolectric's temporary
		// directory as external storage, which is where the tests look for the files the activity
		// writes.
		ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * setup() runs the activity through create, start and resume, and the activity must ask for
	 * permissions with request code 100. The test answers both permissions with the same grant,
	 * then idleMainLooper runs whatever the activity posted, so a finish or a game start can be
	 * seen on return. For example, PERMISSION_DENIED gives an activity whose isFinishing() is
	 * true.
	 */
	static GoogleOBBDownloaderActivity launch(int grant) {
		GoogleOBBDownloaderActivity launcher = Robolectric.buildActivity(GoogleOBBDownloaderActivity.class).setup().get();
		assertEquals(100, shadowOf(launcher).getLastRequestedPermission().requestCode);
		launcher.onRequestPermissionsResult(100, new String[] { "read", "write" }, new int[] { grant, grant });
		ShadowLooper.idleMainLooper();
		return launcher;
	}

	/** Serves the data at 127.0.0.1 as a server with Range support would, or answers status alone. */
	void serve(int port, final byte[] data, final int status) throws Exception {
		// Port 0 asks the system for a free port; download() reads the port back through
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			// Only a single closed range is parsed. For example, "bytes=1048576-2097151" gives
			// start 1048576 and end 2097151, and without the header the whole array is served.
			String range = exchange.getRequestHeaders().getFirst("Range");
			int start = 0;
			int end = data.length - 1;
			if (range != null) {
				String[] bounds = range.substring("bytes=".length()).split("-");
				start = Integer.parseInt(bounds[0]);
				end = Integer.parseInt(bounds[1]);
				try {
					// Slows each ranged request by 100 ms, so that a download spans several of
					// download()'s samples and intermediate progress text can be caught.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			// Any status other than 200 is answered with headers only, as is a HEAD request. For
			// example, serve(0, new byte[0], 404) turns every request into a bodiless 404.
			if (status != 200 || exchange.getRequestMethod().equals("HEAD")) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				// A ranged request gets 206 with end + 1 - start bytes. With data of 3145733 bytes
				// and "bytes=0-1048575", that is 1048576 bytes from offset 0.
				exchange.sendResponseHeaders(range == null ? 200 : 206, end + 1 - start);
				exchange.getResponseBody().write(data, start, end + 1 - start);
			}
			exchange.close();
		});
		server.start();
	}

	@Test
	public void refusedStorageClosesAndAPresentObbStartsTheGame() throws Exception {
		assertTrue(launch(PackageManager.PERMISSION_DENIED).isFinishing());

		// The activity is only instantiated, not created, so that its OBB path can be read. An
		// empty file at that path is enough for the granted launch below to start GameActivity and
		// finish.
		GoogleOBBDownloaderActivity launcher = Robolectric.buildActivity(GoogleOBBDownloaderActivity.class).get();
		new File(launcher.getObbFilePath()).createNewFile();
		launcher = launch(PackageManager.PERMISSION_GRANTED);
		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void anAbsentObbClearsOldOnesAndAsksTheLicenceWhichRefuses() throws Exception {
		GoogleOBBDownloaderActivity launcher = Robolectric.buildActivity(GoogleOBBDownloaderActivity.class).get();
		// The expected name is made of "main", the version 1 and the package, joined by dots,
		// ending in ".obb".
		assertEquals("main.1.com.ixnetec.war2mobile.obb", GoogleOBBDownloaderActivity.getObbFileName(launcher));
		// An OBB of an older version in the same directory must be deleted, while an unrelated
		// file there must survive.
		File old = new File(launcher.getObbDir(), "main.0.com.ixnetec.war2mobile.obb");
		File other = new File(launcher.getObbDir(), "notes.txt");
		old.createNewFile();
		other.createNewFile();
		launcher = launch(PackageManager.PERMISSION_GRANTED);
		assertFalse(old.exists());
		assertTrue(other.exists());
		assertFalse(launcher.isFinishing());
		// With the licence check refusing, the launcher stays open showing this text instead of
		// finishing.
		assertEquals("Network Error", launcher.progressTextView.getText().toString());
	}

	/**
	 * Sets the static URL and starts the download, then takes up to 1000 samples. Each round
	 * sleeps 10 ms so the download threads can progress, runs 30 ms of main-looper time and
	 * records the current text. It stops early when the activity finishes or the 404 message
	 * appears, and returns every sample, repeats included.
	 */
	List<String> download(GoogleOBBDownloaderActivity launcher) throws Exception {
		GoogleOBBDownloaderActivity.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb";
		launcher.startDownload();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 1000 && !launcher.isFinishing() && !texts.contains("Download failed: HTTP 404"); i++) {
			Thread.sleep(10);
			// Advances the main looper's clock by 30 ms and runs the tasks that come due,
			// including any UI update the activity posted with a delay.
			ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
			texts.add(launcher.progressTextView.getText().toString());
		}
		return texts;
	}

	@Test
	public void theDownloadFollowsProgressAndBecomesTheObb() throws Exception {
		// 3 MiB plus 5 bytes, so the total prints as 3.0M, and the fixed seed makes the content
		// the same on every run.
		byte[] data = new byte[3 * 1024 * 1024 + 5];
		new Random(7).nextBytes(data);
		serve(0, data, 200);
		GoogleOBBDownloaderActivity launcher = launch(PackageManager.PERMISSION_GRANTED);
		List<String> texts = download(launcher);
		// At least one sample must be a progress text whose downloaded size has one digit before
		// and one after the point, such as "Downloading(1.0M/3.0M)...".
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Downloading\\(\\d\\.\\dM/3\\.0M\\)\\.\\.\\.")));
		assertArrayEquals(data, Files.readAllBytes(new File(launcher.getObbFilePath()).toPath()));
		// The download must not leave its temporary file behind once the data has become the OBB.
		assertFalse(new File(launcher.getObbDir(), "obbdownload.tmp").exists());
		assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedDownloadShowsItsErrorUntilTheLauncherIsGone() throws Exception {
		serve(0, new byte[0], 404);
		GoogleOBBDownloaderActivity launcher = launch(PackageManager.PERMISSION_GRANTED);
		assertTrue(download(launcher).contains("Download failed: HTTP 404"));
		// A failed download leaves the launcher open with its error text rather than finishing.
		assertFalse(launcher.isFinishing());
		launcher.onDestroy();
		// onDestroy must remove the pending UI update task from the handler, so nothing runs
		// against a destroyed activity.
		assertFalse(launcher.handler.hasCallbacks(launcher.updateUITask));
	}

	@Test
	public void onlyTheFirstRunCopiesTheConfigAndTracksTheInstall() throws Exception {
		Properties config = new Properties();
		config.load(RuntimeEnvironment.getApplication().getAssets().open("config.txt"));
		serve(Integer.parseInt(config.getProperty("catrack").replaceAll(".*:(\\d+)/.*", "$1")), new byte[0], 200);
		GoogleOBBDownloaderActivity launcher = launch(PackageManager.PERMISSION_GRANTED);
		assertTrue(new File(launcher.getExternalFilesDir(null), "config.txt").exists());
		// The report is sent off the test thread, so the test waits up to 5 s for the first query
		// to arrive.
		for (int i = 0; i < 500 && queries.isEmpty(); i++)
			Thread.sleep(10);
		String query = queries.get(0);
		assertTrue(query, query.matches("game=war2mobile&action=0&cid=.+&version=1\\.0\\.0&model=Android&pmodel=.+&channel=googleplay"));

		// A second launch on the same external storage finds the config already copied, and within
		// 300 ms it must send no further report.
		launch(PackageManager.PERMISSION_GRANTED);
		Thread.sleep(300);
		assertEquals(1, queries.size());
	}

	@Test
	public void progressTextFollowsThePhonesLanguage() {
		GoogleOBBDownloaderActivity launcher = Robolectric.buildActivity(GoogleOBBDownloaderActivity.class).get();
		// The format follows Locale.getDefault(). Simplified Chinese gets its own text, while the
		// UK and France both fall back to English.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals("正在下载(%s/%s)...", launcher.getProgressTextFormat());
		Locale.setDefault(Locale.UK);
		assertEquals("Downloading(%s/%s)...", launcher.getProgressTextFormat());
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Downloading(%s/%s)...", launcher.getProgressTextFormat());
		String text = GoogleOBBDownloaderActivity.PROGRESS_TEXT;
		// Once PROGRESS_TEXT is assigned it is returned whatever the locale. Because the field is
		// static, the test puts the old value back.
		GoogleOBBDownloaderActivity.PROGRESS_TEXT = "Loading %s of %s";
		assertEquals("Loading %s of %s", launcher.getProgressTextFormat());
		GoogleOBBDownloaderActivity.PROGRESS_TEXT = text;
		Locale.setDefault(Locale.US);
	}
}
