package com.zalnovio.app.internalbrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalnovio.app.R;

/**
 * The app's own browser: loads the "url" extra in a web view with a progress bar and a navigation
 * bar (back, forward, stop, refresh, open in the native browser), hidden when "is_hide_nav_bar"
 * is set.
 */
public class InternalBrowserActivity extends Activity {

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private View mBackButton;
	private View mForwardButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_brower_act);

		mProgressBar = (ProgressBar) findViewById(R.id.internal_browser_progress_bar);
		mBackButton = findViewById(R.id.internal_browser_back_button);
		mForwardButton = findViewById(R.id.internal_browser_forward_button);
		// Both stay disabled until the first page finishes and onPageFinished reports the history.
		mBackButton.setEnabled(false);
		mForwardButton.setEnabled(false);

		// The bar is only hidden, and its buttons are still wired below.
		if (getIntent().getBooleanExtra("is_hide_nav_bar", false)) {
			findViewById(R.id.internal_browser_navigation_bar).setVisibility(View.GONE);
		}

		mWebView = (WebView) findViewById(R.id.internal_browser_webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this web view; the history buttons follow each finished page.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mBackButton.setEnabled(view.canGoBack());
				mForwardButton.setEnabled(view.canGoForward());
			}
		});
		// The progress bar shows while a page loads and goes when it reaches 100.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				// Each new load below 100 shows the bar again.
				mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});

		// Enabled only when canGoBack held at the last finished page.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goBack();
			}
		});
		mForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goForward();
			}
		});
		findViewById(R.id.internal_browser_stop_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
			}
		});
		findViewById(R.id.internal_browser_refresh_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});
		findViewById(R.id.internal_browser_open_in_native_browser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl())));
			}
		});

		// Loaded last, once both clients are set, so the first page's callbacks reach the buttons
		// and the bar.
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
}
