// Stand-in for the native SDK (outside code): records the calls of the library's native methods.
package com.evrivel.mobile.eossdk.stubs;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native SDK, which implements the library's native methods. These Robolectric
 * shadows record every call with its arguments, in order, for the example and the tests to read.
 */
public final class NativeSdk
{
	public static final List<String> Calls = new CopyOnWriteArrayList<>();

	private NativeSdk()
	{
	}

	@Implements(EOSSDK.class)
	public static final class ShadowEOSSDK
	{
		@Implementation
		protected static void auth(String authResults)
		{
			Calls.add("auth(" + authResults + ")");
		}
	}

	@Implements(EOSOverlay.class)
	public static final class ShadowEOSOverlay
	{
		@Implementation
		protected static void OnBrowserStatusChange(long uniqueInstanceId, long browserId, EOSOverlay.BrowserStatus status)
		{
			Calls.add("OnBrowserStatusChange(" + uniqueInstanceId + ", " + browserId + ", " + status + ")");
		}

		@Implementation
		protected static void OnExecuteJavascriptFunction(long uniqueInstanceId, long browserId, String argumentsString)
		{
			Calls.add("OnExecuteJavascriptFunction(" + uniqueInstanceId + ", " + browserId + ", " + argumentsString + ")");
		}

		@Implementation
		protected static void OnEvaluateJavascriptResult(long uniqueInstanceId, long browserId, long requestId, String evalOutput)
		{
			Calls.add("OnEvaluateJavascriptResult(" + uniqueInstanceId + ", " + browserId + ", " + requestId + ", " + evalOutput + ")");
		}

		@Implementation
		protected static void OnLoadURL(long uniqueInstanceId, long browserId, boolean bSuccess)
		{
			Calls.add("OnLoadURL(" + uniqueInstanceId + ", " + browserId + ", " + bSuccess + ")");
		}
	}
}
