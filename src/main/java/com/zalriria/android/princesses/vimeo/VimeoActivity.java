/*
 * Plays the page the "URL" extra links to in a full-screen WebView, with a BackButton laid over
 * it. onCreate shows a toast and finishes when the extra is missing. Otherwise it builds a
 * FrameLayout holding the WebView, loads the link, and applies the back button to the same
 * container. onBackButton sets result 1003, tears the views down and finishes.
 */
package com.zalriria.android.princesses.vimeo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalriria.android.backbutton.BackButton;
import com.zalriria.android.backbutton.BackButtonDelegate;

import org.apache.commons.lang.ClassUtils;

/**
 * Plays the video the "URL" extra links to (e.g. http://vimeo.com/61572847), full screen, in a
 * WebView showing the video's page, with the back button over it. Back returns 1003, as
 * WebActivity does.
 */
public class VimeoActivity extends Activity implements BackButtonDelegate {

	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private FrameLayout mContainer = null;
	private WebView mWebView = null;
	private BackButton mBackButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String link = getIntent().getStringExtra("URL");
		if (link == null) {
			Toast.makeText(this, "No URL passed in to " + getClass().getSimpleName(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContainer = new FrameLayout(this);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps links the page follows inside this WebView instead of
		// handing them to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mContainer.addView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mContainer);

		Log.d(TAG, "Playing [" + link + "]");
		mWebView.loadUrl(link);

		// Added after the WebView, so the FrameLayout draws the button on top of it.
		mBackButton = new BackButton(this);
		mBackButton.setDelegate(this);
		mBackButton.apply(mContainer);
	}

	// ------ Interface BackButtonDelegate ------
	public void onBackButton() {
		setResult(1003);
		Log.v(TAG, "Finishing activity");
		// These fields stay null when onCreate returned early for a missing URL.
		if (mBackButton != null) {
			mBackButton.release();
		}
		if (mContainer != null) {
			mContainer.removeAllViews();
		}
		if (mWebView != null) {
			// The WebView was already removed from the container above, so it is detached when
			// destroyed.
			mWebView.stopLoading();
			mWebView.destroy();
		}
		finish();
	}
}
