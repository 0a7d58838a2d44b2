// Stand-in for the web engine, which does not run here.
package com.evrivel.mobile.eossdk.stubs;

import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the web engine, which does not run here: Robolectric's WebView shadow, made to
 * finish every page it loads. loadUrl then runs the page-load client callbacks on the main looper,
 * and the progress reads 100 %. The page takes every touch handed to it. Every evaluated script is kept, in order; the page's answer is
 * given through the last evaluated callback.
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

	public final List<String> EvaluatedScripts = new ArrayList<>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback)
	{
		EvaluatedScripts.add(script);
		super.evaluateJavascript(script, callback);
	}

	@Implementation
	protected int getProgress()
	{
		return 100;
	}

	@Implementation(methodName = "onTouchEvent")
	protected boolean pageTakesTouch(MotionEvent event)
	{
		return true;
	}
}
