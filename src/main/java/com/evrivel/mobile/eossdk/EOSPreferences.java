/*
 * Reads and writes one boolean, EnabledForNextLaunch, in the EOS_Preferences file, reached through
 * the application context that EOSSDK returns.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Overlay settings kept in the application's shared preferences.
 */
final class EOSPreferences
{
	static final String PREFS_FILENAME = "EOS_Preferences";
	static final String EnabledForNextLaunchKey = "EnabledForNextLaunch";

	private EOSPreferences()
	{
	}

	private static SharedPreferences GetPreferences()
	{
		return EOSSDK.GetApplicationContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}

	/**
	 * Enabled until set otherwise.
	 */
	static boolean GetEnabledForNextLaunch()
	{
		return GetPreferences().getBoolean(EnabledForNextLaunchKey, true);
	}

	static void SetEnabledForNextLaunch(boolean newValue)
	{
		// commit writes to disk before returning, unlike apply; its boolean result is ignored.
		GetPreferences().edit().putBoolean(EnabledForNextLaunchKey, newValue).commit();
	}
}
