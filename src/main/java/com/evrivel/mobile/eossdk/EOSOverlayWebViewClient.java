/*
 * Relays page load events from the overlay web view to the delegate and reports browser status to
 * EOSOverlay under the overlay's instance and browser ids. A page start notifies the delegate and
 * then sends BEGIN_LOAD. A finish sends END_LOAD and then notifies the delegate, but only at full
 * progress. Load and HTTP errors report LOAD_ERROR only for the main frame, SSL errors cancel the
 * request, and loss of the render process is passed to the delegate.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class EOSOverlayWebViewClient extends WebViewClient
{
	public final EOSOverlayId OverlayId;
	private final EOSOverlayWebViewClientDelegate Delegate;

	public EOSOverlayWebViewClient(EOSOverlayId overlayId, EOSOverlayWebViewClientDelegate delegate)
	{
		OverlayId = overlayId;
		Delegate = delegate;
	}



	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));

		super.onPageStarted(view, url, favicon);
		// The delegate hears of a start before EOSOverlay does, while on finish the order is
		// reversed.
		Delegate.onPageStarted();
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);

	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));

		super.onPageFinished(webView, url);

		int progress = webView.getProgress();
		// Finish callbacks that arrive while progress is below 100 are only logged, so END_LOAD
		// and the delegate call wait for a finish at full progress.
		if(progress >= 100) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);

			Delegate.onPageFinished();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// Returning false lets the web view load every navigation itself.
		return false;

	}



	@Override
	public void onLoadResource(WebView view, String url) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));

		super.onLoadResource(view, url);
	}

	@Override
	public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
		EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWebViewClient.onReceivedError, IsMainFrame: " + request.isForMainFrame() + ", Request URL: " + EOSLog.Redact(request.getUrl().toString()) + ", Error Code: " + EOSLog.RedactInt(error.getErrorCode()) + ", Error: " + EOSLog.Redact(error.getDescription().toString()));
		super.onReceivedError(webView, request, error);
		// Failures of sub-resources such as images or scripts are only logged; only a main-frame
		// failure marks the load as failed.
		if (request.isForMainFrame()) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedHttpError, IsMainFrame: " + request.isForMainFrame() + ", Request URL: " + EOSLog.Redact(request.getUrl().toString()) + ", Error Status Code: " + EOSLog.RedactInt(errorResponse.getStatusCode()) + ", Error: " + EOSLog.Redact(errorResponse.getReasonPhrase()));
		super.onReceivedHttpError(webView, request, errorResponse);
		// Same rule as for load errors: only an HTTP error status on the main frame reports
		// LOAD_ERROR.
		if (request.isForMainFrame()) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedSslError, URL: " + EOSLog.Redact(error.getUrl()) + ", Primary Error: " + EOSLog.RedactInt(error.getPrimaryError()) + ", Error: " + EOSLog.Redact(error.toString()));
		// Cancelling rejects the request instead of proceeding past the certificate problem, and
		// this method sends no status of its own.
		handler.cancel();
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		// When didCrash is false the renderer was ended by the system rather than crashing, which
		// the log labels OOM.
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone, Browser termination unexpected. Sending crashed status, Detail: " + EOSLog.Redact(detail.toString()) + ", " + ((detail.didCrash()) ? "Unexpected crash" : "OOM"));
		super.onRenderProcessGone(view, detail);
		Delegate.onRenderProcessGone();
		// Since this is being handled, we signify that the app should not crash

		return true;
	}

}
