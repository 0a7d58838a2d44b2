/*
 * Checks what creating GameActivity does through EOSSDK.init: it keeps the activity and the
 * application context and registers lifecycle callbacks that act on a pending login. Also checks
 * what the library ships: the login scheme in the manifest opens EOSAuthHandlerActivity, and the
 * toolbar color, close icon and backup rules resolve as resources.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.evrivel.mobile.eossdk.example.GameActivity;
import com.evrivel.mobile.eossdk.stubs.NativeSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKInitTest
{
	@Before
	public void setUp() throws Exception
	{
		StaticState.reset();
	}

	@Test
	public void initKeepsActivityAndContextAndRegistersLifecycleCallbacks()
	{
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();

		assertSame(game.get(), EOSSDK.GetActivity());
		assertSame(game.get().getApplicationContext(), EOSSDK.GetApplicationContext());

		// A resume with a login pending and nothing received reaches the callbacks, which cancel it.
		EOSSDK.mLoginState = LoginState.IN_PROGRESS;
		game.start().resume();
		// The cancellation reaches the native SDK as a single auth call whose data carries
		// error=cancelled.
		assertEquals(List.of("auth(auth?error=cancelled)"), NativeSdk.Calls);
	}

	@Test
	public void manifestSchemeOpensAuthHandlerAndIdsResolvePackagedResources() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String scheme = context.getString(R.string.eos_login_protocol_scheme);
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://auth?code=1"))
				.addCategory(Intent.CATEGORY_BROWSABLE);

		// BROWSABLE and VIEW together match what a browser sends for the redirect.
		ResolveInfo handler = context.getPackageManager().resolveActivity(redirect, 0);
		assertEquals(EOSAuthHandlerActivity.class.getName(), handler.activityInfo.name);

		assertEquals(0xff272727, context.getColor(R.color.eos_customTabToolbarColor));
		assertNotNull(context.getDrawable(R.drawable.close_24px));
		XmlResourceParser rules = context.getResources().getXml(R.xml.eossdk_backup_rules);
		// Skips parser events up to the first exclude start tag; that rule keeps the keychain
		// preferences file out of backups.
		while (rules.next() != XmlPullParser.START_TAG || !rules.getName().equals("exclude"))
		{
		}
		assertEquals("EOS_KeychainPreferences.xml", rules.getAttributeValue(null, "path"));
	}
}
