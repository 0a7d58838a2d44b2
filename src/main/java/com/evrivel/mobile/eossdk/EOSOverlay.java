/*
 * Static entry points that forward requests for one overlay browser, identified by an instance id
 * and a browser id, to a single shared widget manager, and native callbacks through which the
 * browser reports status changes, script results, bridge calls and load outcomes back. Every
 * method except InvokeJavascriptCallback wraps the two ids in a new EOSOverlayId before
 * delegating, so the manager receives them as one value. The enabled-for-next-launch flag does not
 * go through the manager and is stored through EOSPreferences.
 */
package com.evrivel.mobile.eossdk;

public final class EOSOverlay
{
	public enum BrowserStatus
	{
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}

	/**
	 * Local Variables
	 */

	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	/**
	 * Overlay
	 */

	public static native void OnBrowserStatusChange(long uniqueInstanceId, long browserId, BrowserStatus status);
	/**
	 * Native callbacks invoked from the browser side; each carries the same two ids so the
	 * receiver can match the report to the browser it belongs to.
	 */
	public static native void OnExecuteJavascriptFunction(long uniqueInstanceId, long browserId, String argumentsString);
	public static native void OnEvaluateJavascriptResult(long uniqueInstanceId, long browserId, long requestId, String evalOutput);
	public static native void OnLoadURL(long uniqueInstanceId, long browserId, boolean bSuccess);

	public static boolean SetDisplaySettings(long uniqueInstanceId, long browserId, EOSOverlayWebviewDisplaySettings newSettings)
	{
		return WidgetManager.SetDisplaySettings(new EOSOverlayId(uniqueInstanceId, browserId), newSettings);
	}
	public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(long uniqueInstanceId, long browserId)
	{
		return WidgetManager.GetDisplaySettings(new EOSOverlayId(uniqueInstanceId, browserId));
	}
	/**
	 * `initialData` is a script that runs once the page starts.
	 */
	public static void LoadURL(long uniqueInstanceId, long browserId, String url, String[] cookies, String initialData, EOSOverlayWebviewDisplaySettings initialSettings)
	{
		WidgetManager.LoadURL(new EOSOverlayId(uniqueInstanceId, browserId), url, cookies, initialData, initialSettings);
	}
	public static void EndWebview(long uniqueInstanceId, long browserId, long requestId)
	{
		WidgetManager.EndWebview(new EOSOverlayId(uniqueInstanceId, browserId), requestId);
	}
	public static void EvaluateJS(long uniqueInstanceId, long browserId, long requestId, String source)
	{
		WidgetManager.EvaluateJS(new EOSOverlayId(uniqueInstanceId, browserId), requestId, source);
	}
	/**
	 * Takes no browser id, so unlike the other calls it passes the instance id to the manager
	 * unwrapped together with the callback id.
	 */
	public static void InvokeJavascriptCallback(String arguments, long uniqueInstanceId, long callbackId, boolean bWasSuccessful)
	{
		WidgetManager.InvokeJavascriptCallback(arguments, uniqueInstanceId, callbackId, bWasSuccessful);
	}

	public static boolean GetEnabledForNextLaunch()
	{
		return EOSPreferences.GetEnabledForNextLaunch();
	}

	public static void SetEnabledForNextLaunch(boolean newValue)
	{
		EOSPreferences.SetEnabledForNextLaunch(newValue);
	}
}
