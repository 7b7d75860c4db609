/*
 * Builds a WebView in code as the whole content and loads the url extra; setting a WebViewClient
 * keeps link navigation in this view rather than handing it to another app.
 */
package com.cyvevio.androidapp;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvevio.util.TPBaseActivity;

/**
 * Shows the page of its "url" extra, following links inside the view.
 */
public class WebViewActivity extends TPBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
