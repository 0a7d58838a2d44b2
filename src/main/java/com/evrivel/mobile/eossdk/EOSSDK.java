package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK
{
	static Activity mActivity;
	/**
	 * Context in which the sdk was loaded
	 */
	static Context mContext;
	/**
	 * Web view currently being used to retrieve authorization code
	 */
	static WebView loginWebView;

	/**
	 * Custom tab things
	 */
	static CustomTabsClient mCustomTabsClient;
	static CustomTabsSession mCustomTabsSession;
	static CustomTabsIntent mCustomTabsIntent;

	static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";
	public static final String AuthKey = "AuthKey";
	public static final String AuthKeyTime = "AuthKeyTime";

	/**
	 * Tracks the state of the current login.
	 */
	static LoginState mLoginState = LoginState.NONE;

	public static String EOSUserAgent = "Unknown";

	/**
	 * Initializes the SDK with the given activity.
	 * @param activity
	 */
	public static void init(Activity activity)
	{
		mActivity = activity;
		// The application context is kept separately, but the keychain calls still pass mActivity.
		mContext = mActivity.getApplicationContext();

		// Establish Custom Tab Intent
		initCustomTabClient();

		Application app = mActivity.getApplication();

		if (app != null)
		{
			// Unregister the activity life cycle callbacks and then register them back.
			// This is done to remove the risk of a callback being registered
			// multiple times.
			app.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
			app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		}

		// Cache any login data that arrived before initialization
		if (!EOSAuthHandlerActivity.LoginData.isEmpty())
		{
			CacheLoginData();
		}

	}

	/**
	 * Set the Epic Online Services User Agent string to the string passed into this method.
	 */
	public static void setUserAgent(String InEOSUserAgent)
	{
		EOSUserAgent = InEOSUserAgent;
	}

	/**
	 * Returns the orientation of the activity's current configuration.
	 */
	public static int getDeviceOrientation()
	{
		return mActivity.getResources().getConfiguration().orientation;
	}

	/** Caches the login data into keychain
	 */
	static void CacheLoginData()
	{
		Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
		Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
		EOSAuthHandlerActivity.ResetData();
	}

	/** Checks if there is cached login data
	 * and if it's not expired
	 * @return
	 */
	static boolean HasCachedLoginData()
	{
		// ResetCachedLoginData writes empty strings, so an empty timestamp means nothing is
		// cached.
		String LoginDataTimeStr = Keychain_ReadValue(AuthKeyTime);
		// We need to check if there is any cached data
		// and its time stamp to determine if it's not expired
		if (LoginDataTimeStr == null || LoginDataTimeStr.isEmpty())
		{
			return false;
		}

		long CurrentTime = new Date().getTime();
		// Timestamps are milliseconds. Data cached at 10000 is still valid at 70000 and expired at
		// 70001, where the difference exceeds 60000. A non-numeric stored value makes parseLong
		// throw NumberFormatException to the caller.
		long CachedLoginDataTime = Long.parseLong(LoginDataTimeStr);

		// Check if the cached login data is more than a minute old
		if (CurrentTime - CachedLoginDataTime > 60000)
		{
			// Just reset the cached data since it's expired
			ResetCachedLoginData();
			return false;
		}

		return true;
	}

	/** Returns the cached login data
	 * @return
	 */
	static String GetCachedLoginData()
	{
		return Keychain_ReadValue(AuthKey);
	}

	static void ResetCachedLoginData()
	{
		// Empty strings are written rather than removing the keys. Readers treat empty the same as
		// missing.
		Keychain_WriteValue(AuthKey, "");
		Keychain_WriteValue(AuthKeyTime, "");
	}

	/**
	 * Complete a login that was initiated by {@linkplain EOSSDK#LaunchURL(String)}.
	 */
	static void CompleteLogin(String LoginData)
	{
		// Only the first completion or cancel after LaunchURL reaches auth. Later calls find a
		// state other than IN_PROGRESS and do nothing.
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.COMPLETED;

			auth(LoginData);
		}
	}

	/**
	 * Cancels a login that was initiated by {@linkplain EOSSDK#LaunchURL(String)}
	 */
	static void CancelLogin()
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.CANCELED;

			auth("auth?error=cancelled");
		}
	}

	/**
	 * Gets the OS version string.
	 * 
	 * @return The OS version string.
	 */
	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * Gets the current activity.
	 * 
	 * @return The current activity.
	 */
	public static Activity GetActivity()
	{
		return mActivity;
	}

	/**
	 * Gets the application context.
	 * 
	 * @return The application context.
	 */
	public static Context GetApplicationContext()
	{
		return mContext;
	}
	
	/**
	 * Read a value from the password store.
	 *
	 * @return The searched for value.
	 */
	public static String Keychain_ReadValue(String Key)
	{
		// A missing key and any failure both return the empty string, so callers cannot tell them
		// apart. The encrypted preferences and master key are opened again on every call.
		String ReadValue = "";
		try
		{
			ReadValue = EncryptedSharedPreferences.create(KEYCHAIN_PREFS_FILENAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), mActivity,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
				).getString(Key, "");
		}
		catch (Exception e)
		{
			EOSLog.EosInternal.Error("Keychain ReadValue failed. " + e.getMessage());
		}

		return ReadValue;
	}

	/**
	 * Write a value to the password store.
	 *
	 * @return True if successful, false otherwise.
	 */
	public static boolean Keychain_WriteValue(String Key, String Value)
	{
		// An exception returns false, as does a failed commit. commit writes synchronously.
		boolean Result = false;
		try
		{
			Result = EncryptedSharedPreferences.create(KEYCHAIN_PREFS_FILENAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), mActivity,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			    ).edit().putString(Key, Value).commit();
		}
		catch (Exception e)
		{
			EOSLog.EosInternal.Error("Keychain WriteValue failed. " + e.getMessage());
		}

		return Result;
	}

	static final 
	CustomTabsServiceConnection mConnection
		= new CustomTabsServiceConnection()
	{
		@Override
	    public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client)
	    {
			mCustomTabsClient = client;

	    	// Warmup and session failures are only logged. A null session later makes PrewarmURL
	    	// return CUSTOM_TAB_EXCEPTION.
	    	if (!mCustomTabsClient.warmup(0))
	    	{
	    		EOSLog.Eos.Warning("Custom Tab Client warmup failed");
	    	}
			else
			{
				EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
			}

	    	mCustomTabsSession = mCustomTabsClient.newSession(/*callback:*/null);
			if (mCustomTabsSession == null)
			{
				EOSLog.Eos.Error("Custom Tab Session failed");
			}
			else
			{
				EOSLog.EosInternal.Log("Custom Tab Session successful");
			}
	    }

		@Override
		public void onServiceDisconnected(@NonNull ComponentName name)
		{
			EOSLog.EosInternal.Log("Custom Tab service disconnected");

			// Clearing the intent sends LaunchURL to the ACTION_VIEW fallback until PrewarmURL
			// builds a new one.
			mCustomTabsClient = null;
			mCustomTabsSession = null;
			mCustomTabsIntent = null;
		}
	};

	final static 
	Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks 
		= new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
			}

			/**
			 * Callback for when the application is resumed between activities.
			 */
			@Override
			public void onActivityResumed(Activity activity)
			{
				// We need to save the last query if there is any
				if (!EOSAuthHandlerActivity.LoginData.isEmpty())
				{
					CacheLoginData();
				}

				// If there's no cached data we assume the login has been canceled
				if (!HasCachedLoginData())
				{
					// CancelLogin acts only while IN_PROGRESS, so resuming with no login pending
					// has no effect.
					CancelLogin();
				}
				else
				{
					// COMPLETED and CANCELED fall to the default branch. The cached data is then
					// left in place until it expires.
					switch (mLoginState)
					{
					// A login is in progress and login data was received
					case IN_PROGRESS:
						final String LoginData = GetCachedLoginData();
						CompleteLogin(LoginData);
						// We should reset the cached data
						ResetCachedLoginData();
						break;
					// Nothing to do
					case NONE:
						break;
					default:
						EOSLog.EosInternal.Error("Unhandled case: unknown login state");
						break;
					}
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
			}
		};

		/**
		 * Attempts to bind the custom tab service of a package that supports it.
		 */
	static void initCustomTabClient()
	{
		// A null package name skips binding, and the custom tab session stays null.
		final String packageName = getPackageNameToUse();
		if (packageName == null)
		{
			EOSLog.EosInternal.Log("No package found for binding custom tab service");
			return;
		}

		if (CustomTabsClient.bindCustomTabsService(mContext, packageName, mConnection))
		{
			EOSLog.EosInternal.Log("Custom tab bind successful");
		}
		else
		{
			EOSLog.EosInternal.Log("Custom tab bind fail");
		}
	}

	@SuppressWarnings("deprecation")
	@NonNull
	static List<ResolveInfo> getResolveInfoListDeprecated(Intent activityIntent, int flag)
	{
		PackageManager pm = mActivity.getPackageManager();
		return pm.queryIntentActivities(activityIntent, flag);
	}

	@NonNull
	static List<ResolveInfo> getResolveInfoList(Intent activityIntent, int flag)
	{
		PackageManager pm = mActivity.getPackageManager();
		// Android 13 (TIRAMISU) adds the ResolveInfoFlags overloads. Older versions take the int
		// flags directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return pm.queryIntentActivities(activityIntent, PackageManager.ResolveInfoFlags.of(flag));
		}
		else
		{
			return getResolveInfoListDeprecated(activityIntent, flag);
		}
	}

	@SuppressWarnings("deprecation")
	static boolean resolveServiceDeprecated(Intent serviceIntent)
	{
		PackageManager pm = mActivity.getPackageManager();
		return pm.resolveService(serviceIntent, 0) != null;
	}

	static boolean resolveService(Intent serviceIntent)
	{
		PackageManager pm = mActivity.getPackageManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return pm.resolveService(serviceIntent, PackageManager.ResolveInfoFlags.of(0)) != null;
		}
		else
		{
			return resolveServiceDeprecated(serviceIntent);
		}
	}

	/**
	 * Cached name of the package used for custom tabs
	 */
	private static String sPackageNameToUse;

	@Nullable
	static String getPackageNameToUse()
	{
	    // Only a found package is cached. A null result repeats the whole query on the next call.
	    if (sPackageNameToUse != null)
		{
			return sPackageNameToUse;
		}

	    final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
	    Intent activityIntent = new Intent()
	    	.setAction(Intent.ACTION_VIEW)
	    	.addCategory(Intent.CATEGORY_BROWSABLE)
	    	.setData(Uri.fromParts("http", "", null));

	    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. If none match,
	    // the query is repeated without that filter.
	    List<ResolveInfo> resolvedActivityList = getResolveInfoList(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolvedActivityList.isEmpty())
		{
			// Try again without flags
			resolvedActivityList = getResolveInfoList(activityIntent, 0);
		}

	    List<String> packagesSupportingCustomTabs = new ArrayList<>();
	    for (ResolveInfo info: resolvedActivityList)
		{
	        Intent serviceIntent = new Intent();
	        serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
	        serviceIntent.setPackage(info.activityInfo.packageName);
	        if (resolveService(serviceIntent))
			{
	            packagesSupportingCustomTabs.add(info.activityInfo.packageName);
	        }
	    }

	    if (packagesSupportingCustomTabs.isEmpty())
		{
			sPackageNameToUse = null;
		}
		else
		{
			// The first browser activity whose package also exposes the custom tabs service is
			// chosen.
			sPackageNameToUse = packagesSupportingCustomTabs.get(0);
		}

	    return sPackageNameToUse;
	}

	/**
	 * Reads the manufacturer property by reflection on the hidden SystemProperties class. Any
	 * reflection failure or a null value returns false.
	 */
	private static boolean isOculus() 
	{
	    try 
		{
	        @SuppressLint("PrivateApi") Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
	        Method getMethod = systemPropertiesClass.getMethod("get", String.class);
	        String systemManufacturer = (String)getMethod.invoke(systemPropertiesClass, "ro.product.manufacturer");

	        if (systemManufacturer != null)
	        {
				return systemManufacturer.equals("Oculus");
			}	
	    }
	    catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ex)
	    {
	        ex.printStackTrace();
	    }
	    
	    return false;
	}

	/**
	 * Get the Custom Tab ready for launching a given Url
	 * 
	 * @param Url The requested URL to launch
	 * 
	 * @return Value of the LaunchUrlResult
	 */
	public static long PrewarmURL(String Url)
	{
		// With no session, no custom tab intent is built, and LaunchURL uses the ACTION_VIEW
		// fallback.
		if (mCustomTabsSession == null)
		{
			EOSLog.Eos.Error("No Custom Tab Session available");
			return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
		}

		Uri ActivityUri = Uri.parse(Url);

		boolean PrewarmResult = mCustomTabsSession.mayLaunchUrl(ActivityUri, /*extras:*/null, /*otherLikelyBundles:*/null);
		EOSLog.Eos.Log(PrewarmResult ? "Prewarming URL successful" : "Failed to prewarm URL");

		CustomTabColorSchemeParams customTabColorScheme = new CustomTabColorSchemeParams.Builder()
			.setToolbarColor(mActivity.getResources().getColor(R.color.eos_customTabToolbarColor, null))
			.build();

		// LaunchURL opens a custom tab only once this intent exists, so it must be built here
		// first.
		mCustomTabsIntent = 
			new CustomTabsIntent.Builder(mCustomTabsSession)
				.setDefaultColorSchemeParams(customTabColorScheme)
				.setShowTitle(true)
				.build();

		mCustomTabsIntent.intent.addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

		Uri referer = Uri.parse("android-app://" + mActivity.getPackageName());
		mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, referer);

		return LaunchUrlResult.SUCCESS.Value();
	}

	/**
	 * Launches a URL in a custom tab if one is prepared, otherwise opens a browser window
	 * 
	 * @param URL The requested URL to launch
	 * 
	 * @return Value of the LaunchUrlResult
	 */
	public static long LaunchURL(String URL)
	{
		// Stays GENERIC_EXCEPTION if any exception other than ActivityNotFoundException is caught.
		int Result = LaunchUrlResult.GENERIC_EXCEPTION.Value();

		// Quick sanity check to validate the URL
		if (!URL.startsWith("https://"))
		{
			EOSLog.Eos.Error("Invalid URL format");
			return LaunchUrlResult.INVALID_URL.Value();
		}

		// Update the login state to let the SDK know the login is in progress
		mLoginState = LoginState.IN_PROGRESS;

		// The state is already IN_PROGRESS here, so CompleteLogin and the resume callback accept a
		// result. Early error returns below leave it at IN_PROGRESS.
		try 
		{
			isOculus();

			// Login data cached less than a minute ago completes the login at once without opening
			// a browser. The cache is then cleared so it is used only once.
			if (HasCachedLoginData())
			{
				final String LoginData = GetCachedLoginData();
				CompleteLogin(LoginData);
				// We should reset the cached data
				ResetCachedLoginData();
			}
			else if (mCustomTabsIntent != null)
			{
				//Launch a custom tab
				mCustomTabsIntent.launchUrl(mActivity, Uri.parse(URL));
			} 
			else
			{
				//If the custom tab is not available, start with Intent.ACTION_VIEW
				Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
				// NEW_TASK with MULTIPLE_TASK opens the browser in its own task. NO_HISTORY keeps
				// it off the back stack once the user leaves it.
				fallbackIntent.addFlags(
						Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						);

				// Ensure there is a suitable component to launch the intent.
				ComponentName ResolvedFallbackComponent = fallbackIntent.resolveActivity(mActivity.getPackageManager());
				// A null result means no activity handles the intent. Checking it first avoids an
				// ActivityNotFoundException from startActivity.
				if (ResolvedFallbackComponent == null)
				{
					EOSLog.Eos.Error("No browser found for intent");
					return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
				}
				else if (ResolvedFallbackComponent.getClassName().endsWith("ForwardIntentToParent"))
				{
					// The resolved component only forwards the intent to another profile
					int UserId = android.os.Process.myUid() / 100000;
					// Android UIDs are the user id times 100000 plus the app id. For example, UID
					// 1010123 gives user 10.
					EOSLog.Eos.Error("No browser found in current profile " + UserId);
					return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
				}

				mActivity.startActivity(fallbackIntent);
			}

			Result = LaunchUrlResult.SUCCESS.Value();
		}
		catch (ActivityNotFoundException e)
		{
			EOSLog.Eos.Error("Activity not found. " + e.getMessage());

			Result = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
		}
		catch (Exception e)
		{
			EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
		}

		return Result;
	}

	/**
	 * Passes the login result to the native SDK.
	 */
	public static native void auth(String authResults);

	/**
	 * LocalWeb client responsible for detecting when we receive the confirmation string, in
	 * order to cancel the web view.
	 */
	private static class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			String redirectUrl = request.getUrl().toString();
			// Any URL containing this text is passed whole to the native side, then the web view
			// is destroyed. Returning false lets the WebView handle the load itself.
			if (redirectUrl.contains("epic/auth?code="))
			{
				loginWebView.setVisibility(View.INVISIBLE);

				auth(redirectUrl);

				loginWebView.removeAllViews();
				loginWebView.destroy();
			}
			return false;
		}
	}
}
