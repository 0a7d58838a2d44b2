// Stand-in for the game's own manifest, which declares its launcher activity.
package com.evrivel.mobile.eossdk.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the game's own manifest: declares its launcher activity, so that
 * getLaunchIntentForPackage finds it.
 */
public final class GameManifest
{
	private GameManifest()
	{
	}

	public static void registerLauncher(Context context, Class<? extends Activity> launcher)
	{
		ComponentName component = new ComponentName(context, launcher);
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addActivityIfNotPresent(component);
		packageManager.addIntentFilterForActivity(component, main);
	}
}
