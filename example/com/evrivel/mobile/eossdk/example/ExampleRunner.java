/*
 * Passes up to three command-line arguments to the example as system properties, runs the Example
 * test through JUnitCore, prints each failure's trace and exits with status 0 or 1. The test
 * installs the key store, browser and launcher setup on the application before it creates
 * GameActivity, whose onCreate calls EOSSDK.init, so every later EOSSDK and EOSOverlay call
 * follows that init. It then writes and reads a keychain value, prewarms and launches the sign-in
 * URL, and plays the browser's redirect through EOSAuthHandlerActivity before resuming the game.
 * Last, it drives one overlay through loading, display settings, script evaluation, the
 * eosBridgeJs bridge and a tap on the close button. NativeSdk.Calls is shared, and it is cleared
 * after each print so each step lists only the calls it caused.
 */
package com.evrivel.mobile.eossdk.example;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.evrivel.mobile.eossdk.EOSAuthHandlerActivity;
import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayClosedButton;
import com.evrivel.mobile.eossdk.EOSOverlayJavascriptInterface;
import com.evrivel.mobile.eossdk.EOSOverlayWebView;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.evrivel.mobile.eossdk.EOSSDK;
import com.evrivel.mobile.eossdk.R;
import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStandIn;
import com.evrivel.mobile.eossdk.stubs.BrowserStandIn;
import com.evrivel.mobile.eossdk.stubs.GameManifest;
import com.evrivel.mobile.eossdk.stubs.NativeSdk;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the library as a game and the native SDK would, under Robolectric, which stands in for
 * Android here, and prints what each call returned.
 * Arguments, all optional: a keychain value, a sign-in URL, an overlay URL.
 */
