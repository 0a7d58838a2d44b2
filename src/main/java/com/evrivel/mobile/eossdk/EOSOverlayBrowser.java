/*
 * Owns one overlay WebView attached to the activity's root view, together with a background, a
 * loading bar and an optional close button, and reports its lifecycle to native code through
 * EOSOverlay. The constructor builds these views with the WebView hidden. LoadURL clears and sets
 * cookies asynchronously, applies display settings, reports OnLoadURL and starts the load. The
 * WebView client then calls onPageStarted, onPageFinished and onRenderProcessGone back into this
 * class. Scripts are queued until the first page start, beginning with the initial data script,
 * and then run in order. EndWebview destroys and nulls the views, after which the methods that
 * need the WebView return false or report failure.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/**
	 * Local Variables
	 */

	// WebView components.
	private EOSOverlayWebView webView;
	private EOSOverlayLoadingBar LoadingBar;				// To see the Loading message while the page loads
	private EOSOverlayClosedButton CloseButton;				// To hide the webview
	private EOSOverlayBackground WebViewBackground;			// To see the background of the webview

	/**
	 * Its InstanceId and BrowserId are sent with every native callback this class makes.
	 */
	public final EOSOverlayId OverlayId;

	/**
	 * False until the first onPageStarted, and while false EvaluateJS queues scripts instead of
	 * running them; nothing here sets it back to false.
	 */
	private boolean bReadyToEvaluateJavascript;
	/**
	 * Starts with the initial data script under request id 0 with no result wanted, so it runs
	 * ahead of every script queued later.
	 */
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

	/**
	 * Starts as a default settings object, so GetDisplaySettings has a value before the first
	 * SetDisplaySettings call.
	 */
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());
	/**
	 * Taken from the visibility of the settings passed to LoadURL, so the loading bar is shown
	 * only for loads that start visible.
	 */
	private boolean ShouldHaveLoadingBar = false;

	/**
	 * Constructor
	 */

	public EOSOverlayBrowser(Activity activity, EOSOverlayId overlayId, String initialData, EOSOverlayWebviewDisplaySettings initialSettings)
	{
		// Initialize inner state.
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(initialData));
		OverlayId = overlayId;
		DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(0, false, initialData));

		View contentView = activity.findViewById(android.R.id.content);
		// The root of the content view is the window's decor view; every overlay view is added
		// there so it can cover the whole window.
		ViewGroup decorView = (ViewGroup)contentView.getRootView();

		// Initialize visual components which includes the overlay and the loading bar.
		WebViewBackground = new EOSOverlayBackground(activity, decorView);

		// This is a static WebView setting, so it affects every WebView in the process, not just
		// this one.
		WebView.setWebContentsDebuggingEnabled(false);
		webView = new EOSOverlayWebView(activity, overlayId);
		// Page scripts reach the bridge object as window.eosBridgeJs.
		webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayId), "eosBridgeJs");
		// Keeps the platform default user agent and appends the SDK's own token after a single
		// space.
		webView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(activity) + String.format(" %s", EOSSDK.EOSUserAgent));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new EOSOverlayWebChromeClient(overlayId));
		// Passing this as the delegate is how onPageStarted, onPageFinished and
		// onRenderProcessGone below get called.
		webView.setWebViewClient(new EOSOverlayWebViewClient(overlayId, this));
		// Initialize the overlay properties
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setDomStorageEnabled(true);
		// With no outline provider the view casts no elevation shadow, even though its elevation
		// is changed in SetDisplaySettings.
		webView.setOutlineProvider(null);
		// Hide the window until it loads content.
		SetVisibility(webView, false);

		// The WebView fills the decor view; the safe-area listener below is the only place that
		// insets it, by setting margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		decorView.addView(webView, params);

		// Without bUseSafeArea no listener is installed and the WebView stays full-window, under
		// the system bars.
		if (initialSettings != null && initialSettings.bUseSafeArea)
		{
			ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
				Insets insets = windowInsets.getSystemWindowInsets();

				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.topMargin = insets.top;
				mlp.bottomMargin = insets.bottom;
				mlp.leftMargin = insets.left;
				mlp.rightMargin = insets.right;

				int orientation = activity.getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					// In portrait, keep the bottom margin at least as large as the navigation bar.
					int navigation_bar_height = GetNavigationBarHeight(activity, orientation);
					// Example: in portrait with a reported bottom inset of 0 and a navigation bar
					// dimen of 126 px, the bottom margin becomes 126; with an inset of 150 it
					// stays 150.
					mlp.bottomMargin = Math.max(mlp.bottomMargin, navigation_bar_height);
				}

				v.setLayoutParams(mlp);

				// The insets are returned unconsumed, so other views in the hierarchy still
				// receive them.
				return windowInsets;
			});
		}
		webView.invalidate();

		LoadingBar = new EOSOverlayLoadingBar(activity, decorView);
		// Put the webview's loading bar to front so that it is visible during load
		LoadingBar.bringToFront();

		// A failure here is only logged and leaves CloseButton null, and every later use of it
		// checks for null.
		try { CloseButton = new EOSOverlayClosedButton(activity, decorView, this); }
		catch (Exception e) { EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser close button error " + e); }
	}

	/**
	 * Overlay Properties
	 */

	public void SetVisibility(View view, boolean bVisible)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + bVisible);
		// Interaction state is switched together with visibility, so a hidden view also stops
		// being clickable, focusable and enabled.
		if (bVisible)
		{
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}

	private int GetNavigationBarHeight(Context context, int orientation)
	{
		Resources resources = context.getResources();
		// Looks the platform dimension up by name; getIdentifier returns 0 when it is not found,
		// and the method then returns a height of 0.
		@SuppressLint("InternalInsetResource") int id = resources.getIdentifier(
				orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
						"navigation_bar_height_landscape",
				"dimen",
				"android"
		);
		int navigation_bar_height = 0;

		if (id > 0)
		{
			navigation_bar_height = resources.getDimensionPixelSize(id);
		}
		return navigation_bar_height;
	}

	/**
	 * Overlay Cross Functions
	 */

	public void LoadURL(String url, String[] cookies, EOSOverlayWebviewDisplaySettings initialSettings)
	{
		// Each asynchronous step runs only after the previous one succeeds; a failed cookie step,
		// or a WebView ended while the callbacks were pending, reports OnLoadURL false and stops
		// there.
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(url) + ", Cookies: " + EOSLog.Redact(Arrays.toString(cookies)));

		// Clear existing cookies.
		EOSCookies.RemoveAllCookies((bWasSuccessful) -> {
			if (!bWasSuccessful)
			{
				EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
				return;
			}

			// Set cookies for initial web page load.
			List<String> cookieList = Arrays.asList(cookies);
			EOSCookies.SetCookies(url, cookieList, (bWasSuccessful2) -> {
				if (!bWasSuccessful2)
				{
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// EndWebview may have run while the cookie callbacks were pending, so the WebView
				// is checked again here.
				if (webView == null)
				{
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// Load initial web page.
				SetDisplaySettings(initialSettings);
				// Apart from this flag, the settings just stored decide whether the close button
				// and darkened background are shown below.
				ShouldHaveLoadingBar = initialSettings.bIsVisible;

				EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
				// Success is reported once the load is issued, before the page has loaded; later
				// page progress reaches this class through the client delegate methods.
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
				webView.loadUrl(url);

				if (LoadingBar != null && ShouldHaveLoadingBar)
				{
					LoadingBar.showLoadingBar();
				}
				if (CloseButton != null && GetDisplaySettings().bHasCloseButton)
				{
					CloseButton.showCloseButton();
				}
				if (WebViewBackground != null && GetDisplaySettings().bHasDarkenedBackground)
				{
					WebViewBackground.showBackground();
				}
			});
		});
	}

	public boolean EndWebview(boolean bDueToCrash)
	{
		// A second call returns false and sends no status, so a crash after a normal close does
		// not report twice.
		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}

		// Close the loading bar.
		LoadingBar.destroy();
		// Each component is nulled after it is destroyed so that later calls and callbacks see it
		// as gone.
		LoadingBar = null;

		// Close the close button.
		if (CloseButton != null)
		{
			CloseButton.destroy();
			CloseButton = null;
		}

		// Close the webview background.
		WebViewBackground.destroy();
		WebViewBackground = null;

		// Close the webview.
		webView.destroy();
		webView = null;

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bDueToCrash);
		// A render process crash is reported as CRASHED and every other end as CLOSED.
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bDueToCrash ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);

		return true;
	}

	public boolean EvaluateJS(long requestId, boolean bWantsResult, String source)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + bReadyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(source));

		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + requestId + ", bWantsResult: " + bWantsResult);
			return false;
		}

		// A queued script still returns true because it has been accepted; it runs, in queue
		// order, at the first page start.
		if (!bReadyToEvaluateJavascript)
		{
			DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(requestId, bWantsResult, source));
			return true;
		}

		// The result arrives asynchronously and is forwarded to native code only when the caller
		// asked for it.
		webView.evaluateJavascript(source, evalOutput -> {
			EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(evalOutput));

			if (bWantsResult)
			{
				EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, requestId, evalOutput);
			}
		});

		return true;
	}

	public boolean InvokeJavascriptCallback(String arguments, long callbackId, boolean bWasSuccessful)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + callbackId + ", IsSuccess: " + bWasSuccessful + ", ArgumentsString: " + EOSLog.Redact(arguments));

		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + callbackId);
			return false;
		}

		JSONObject json = new JSONObject();
		try
		{
			json.put("callbackId", callbackId);
			json.put("isSuccess", bWasSuccessful);

			// Builds resolveBridgePromise( {…,"arguments":ARGS}). Example: callbackId 5, success
			// true and arguments [1] give the JSON {"callbackId":5,"isSuccess":true}; the closing
			// brace is removed, then ,"arguments":[1]} and ) are appended. The arguments text is
			// inserted as it is, so it must already be a valid script expression.
			StringBuilder sb = new StringBuilder();
			sb.append("window.__eos_detail__.resolveBridgePromise( ");
			sb.append(json);
			sb.deleteCharAt(sb.length() - 1);
			sb.append(",\"arguments\":");
			sb.append(arguments);
			sb.append("}");
			sb.append(")");
			String source = sb.toString();

			// Request id -1 with no result wanted, since only the page-side promise needs the
			// outcome.
			return EvaluateJS(-1, false, source);
		}
		catch (JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Configuration Getters/Setters
	 */

	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings settings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + settings);

		// Store settings to return later.
		DisplaySettings.set(settings);

		// View changes must happen on the UI thread, so they are posted there as a task; the
		// caller does not wait for it and its boolean result is not read here.
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> {
			if (webView == null)
			{
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}

			// Check and apply settings that can affect UI here.
			SetVisibility(webView, settings.bIsVisible);
			// Bringing the close button forward after the WebView keeps it drawn on top.
			if (settings.bIsVisible)
			{
				// Ensure we bring this to the front if made visible!
				webView.bringToFront();
				if (CloseButton != null)
				{
					CloseButton.bringToFront();
				}
			}
			// Elevation is applied whether or not the view is visible, so a later change in
			// visibility keeps the same stacking.
			ViewCompat.setElevation(webView, settings.ZIndex);
			if (CloseButton != null)
			{
				// The close button sits slightly above the WebView; with ZIndex 2 its elevation is
				// 2.1.
				ViewCompat.setElevation(CloseButton, settings.ZIndex + 0.1f);
			}

			return webView.SetDisplaySettings(settings);
		});

		EOSSDK.GetActivity().runOnUiThread(task);
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return DisplaySettings.get();
	}

	@Override
	public void onPageStarted()
	{
		// Only the first page start flushes the queue; later page starts leave the queue alone.
		if (!bReadyToEvaluateJavascript)
		{
			bReadyToEvaluateJavascript = true;
			for (EOSOverlayQueuedEvaluateJavascript evaluateJS : DeferredEvaluateJSSource)
			{
				// The flag is already true, so each call runs its script at once instead of adding
				// back to the list being iterated.
				EvaluateJS(evaluateJS.RequestId, evaluateJS.bWantsResult, evaluateJS.Source);
			}

			DeferredEvaluateJSSource.clear();
		}
	}

	@Override
	public void onPageFinished()
	{
		// Remove loading bar
		if (LoadingBar != null)
		{
			// Runs at the end of every page load, so the bar is hidden again after navigations
			// within the overlay.
			LoadingBar.hideLoadingBar();
		}
	}

	@Override
	public void onRenderProcessGone()
	{
		// Losing the render process leaves the WebView unusable, so it is torn down and reported
		// as CRASHED.
		EndWebview(true /* bDueToCrash */);
	}
}
