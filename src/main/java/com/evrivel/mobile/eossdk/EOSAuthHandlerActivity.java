package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Handles the sign-in redirect: it stores the redirect URI in static fields and brings the app's
 * main activity back to the front.
 */
public class EOSAuthHandlerActivity extends Activity
{
	public static String LoginData = "";
	public static long LoginDataTimestamp;

	public EOSAuthHandlerActivity()
	{
		// Each redirect launch creates a new instance, so this timestamp marks when the latest
		// redirect arrived. ResetData sets it back to 0.
		LoginDataTimestamp = new Date().getTime();
	}

	/**
	 * Resets data associated with the login data to initial values, should be called when the data is no longer needed
	 */
	public static void ResetData()
	{
		LoginData = "";
		LoginDataTimestamp = 0L;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PackageManager packageManager = getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
		if (intent == null)
		{
			EOSLog.Eos.Error("Failed to get application intent");
			// This returns before storing LoginData and before finishing, so this activity stays
			// open.
			return;
		}

		Intent authIntent = getIntent();
		Uri uri = authIntent.getData();
		// When the intent carries no URI, this stores an empty string, which is the same value
		// ResetData uses.
		LoginData = (uri != null) ? uri.toString() : "";

		// Make sure the existing main activity comes back to foreground.
		intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_SINGLE_TOP
		);
		startActivity(intent);
		// Removes this handler's whole task, not just the activity, so it does not stay in the
		// recent tasks list.
		finishAndRemoveTask();
	}
}
