// Stand-in for a browser installed on the device, with its custom tabs service.
package com.evrivel.mobile.eossdk.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a browser installed on the device: a browser activity for http and https links
 * and, when asked, its custom tabs service, whose warmup, newSession and mayLaunchUrl succeed.
 */
public final class BrowserStandIn extends ICustomTabsService.Stub
{
	public static final String PACKAGE = "org.example.browser";
	public static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
	public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");

	/**
	 * Installs the browser; with bCustomTabs, also its custom tabs service, bound by the next
	 * bindService for it.
	 */
	public static void install(Application application, boolean bCustomTabs)
	{
		ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addCategory(Intent.CATEGORY_BROWSABLE);
		links.addDataScheme("http");
		links.addDataScheme("https");
		packageManager.addActivityIfNotPresent(ACTIVITY);
		packageManager.addIntentFilterForActivity(ACTIVITY, links);
		// Without custom tabs, the browser still resolves http and https view intents, but no
		// service is declared for the custom tabs connection action.
		if (!bCustomTabs)
		{
			return;
		}

		packageManager.addServiceIfNotPresent(SERVICE);
		packageManager.addIntentFilterForService(SERVICE, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
		Intent bindIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, SERVICE, new BrowserStandIn());
	}

	@Override
	public boolean warmup(long flags)
	{
		return true;
	}

	/**
	 * Any callback, even null, gets a session; the callback is not kept, so the browser never
	 * calls back.
	 */
	@Override
	public boolean newSession(ICustomTabsCallback callback)
	{
		return true;
	}

	@Override
	public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras)
	{
		return true;
	}

	@Override
	public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
	{
		return true;
	}

	/**
	 * From here on, each call returns null, false or -1 without reading its arguments.
	 */
	@Override
	public Bundle extraCommand(String commandName, Bundle args)
	{
		return null;
	}

	@Override
	public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle)
	{
		return false;
	}

	@Override
	public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin)
	{
		return false;
	}

	@Override
	public boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri postMessageOrigin, Bundle extras)
	{
		return false;
	}

	@Override
	public int postMessage(ICustomTabsCallback callback, String message, Bundle extras)
	{
		return -1;
	}

	@Override
	public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras)
	{
		return false;
	}

	@Override
	public boolean receiveFile(ICustomTabsCallback callback, Uri uri, int purpose, Bundle extras)
	{
		return false;
	}

	@Override
	public boolean isEngagementSignalsApiAvailable(ICustomTabsCallback callback, Bundle extras)
	{
		return false;
	}

	@Override
	public boolean setEngagementSignalsCallback(ICustomTabsCallback callback, IBinder engagementSignalsCallback, Bundle extras)
	{
		return false;
	}
}
