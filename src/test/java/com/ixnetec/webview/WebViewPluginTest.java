/*
 * Starts the game and sets every style property on one dialog name, then loads a URL and shows the
 * dialog. It then walks the dialog's view tree to check each value landed on the expected view.
 * Next it plays WebViewClient callbacks to check the loading overlay and URL routing. Last, it
 * checks that close hides the dialog and that a later show yields a different Dialog.
 */
package com.ixnetec.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.tordetix.scryer.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	/**
	 * Depth-first search that checks the view itself before its children. It returns the first
	 * view of the type, or null when none matches.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aNamedDialogShowsWhatWasSetAndLoadsTheUrl() {
		Game.start();
		WebViewPlugin.setBackgroundColor("notice", 0xff102030);
		WebViewPlugin.setCloseButtonColor("notice", 0xff00aa00);
		WebViewPlugin.setCloseButtonText("notice", "Close");
		WebViewPlugin.setCloseButtonTextColor("notice", 0xffffffff);
		WebViewPlugin.setLoadingText("notice", "Loading...");
		WebViewPlugin.setLoadingTextColor("notice", 0xffffff00);
		WebViewPlugin.setBounds("notice", 0, 100, 800, 600);
		WebViewPlugin.loadURL("notice", "https://game.example/notice");
		WebViewPlugin.show("notice");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(800, dialog.getWindow().getAttributes().width);
		View root = dialog.getWindow().getDecorView();
		Button close = find(root, Button.class);
		assertEquals("Close", close.getText().toString());
		assertEquals(0xff00aa00, ((ColorDrawable) close.getBackground()).getColor());
		// The background color is expected on the close button's parent view, not on the button.
		assertEquals(0xff102030, ((ColorDrawable) ((View) close.getParent()).getBackground()).getColor());
		WebView web = find(root, WebView.class);
		// The overlay is expected as the second child of the WebView's grandparent, with the
		// loading text as its first child. A layout change there breaks these casts.
		ViewGroup overlay = (ViewGroup) ((ViewGroup) web.getParent().getParent()).getChildAt(1);
		TextView loading = (TextView) overlay.getChildAt(0);
		assertEquals("Loading...", loading.getText().toString());
		assertEquals(0xffffff00, loading.getCurrentTextColor());

		assertEquals("https://game.example/notice", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Finishing a page is expected to hide the overlay.
		client.onPageFinished(web, "https://game.example/notice");
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		// A custom-scheme URL is consumed and logged to Unity as a webEvent rather than loaded.
		assertTrue(client.shouldOverrideUrlLoading(web, "game://reward?id=3"));
		assertTrue(Game.logs("Unity").contains("ScryerEventReceiver.webEvent: game://reward?id=3"));
		// An https URL is also consumed, but it loads in the same WebView and shows the overlay
		// again.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://game.example/next"));
		assertEquals("https://game.example/next", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, overlay.getVisibility());

		WebViewPlugin.close("notice");
		assertFalse(dialog.isShowing());
		WebViewPlugin.show("notice");
		// After close, show is expected to produce a new Dialog object rather than reshow the old
		// one.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		// The close button is expected to hide the new dialog as well.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
