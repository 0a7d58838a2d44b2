package com.evrivel.mobile.eossdk;

/**
 * Receives the page events of an overlay's WebView from {@linkplain EOSOverlayWebViewClient}.
 */
public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted();

	void onPageFinished();

	void onRenderProcessGone();
}
