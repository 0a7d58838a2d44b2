package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;

/**
 * The WebView cookies of the overlays. Each callback receives true when all succeeded.
 */
public final class EOSCookies
{
	private EOSCookies()
	{
	}

	public static void RemoveAllCookies(ValueCallback<Boolean> callback)
	{
		// The platform's value only tells whether any cookie was there to remove.
		CookieManager.getInstance().removeAllCookies(bAnyRemoved -> callback.onReceiveValue(true));
	}

	public static void SetCookies(String url, List<String> cookies, ValueCallback<Boolean> callback)
	{
		if (cookies.isEmpty())
		{
			callback.onReceiveValue(true);
			return;
		}

		final CookieManager Manager = CookieManager.getInstance();
		final int[] Pending = { cookies.size() };
		final boolean[] bAllSet = { true };
		for (String cookie : cookies)
		{
			Manager.setCookie(url, cookie, bWasSet -> {
				bAllSet[0] &= Boolean.TRUE.equals(bWasSet);
				if (--Pending[0] == 0)
				{
					Manager.flush();
					callback.onReceiveValue(bAllSet[0]);
				}
			});
		}
	}
}
