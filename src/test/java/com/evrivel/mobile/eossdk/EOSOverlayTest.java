/*
 * Drives EOSOverlay through its static calls on a GameActivity built fresh for each test, then
 * checks the views added to the decor view, the WebView state recorded by RendererStandIn, and the
 * calls recorded in NativeSdk.Calls. Each test loads URL with two cookies and an initial script
 * under its own instance id and browser 1. idle() is the step that lets the page start: before it,
 * neither the initial script nor queued scripts have run, and only OnLoadURL has been reported.
 * call() builds the string the native SDK is expected to record for a call on that overlay.
 */
package com.evrivel.mobile.eossdk;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.evrivel.mobile.eossdk.example.GameActivity;
import com.evrivel.mobile.eossdk.stubs.NativeSdk;
import com.evrivel.mobile.eossdk.stubs.RendererStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayTest
{
	private static final String URL = "https://overlay.example.org/";
	// The widget manager is static: each test uses its own instance id.
	private static long NextInstance = 100;

	private GameActivity game;
	private ViewGroup decor;
	private long instance;

	@Before
	public void setUp() throws Exception
	{
		// Called before the activity is built, so the EOSSDK.init in its onCreate runs after the
		// reset.
		StaticState.reset();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		decor = (ViewGroup)game.getWindow().getDecorView();
		instance = NextInstance++;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects only direct children of the decor view, in child order.
	 */
	private <T extends View> List<T> views(Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (int i = 0; i < decor.getChildCount(); i++)
		{
			if (type.isInstance(decor.getChildAt(i)))
			{
				found.add(type.cast(decor.getChildAt(i)));
			}
		}
		return found;
	}

	private EOSOverlayWebView webView()
	{
		List<EOSOverlayWebView> found = views(EOSOverlayWebView.class);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * RendererStandIn is read as the shadow of the overlay WebView; it holds the loaded URL, the
	 * evaluated scripts, the client and the bridge object.
	 */
	private RendererStandIn page()
	{
		return Shadow.extract(webView());
	}

	/**
	 * Example: with instance 100, call("OnBrowserStatusChange", "CLOSED") gives
	 * OnBrowserStatusChange(100, 1, CLOSED); each argument is appended through its toString, so
	 * strings appear without quotes.
	 */
	private String call(String name, Object... arguments)
	{
		StringBuilder call = new StringBuilder(name + "(" + instance + ", 1");
		for (Object argument : arguments)
		{
			call.append(", ").append(argument);
		}
		return call.append(")").toString();
	}

	private void load()
	{
		// Null settings, which the first test expects to give default display settings.
		EOSOverlay.LoadURL(instance, 1, URL, new String[] { "a=1", "b=2" }, "init();", null);
	}

	/**
	 * Counts the four view types one overlay adds: WebView, loading bar, close button and
	 * background.
	 */
	private int overlayViews()
	{
		return views(EOSOverlayWebView.class).size() + views(EOSOverlayLoadingBar.class).size()
				+ views(EOSOverlayClosedButton.class).size() + views(EOSOverlayBackground.class).size();
	}

	@Test
	public void loadAddsTheOverlayAndReportsTheLoad()
	{
		EOSSDK.setUserAgent("Game/2.0");
		// A cookie for another site is set first, to show that the load clears it and leaves only
		// a=1 and b=2.
		CookieManager.getInstance().setCookie("https://other.example.org/", "old=1");
		load();

		EOSOverlayWebView webView = webView();
		assertEquals(URL, page().getLastLoadedUrl());
		// The game's user agent is appended to the platform default with one space between them.
		assertEquals(WebSettings.getDefaultUserAgent(game) + " Game/2.0", webView.getSettings().getUserAgentString());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(page().getJavascriptInterface("eosBridgeJs") instanceof EOSOverlayJavascriptInterface);
		assertEquals(4, overlayViews());
		assertEquals(View.VISIBLE, views(EOSOverlayBackground.class).get(0).getVisibility());
		assertEquals(View.VISIBLE, views(EOSOverlayLoadingBar.class).get(0).getVisibility());
		assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(URL));
		assertNull(CookieManager.getInstance().getCookie("https://other.example.org/"));
		assertEquals(new EOSOverlayWebviewDisplaySettings().toString(), EOSOverlay.GetDisplaySettings(instance, 1).toString());
		// Before idle, only OnLoadURL has been reported and no script has run, while the
		// background and loading bar are already visible.
		assertEquals(List.of(call("OnLoadURL", true)), NativeSdk.Calls);

		// After idle the page has started and finished: the initial script has run once,
		// BEGIN_LOAD and END_LOAD follow, and the loading bar is hidden.
		idle();
		assertEquals(List.of("init();"), page().EvaluatedScripts);
		assertEquals(List.of(call("OnLoadURL", true), call("OnBrowserStatusChange", "BEGIN_LOAD"),
				call("OnBrowserStatusChange", "END_LOAD")), NativeSdk.Calls);
		assertEquals(View.GONE, views(EOSOverlayLoadingBar.class).get(0).getVisibility());
	}

	@Test
	public void mainFrameErrorsAloneReportLoadError()
	{
		load();
		idle();
		NativeSdk.Calls.clear();
		WebViewClient client = page().getWebViewClient();
		WebResourceError error = new WebResourceError()
		{
			@Override
			public int getErrorCode()
			{
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription()
			{
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};

		// An error on a sub-resource, with isForMainFrame false, reports nothing; the same error
		// on the main frame reports LOAD_ERROR.
		client.onReceivedError(webView(), request(false), error);
		assertTrue(NativeSdk.Calls.isEmpty());
		client.onReceivedError(webView(), request(true), error);
		assertEquals(List.of(call("OnBrowserStatusChange", "LOAD_ERROR")), NativeSdk.Calls);
	}

	/**
	 * A minimal request for the error callback; only isForMainFrame varies.
	 */
	private static WebResourceRequest request(boolean bMainFrame)
	{
		return new WebResourceRequest()
		{
			@Override
			public Uri getUrl()
			{
				return Uri.parse(URL);
			}

			@Override
			public boolean isForMainFrame()
			{
				return bMainFrame;
			}

			@Override
			public boolean isRedirect()
			{
				return false;
			}

			@Override
			public boolean hasGesture()
			{
				return false;
			}

			@Override
			public String getMethod()
			{
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders()
			{
				return Map.of();
			}
		};
	}

	@Test
	public void secondLoadOnTheSameIdsClosesTheFirst()
	{
		load();
		idle();
		EOSOverlayWebView first = webView();
		NativeSdk.Calls.clear();

		// Reloading the same ids first reports CLOSED for the old browser, then leaves exactly one
		// set of four views with a new WebView.
		load();
		assertEquals(call("OnBrowserStatusChange", "CLOSED"), NativeSdk.Calls.get(0));
		assertEquals(4, overlayViews());
		assertFalse(first == webView());
	}

	@Test
	public void displaySettingsApplyToTheOpenOverlay()
	{
		load();
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bIsVisible = false;
		settings.ZIndex = 4;

		// Settings apply without idle and the same object is kept: bIsVisible false gives
		// INVISIBLE rather than GONE, the WebView's elevation equals ZIndex, and the close button
		// sits 0.1 above it.
		assertTrue(EOSOverlay.SetDisplaySettings(instance, 1, settings));
		assertSame(settings, EOSOverlay.GetDisplaySettings(instance, 1));
		assertEquals(View.INVISIBLE, webView().getVisibility());
		assertEquals(4f, webView().getElevation(), 0f);
		assertEquals(4.1f, views(EOSOverlayClosedButton.class).get(0).getElevation(), 0.001f);

		// Browser 2 is not open, so SetDisplaySettings returns false; an unknown instance reads
		// back as null.
		assertFalse(EOSOverlay.SetDisplaySettings(instance, 2, settings));
		assertNull(EOSOverlay.GetDisplaySettings(instance + 1000, 1));
	}

	@Test
	public void hitBoxTakesTouchesInsideItsEdgesOnly()
	{
		load();
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bHitBox = true;
		settings.HitBoxX = 10;
		settings.HitBoxY = 20;
		settings.HitBoxWidth = 100;
		settings.HitBoxHeight = 50;
		idle();
		EOSOverlay.SetDisplaySettings(instance, 1, settings);

		// Edges are inclusive: with X 10, width 100, Y 20 and height 50, touches at (10, 20) and
		// (110, 70) are taken, while x 9 and y 71 fall outside.
		assertTrue(touch(webView(), 10, 20));
		assertTrue(touch(webView(), 110, 70));
		assertFalse(touch(webView(), 9, 40));
		assertFalse(touch(webView(), 50, 71));
	}

	/**
	 * Calls onTouchEvent directly, without dispatch, and returns whether the view took the down
	 * event.
	 */
	private static boolean touch(View view, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		return view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void scriptsWaitForThePageStartThenRunAtOnce()
	{
		load();
		// Scripts sent before the page starts wait; after idle they run in order, right after the
		// initial script.
		EOSOverlay.EvaluateJS(instance, 1, 1, "first();");
		EOSOverlay.EvaluateJS(instance, 1, 2, "second();");
		assertTrue(page().EvaluatedScripts.isEmpty());

		idle();
		assertEquals(List.of("init();", "first();", "second();"), page().EvaluatedScripts);
		// The last callback belongs to request 2; its result string goes to the native side
		// unchanged, quotes included.
		page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"two\"");
		assertTrue(NativeSdk.Calls.contains(call("OnEvaluateJavascriptResult", 2, "\"two\"")));

		// Once the page has started, a new script runs at once, without idle.
		EOSOverlay.EvaluateJS(instance, 1, 3, "third();");
		assertEquals("third();", page().getLastEvaluatedJavascript());
		page().getLastEvaluatedJavascriptCallback().onReceiveValue("3");
		assertEquals(call("OnEvaluateJavascriptResult", 3, 3), NativeSdk.Calls.get(NativeSdk.Calls.size() - 1));
	}

	@Test
	public void bridgeCallReachesNativeSideAndItsAnswerResolvesThePromiseOnce()
	{
		load();
		idle();
		NativeSdk.Calls.clear();
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface)page().getJavascriptInterface("eosBridgeJs");

		// The bridge adds callbackId to the page's JSON and passes the id and that JSON to
		// OnExecuteJavascriptFunction.
		long callbackId = bridge.ExecuteJavascriptFunction("{\"name\":\"getFriends\"}");
		assertEquals(List.of(call("OnExecuteJavascriptFunction", "{\"name\":\"getFriends\",\"callbackId\":" + callbackId + "}")), NativeSdk.Calls);

		// The answer is wrapped in a resolveBridgePromise call with the id, isSuccess and
		// arguments; a second answer for the same id evaluates nothing, so each id resolves only
		// once.
		EOSOverlay.InvokeJavascriptCallback("[1,2]", instance, callbackId, true);
		assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + callbackId + ",\"isSuccess\":true,\"arguments\":[1,2]})",
				page().getLastEvaluatedJavascript());

		int evaluated = page().EvaluatedScripts.size();
		EOSOverlay.InvokeJavascriptCallback("[3]", instance, callbackId, true);
		assertEquals(evaluated, page().EvaluatedScripts.size());
	}

	@Test
	public void bridgeAnswerNamingAnotherInstanceIsRefused()
	{
		load();
		idle();
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface)page().getJavascriptInterface("eosBridgeJs");
		long callbackId = bridge.ExecuteJavascriptFunction("{}");
		int evaluated = page().EvaluatedScripts.size();

		// The callback id is right but the instance is not, so no script runs on the page.
		EOSOverlay.InvokeJavascriptCallback("[1]", instance + 1000, callbackId, true);
		assertEquals(evaluated, page().EvaluatedScripts.size());
	}

	@Test
	public void endRemovesTheOverlayAndReportsClosed()
	{
		load();
		idle();
		NativeSdk.Calls.clear();

		// Ending the overlay removes all four views and reports CLOSED once.
		EOSOverlay.EndWebview(instance, 1, 5);
		assertEquals(0, overlayViews());
		assertEquals(List.of(call("OnBrowserStatusChange", "CLOSED")), NativeSdk.Calls);

		// Unknown ids only warn.
		EOSOverlay.EndWebview(instance, 1, 6);
		// The count stays at one, so the repeated end reported nothing new.
		assertEquals(1, NativeSdk.Calls.size());
	}

	@Test
	public void tapOnTheCrossClosesWhileADragMovesIt()
	{
		load();
		idle();
		NativeSdk.Calls.clear();
		EOSOverlayClosedButton close = views(EOSOverlayClosedButton.class).get(0);
		float x = close.GetOriginX() + 15, y = close.GetOriginY() + 15;

		// A drag of (-100, +100) moves the button by that amount and neither closes it nor reports
		// anything; the second press below moves only 5 px and still counts as a tap that closes.
		press(MotionEvent.ACTION_DOWN, x, y);
		press(MotionEvent.ACTION_MOVE, x - 100, y + 100);
		press(MotionEvent.ACTION_UP, x - 100, y + 100);
		assertEquals(x - 100, close.GetOriginX() + 15, 0.001f);
		assertEquals(4, overlayViews());
		assertTrue(NativeSdk.Calls.isEmpty());

		x = close.GetOriginX() + 15;
		y = close.GetOriginY() + 15;
		press(MotionEvent.ACTION_DOWN, x, y);
		press(MotionEvent.ACTION_UP, x + 5, y + 5);
		assertEquals(0, overlayViews());
		assertEquals(List.of(call("OnBrowserStatusChange", "CLOSED")), NativeSdk.Calls);
	}

	private void press(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// The window sits 100 px below the screen's origin, as under a status bar.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y + 100, 0);
		event.offsetLocation(0, -100);
		// Dispatched through the decor view, so the touch reaches whichever overlay view takes it
		// there.
		decor.dispatchTouchEvent(event);
	}

	@Test
	public void lostRenderProcessEndsTheOverlayAsCrashed()
	{
		load();
		idle();
		NativeSdk.Calls.clear();
		RenderProcessGoneDetail detail = new RenderProcessGoneDetail()
		{
			@Override
			public boolean didCrash()
			{
				return true;
			}

			@Override
			public int rendererPriorityAtExit()
			{
				return 0;
			}
		};

		// The client returns true, treating the loss as handled; it removes the overlay and
		// reports CRASHED.
		assertTrue(page().getWebViewClient().onRenderProcessGone(webView(), detail));
		assertEquals(0, overlayViews());
		assertEquals(List.of(call("OnBrowserStatusChange", "CRASHED")), NativeSdk.Calls);
	}

	@Test
	public void enabledForNextLaunchIsKeptInSharedPreferences()
	{
		// Enabled when nothing is stored; the raw read uses true as its default, so only a stored
		// false passes.
		assertTrue(EOSOverlay.GetEnabledForNextLaunch());
		EOSOverlay.SetEnabledForNextLaunch(false);

		assertFalse(EOSOverlay.GetEnabledForNextLaunch());
		assertFalse(game.getSharedPreferences(EOSPreferences.PREFS_FILENAME, 0).getBoolean(EOSPreferences.EnabledForNextLaunchKey, true));
	}
}
