/*
 * Covers sign-in through EOSSDK: the keychain, Custom Tabs prewarm and launch, the fallbacks when
 * no tab or no browser is available, and the redirect handled by EOSAuthHandlerActivity, including
 * a redirect that arrives before the game has started. Each test resets static state, registers
 * GameActivity as the launcher, and installs the browser setup it needs before startGame, because
 * the game's onCreate runs EOSSDK.init. Login data reaches the native SDK as a single auth(...)
 * entry in NativeSdk.Calls, either on resume after a redirect or at once from LaunchURL when
 * cached data under a minute old is found.
 */
package com.evrivel.mobile.eossdk;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.mobile.eossdk.example.GameActivity;
import com.evrivel.mobile.eossdk.stubs.BrowserStandIn;
import com.evrivel.mobile.eossdk.stubs.GameManifest;
import com.evrivel.mobile.eossdk.stubs.NativeSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKSignInTest
{
	/**
	 * Uses the scheme that the manifest maps to EOSAuthHandlerActivity; redirect() asserts that it
	 * resolves there.
	 */
	private static final String REDIRECT = "eos.placeholder://auth?code=abc";

	private Application application;

	@Before
	public void setUp() throws Exception
	{
		StaticState.reset();
		application = RuntimeEnvironment.getApplication();
		GameManifest.registerLauncher(application, GameActivity.class);
	}

	/**
	 * setup() creates, starts and resumes the game; idling the main looper then runs work posted
	 * during init, such as the Custom Tabs connection that the prewarm test checks.
	 */
	private ActivityController<GameActivity> startGame()
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		shadowOf(application.getMainLooper()).idle();
		return game;
	}

	private EOSAuthHandlerActivity redirect()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT)).addCategory(Intent.CATEGORY_BROWSABLE);
		String handler = application.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(EOSAuthHandlerActivity.class.getName(), handler);
		return Robolectric.buildActivity(EOSAuthHandlerActivity.class, intent).create().get();
	}

	@Test
	public void keychainStoresValuesEncrypted() throws Exception
	{
		startGame();

		// A key never written reads back as an empty string, not null.
		assertTrue(EOSSDK.Keychain_WriteValue("token", "s3cret-value"));
		assertEquals("s3cret-value", EOSSDK.Keychain_ReadValue("token"));
		assertEquals("", EOSSDK.Keychain_ReadValue("never-written"));

		// Neither the value nor the key name may appear in the stored XML.
		File file = new File(application.getApplicationInfo().dataDir, "shared_prefs/EOS_KeychainPreferences.xml");
		String stored = new String(Files.readAllBytes(file.toPath()));
		assertFalse(stored.contains("s3cret-value"));
		assertFalse(stored.contains("token"));
	}

	@Test
	public void prewarmBuildsTheCustomTabOfTheBoundBrowser()
	{
		BrowserStandIn.install(application, true);
		startGame();
		assertNotNull(EOSSDK.mCustomTabsClient);
		assertNotNull(EOSSDK.mCustomTabsSession);

		// The built intent targets the bound browser's package and carries the library's toolbar
		// color.
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL("https://example.org/signin"));
		assertEquals(BrowserStandIn.PACKAGE, EOSSDK.mCustomTabsIntent.intent.getPackage());
		assertEquals(0xff272727, EOSSDK.mCustomTabsIntent.intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
	}

	@Test
	public void prewarmWithoutCustomTabsFails()
	{
		BrowserStandIn.install(application, false);
		startGame();

		// Without Custom Tabs support the prewarm fails and leaves no intent.
		assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL("https://example.org/signin"));
		assertNull(EOSSDK.mCustomTabsIntent);
	}

	@Test
	public void launchOpensThePrewarmedCustomTab()
	{
		BrowserStandIn.install(application, true);
		GameActivity game = startGame().get();
		EOSSDK.PrewarmURL("https://example.org/signin");

		// LaunchURL opens the prewarmed tab in the browser's package and marks the login
		// IN_PROGRESS.
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL("https://example.org/signin"));
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(BrowserStandIn.PACKAGE, started.getPackage());
		assertEquals("https://example.org/signin", started.getDataString());
		assertEquals(LoginState.IN_PROGRESS, EOSSDK.mLoginState);
	}

	@Test
	public void launchRefusesUrlsThatAreNotHttps()
	{
		GameActivity game = startGame().get();

		// An http URL is refused before anything starts, and the login state stays NONE.
		assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://example.org/signin"));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(LoginState.NONE, EOSSDK.mLoginState);
	}

	@Test
	public void launchWithoutCustomTabFallsBackToTheBrowserActivity()
	{
		BrowserStandIn.install(application, false);
		GameActivity game = startGame().get();

		// Falls back to an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK and still returns
		// SUCCESS.
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL("https://example.org/signin"));
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.org/signin", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void launchWithNoBrowserAtAllFails()
	{
		GameActivity game = startGame().get();

		// No browser setup is installed, so LaunchURL returns RESOLVE_ACTIVITY_EXCEPTION and
		// starts nothing.
		assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL("https://example.org/signin"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void redirectThenResumeCompletesTheLoginOnce()
	{
		BrowserStandIn.install(application, false);
		ActivityController<GameActivity> game = startGame();
		EOSSDK.LaunchURL("https://example.org/signin");
		// Pausing first matches the game going behind the browser before the redirect arrives.
		game.pause();

		EOSAuthHandlerActivity handler = redirect();
		assertEquals(REDIRECT, EOSAuthHandlerActivity.LoginData);
		assertEquals(GameActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
		assertTrue(handler.isFinishing());

		// The first resume delivers the redirect; the second pause and resume adds nothing, so
		// there is a single auth call, the state is COMPLETED and no cached login data is left.
		game.resume();
		game.pause().resume();
		assertEquals(List.of("auth(" + REDIRECT + ")"), NativeSdk.Calls);
		assertEquals(LoginState.COMPLETED, EOSSDK.mLoginState);
		assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
	}

	@Test
	public void redirectBeforeInitIsCachedAndCompletesTheNextLaunchAtOnce()
	{
		// The handler starts the game even when the redirect arrives before any game has run.
		assertNotNull(shadowOf(redirect()).getNextStartedActivity());
		GameActivity game = startGame().get();
		// Once the game has started, LoginData is empty and the redirect is kept in the keychain
		// under AuthKey.
		assertEquals("", EOSAuthHandlerActivity.LoginData);
		assertEquals(REDIRECT, EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));

		// LaunchURL uses the cached redirect at once: the native side receives it and no browser
		// is started.
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL("https://example.org/signin"));
		assertEquals(List.of("auth(" + REDIRECT + ")"), NativeSdk.Calls);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void cachedLoginDataExpiresAfterAMinute()
	{
		startGame();
		// Data written 55000 ms ago still counts as cached; data written 60001 ms ago is expired,
		// and the check also clears AuthKey.
		long now = new Date().getTime();
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(now - 55000));
		assertTrue(EOSSDK.HasCachedLoginData());

		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(now - 60001));
		assertFalse(EOSSDK.HasCachedLoginData());
		assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));

		// Expired data is not used: the launch goes to the browser.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(now - 120000));
		// With the data expired and no browser set up, LaunchURL fails to resolve a browser and
		// sends nothing to the native side.
		assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL("https://example.org/signin"));
		assertTrue(NativeSdk.Calls.isEmpty());
	}
}
