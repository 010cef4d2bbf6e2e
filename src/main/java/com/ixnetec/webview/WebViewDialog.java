/*
 * Shows a full-screen dialog that holds a WebView with JavaScript turned on, a close button above
 * it, and a loading label drawn on top. The constructor builds all the views once. The style
 * setters only store values, and show() copies them onto the views, so the setters must be called
 * before show(). Links to http, https or javascript URLs load in the same WebView, and the loading
 * label stays visible until the page finishes. Any other URL is passed to Unity instead. close()
 * dismisses the dialog and then calls WebViewPlugin.removeDialog with the dialog's name.
 */
package com.ixnetec.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class WebViewDialog extends Dialog {
	private FrameLayout content;
	/**
	 * These defaults are read when the views are built and are applied again in show(). The
	 * setters below change only these fields.
	 */
	private String closeButtonText = "关闭";
	private int closeButtonColor = Color.BLACK;
	private int closeButtonTextColor = Color.WHITE;
	private int backgroundColor = Color.BLACK;
	private String loadingText = "正在加载...";
	private int loadingTextColor = Color.WHITE;
	private WebView webView;
	private Button closeBtn;
	private LinearLayout loadingContainer;
	private TextView loadingTextView;
	private LinearLayout webViewContainer;
	/**
	 * Set once by the constructor and passed to WebViewPlugin.removeDialog in close().
	 */
	private String name;

	public WebViewDialog(Context context, String name) {
		// The full-screen theme without an action bar makes the dialog cover the whole screen
		// until setBounds resizes its window.
		super(context, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		this.name = name;
		// Because the dialog is not cancelable, the back key and touches outside it do not dismiss
		// it. Only the close button or close() can.
		this.setCancelable(false);
		this.createContent();
		// The WebView container is added to the frame before the loading container, so the loading
		// label is drawn on top of the page.
		this.createWebView();
		this.createLoading();
		this.addContentView(content, new ViewGroup.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private void createContent() {
		content = new FrameLayout(this.getContext());
		content.setVisibility(View.VISIBLE);
		content.setBackgroundColor(backgroundColor);
	}

	private void createLoading() {
		loadingContainer = new LinearLayout(this.getContext());
		loadingContainer.setOrientation(LinearLayout.VERTICAL);
		loadingContainer.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		loadingTextView = new TextView(this.getContext());
		loadingTextView.setTextColor(loadingTextColor);
		loadingTextView.setText(loadingText);
		loadingTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingTextView.setGravity(Gravity.CENTER);
		loadingContainer.addView(loadingTextView);
		this.content.addView(loadingContainer);
	}

	private void createWebView() {
		webViewContainer = new LinearLayout(this.getContext());
		webViewContainer.setOrientation(LinearLayout.VERTICAL);
		webViewContainer.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		webView = new WebView(this.getContext());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// INVISIBLE hides the label but keeps its place in the layout. The next link to
				// http, https or javascript makes it visible again.
				loadingContainer.setVisibility(View.INVISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never handles a link on its own. Web
				// and javascript URLs are loaded again by an explicit loadUrl call, with the
				// loading label shown.
				if (url.startsWith("http:") || url.startsWith("https:")
						|| url.startsWith("javascript:")) {
					loadingContainer.setVisibility(View.VISIBLE);
					view.loadUrl(url);
					return true;
				}

				// Any other scheme is forwarded to the Unity side as an event, and the page stays
				UnityPlayer.UnitySendMessage("ScryerEventReceiver", "webEvent",
						url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		webView.setVisibility(View.VISIBLE);
		webView.setBackgroundColor(backgroundColor);
		closeBtn = new Button(this.getContext());
		closeBtn.setText(closeButtonText);
		closeBtn.setTextColor(closeButtonTextColor);
		closeBtn.setBackgroundColor(closeButtonColor);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// RIGHT gravity inside the vertical container puts the close button at the top right,
		// above the WebView.
		params.gravity = Gravity.RIGHT;
		closeBtn.setLayoutParams(params);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only dismisses the dialog. Unlike close(), it does not call
				// WebViewPlugin.removeDialog.
				dismiss();
			}
		});
		this.webViewContainer.addView(this.closeBtn);
		this.webViewContainer.addView(this.webView);
		this.content.addView(this.webViewContainer);
	}

	public void close() {
		this.dismiss();
		WebViewPlugin.removeDialog(name);
	}

	public void loadURL(String url) {
		this.webView.loadUrl(url);
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	/**
	 * Sets the window size to width by height. With TOP|LEFT gravity, x and y are offsets from the
	 * top-left corner. For example, setBounds(0, 100, 800, 600) gives an 800 by 600 window placed
	 * 100 pixels below the top.
	 */
	public void setBounds(int x, int y, int width, int height) {
		Window window = this.getWindow();
		window.setLayout(width, height);
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.gravity = Gravity.TOP | Gravity.LEFT;
		attributes.x = x;
		attributes.y = y;
		window.setAttributes(attributes);
	}

	public void setCloseButtonColor(int color) {
		this.closeButtonColor = color;
	}

	public void setCloseButtonText(String text) {
		this.closeButtonText = text;
	}

	public void setCloseButtonTextColor(int color) {
		this.closeButtonTextColor = color;
	}

	public void setLoadingText(String text) {
		this.loadingText = text;
	}

	public void setLoadingTextColor(int color) {
		this.loadingTextColor = color;
	}

	@Override
	public void show() {
		// Copies the stored style values onto the views that already exist just before showing.
		// Setter calls made after construction take effect only here.
		this.content.setBackgroundColor(backgroundColor);
		this.webViewContainer.setBackgroundColor(backgroundColor);
		this.closeBtn.setBackgroundColor(closeButtonColor);
		this.closeBtn.setTextColor(closeButtonTextColor);
		this.closeBtn.setText(closeButtonText);
		this.loadingTextView.setTextColor(loadingTextColor);
		this.loadingTextView.setText(loadingText);
		super.show();
	}
}