public final class ExampleRunner
{
	public static void main(String[] args)
	{
		// Arguments map by position: the first sets example.value, the second the sign-in URL and
		// the third the overlay URL. Extra arguments are ignored, and missing ones leave the
		// defaults that signIn and overlay read.
		String[] names = { "example.value", "example.signInUrl", "example.overlayUrl" };
		for (int i = 0; i < args.length && i < names.length; i++)
		{
			System.setProperty(names[i], args[i]);
		}

		// The properties must be set before this call, because the test reads them with
		// System.getProperty while it runs.
		Result result = JUnitCore.runClasses(Example.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		// Robolectric leaves threads running, for which the launcher would wait.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class Example
	{
		/**
		 * Prints step and result joined by a colon; the result is converted by string
		 * concatenation, so a null prints as null.
		 */
		private static void print(String step, Object result)
		{
			System.out.println(step + ": " + result);
		}

		/**
		 * Clearing after printing makes the next step's list start empty; without it, earlier
		 * calls would be printed again.
		 */
		private static void printNativeCalls()
		{
			for (String call : NativeSdk.Calls)
			{
				System.out.println("  native SDK received " + call);
			}
			NativeSdk.Calls.clear();
		}

		/**
		 * Runs what is queued on the main looper now, so work posted by the calls before it has
		 * happened by the next print.
		 */
		private static void idle()
		{
			shadowOf(Looper.getMainLooper()).idle();
		}

		@Test
		public void run()
		{
			Application application = RuntimeEnvironment.getApplication();
			// These are installed before the game activity is built, so the init run by its
			// onCreate finds them.
			AndroidKeyStoreStandIn.install();
			BrowserStandIn.install(application, true);
			GameManifest.registerLauncher(application, GameActivity.class);

			// The game starts: its launcher activity calls EOSSDK.init.
			ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
			// setup() runs create, start and resume; idle then finishes work queued during init
			// before the getters are read.
			idle();
			print("GetOSVersion", EOSSDK.GetOSVersion());
			print("getDeviceOrientation", EOSSDK.getDeviceOrientation());
			print("GetActivity", EOSSDK.GetActivity().getClass().getSimpleName());
			print("GetApplicationContext", EOSSDK.GetApplicationContext().getClass().getSimpleName());

			signIn(game);
			overlay(game.get());
		}

		private void signIn(ActivityController<GameActivity> game)
		{
			String value = System.getProperty("example.value", "example secret");
			print("Keychain_WriteValue(\"ExampleKey\", \"" + value + "\")", EOSSDK.Keychain_WriteValue("ExampleKey", value));
			print("Keychain_ReadValue(\"ExampleKey\")", EOSSDK.Keychain_ReadValue("ExampleKey"));

			String url = System.getProperty("example.signInUrl", "https://signin.example.org/authorize");
			print("PrewarmURL(" + url + ")", EOSSDK.PrewarmURL(url));
			print("LaunchURL(" + url + ")", EOSSDK.LaunchURL(url));
			// LaunchURL starts the browser from the game activity, so that activity's shadow holds
			// the Intent; getNextStartedActivity also takes it off the queue.
			Intent tab = shadowOf(game.get()).getNextStartedActivity();
			print("  started", tab.getPackage() + " " + tab.getData());

			// The browser redirects to the game's scheme, which the manifest gives the handler.
			String scheme = game.get().getString(R.string.eos_login_protocol_scheme);
			// BROWSABLE matches how a browser sends the redirect, and resolveActivity checks that
			// the manifest maps the scheme to the handler before the handler is built with this
			// Intent.
			Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://auth?code=example"))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			ResolveInfo handler = game.get().getPackageManager().resolveActivity(redirect, 0);
			print("redirect resolves to", handler.activityInfo.name);
			EOSAuthHandlerActivity auth = Robolectric.buildActivity(EOSAuthHandlerActivity.class, redirect).create().get();
			// The handler is expected to start the game activity again and to finish itself.
			print("  handler started", shadowOf(auth).getNextStartedActivity().getComponent().getShortClassName()
					+ ", finished: " + auth.isFinishing());
			// Pausing and resuming the game delivers the redirect's login data to the native SDK,
			// whose call printNativeCalls then shows.
			game.pause().resume();
			printNativeCalls();
		}

		private void overlay(GameActivity game)
		{
			// Overlay views are added as direct children of the decor view, and find searches only
			// that level.
			ViewGroup decor = (ViewGroup)game.getWindow().getDecorView();
			String url = System.getProperty("example.overlayUrl", "https://overlay.example.org/");
			EOSSDK.setUserAgent("ExampleGame/1.0");
			// Instance 1 and browser 1 form the overlay id that every later EOSOverlay call here
			// names; the page, cookies, user agent and initial script are read back in the print
			// below.
			EOSOverlay.LoadURL(1, 1, url, new String[] { "session=example" }, "window.example = true;", new EOSOverlayWebviewDisplaySettings());
			// Lets the page start, so the initial script has been evaluated before it is read.
			idle();
			EOSOverlayWebView webView = find(decor, EOSOverlayWebView.class);
			ShadowWebView page = shadowOf(webView);
			print("LoadURL(" + url + ")", "loaded " + page.getLastLoadedUrl() + ", cookies: "
					+ CookieManager.getInstance().getCookie(url) + ", user agent: " + webView.getSettings().getUserAgentString()
					+ ", initial script run: " + page.getLastEvaluatedJavascript());
			printNativeCalls();

			EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
			settings.ZIndex = 3;
			// GetDisplaySettings should then print the same settings object that was set here.
			print("SetDisplaySettings(ZIndex 3)", EOSOverlay.SetDisplaySettings(1, 1, settings));
			print("GetDisplaySettings", EOSOverlay.GetDisplaySettings(1, 1));

			// Request id 7 is returned with the result; the page's answer is played by calling the
			// recorded callback, which passes the JSON string on to the native SDK.
			EOSOverlay.EvaluateJS(1, 1, 7, "document.title");
			page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Example page\"");
			print("EvaluateJS(7, document.title)", "the page answered");
			printNativeCalls();

			EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface)page.getJavascriptInterface("eosBridgeJs");
			// A callbackId field is added to the JSON before it reaches the native side; the
			// returned id, or -1 for input that is not a JSON object, is the one
			// InvokeJavascriptCallback must name.
			long callbackId = bridge.ExecuteJavascriptFunction("{\"function\":\"example\"}");
			print("page calls eosBridgeJs", "callback id " + callbackId);
			printNativeCalls();
			// Instance 1 must match the overlay that made the call; the script evaluated to
			// resolve the page's promise is printed.
			EOSOverlay.InvokeJavascriptCallback("{\"answer\":42}", 1, callbackId, true);
			print("InvokeJavascriptCallback", page.getLastEvaluatedJavascript());

			EOSOverlayClosedButton close = find(decor, EOSOverlayClosedButton.class);
			// 15 px in from the origin lands inside the close button; a down and an up with no
			// move between count as a tap, which removes the overlay views.
			float x = close.GetOriginX() + 15, y = close.GetOriginY() + 15;
			long now = SystemClock.uptimeMillis();
			close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			print("tap on the close button", "overlay views left: " + (find(decor, EOSOverlayWebView.class) != null));
			printNativeCalls();
		}

		/**
		 * Returns the first direct child of the given type, or null when none matches; nested
		 * views are not searched.
		 */
		private static <T extends View> T find(ViewGroup parent, Class<T> type)
		{
			for (int i = 0; i < parent.getChildCount(); i++)
			{
				if (type.isInstance(parent.getChildAt(i)))
				{
					return type.cast(parent.getChildAt(i));
				}
			}
			return null;
		}
	}
}
