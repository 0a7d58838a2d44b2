package com.evrivel.mobile.eossdk.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web engine, which does not run here: Robolectric's WebView shadow, made to
 * finish every page it loads. loadUrl then runs the page-load client callbacks on the main looper,
 * and the progress reads 100 %.
 */
@Implements(WebView.class)
public class RendererStandIn extends ShadowWebView
{
	@Implementation
	@Override
	protected void loadUrl(String url)
	{
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url);
	}

	@Implementation
	protected int getProgress()
	{
		return 100;
	}
}
