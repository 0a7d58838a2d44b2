/*
 * Tracks the overlay web browsers that are open, keyed by overlay id, and sends load, close,
 * display-settings and JavaScript requests to the right one. Load, end, evaluate and callback
 * requests are wrapped in FutureTasks and run on the activity's UI thread, while the
 * display-settings calls run on the caller's thread. Both maps are concurrent because the caller's
 * thread and the UI-thread tasks share them. A JavaScript call first records its callback id
 * against its overlay id. When the result comes back, InvokeJavascriptCallback removes that
 * record, checks the instance id and passes the result to the matching browser.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public final class EOSOverlayWidgetManager
{
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();
	/**
	 * Starts at 0, and getAndIncrement hands out 0, 1, 2 and so on, so each call gets a new id.
	 */
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();
	/**
	 * Holds one entry per pending JavaScript callback, added by StoreOverlayIdForCallback and
	 * removed by RetrieveOverlayIdForCallback.
	 */
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

	public boolean StoreOverlayIdForCallback(EOSOverlayId OverlayId, long CallbackId)
	{
		// putIfAbsent returns null only when the id was free. A duplicate callback id therefore
		// returns false and keeps the first overlay mapping.
		return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
	}

	public EOSOverlayId RetrieveOverlayIdForCallback(long CallbackId)
	{
		return CallbackBrowsers.remove(CallbackId);
	}

	public EOSOverlayBrowser FindBrowser(EOSOverlayId OverlayId)
	{
		return Browsers.get(OverlayId);
	}

	public boolean RegisterBrowser(EOSOverlayBrowser EosBrowser, EOSOverlayId OverlayId)
	{
		// Returns false without replacing anything when a browser is already registered under this
		// id.
		return Browsers.putIfAbsent(OverlayId, EosBrowser) == null;
	}

	public boolean UnregisterBrowser(EOSOverlayBrowser EosBrowser)
	{
		return Browsers.remove(EosBrowser.OverlayId) != null;
	}

	public long GetNextJavascriptCallbackId()
	{
		return NextJavascriptCallbackId.getAndIncrement();
	}

	public void OnExecuteJavascriptFunction(EOSOverlayId OverlayId, long CallbackId, String JavascriptFunction)
	{
		// A callback id that is already pending is rejected, and the function is never forwarded
		// to the native side.
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId))
		{
			EOSLog.Overlay.Error(
					OverlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", \n" + Log.getStackTraceString(new Exception()));
			return;
		}

		// The function is forwarded only after the mapping exists, so InvokeJavascriptCallback can
		// find the overlay when the result returns.
		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, JavascriptFunction);
	}

	public void LoadURL(EOSOverlayId OverlayId, String URL, String[] Cookies, String InitialData, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSOverlayWebviewDisplaySettings DisplaySettingsLocal = DisplaySettings;
		// A null argument is replaced by defaults, so the browser always receives a non-null
		// settings object.
		if (DisplaySettingsLocal == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");					
			DisplaySettingsLocal = new EOSOverlayWebviewDisplaySettings();
		}

		// The lambda below can only capture an effectively final variable, so the possibly
		// reassigned local is copied here.
		final EOSOverlayWebviewDisplaySettings DisplaySettingsFinal = DisplaySettingsLocal;
		FutureTask<Void> Task = new FutureTask<Void>(() -> {
			// Runs on the UI thread, where NewBrowser creates and registers the browser before the
			// URL is loaded into it.
			NewBrowser(OverlayId, URL, InitialData, DisplaySettingsFinal).LoadURL(URL, Cookies, DisplaySettingsFinal);
			return null;
		});

		EOSSDK.GetActivity().runOnUiThread(Task);
	}

	private EOSOverlayBrowser NewBrowser(EOSOverlayId OverlayId, String URL, String InitialData, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser != null)
		{
			EOSLog.Overlay.Warning(
					OverlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(URL));

			// The old browser is closed and unregistered first. Otherwise putIfAbsent in
			// RegisterBrowser would find the old entry and fail.
			Browser.EndWebview(false);
			UnregisterBrowser(Browser);
		}

		Browser = new EOSOverlayBrowser(EOSSDK.GetActivity(), OverlayId, InitialData, DisplaySettings);
		// A failure is only logged. The browser is still returned and loaded, but FindBrowser will
		// not return it.
		if (!RegisterBrowser(Browser, OverlayId))
		{
			EOSLog.Overlay.Error(
					OverlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
		}

		return Browser;
	}

	public void EndWebview(EOSOverlayId OverlayId, long RequestId)
	{

		FutureTask<Void> EndWebviewTask = new FutureTask<Void>(() -> {
			// The lookup runs inside the UI task. It therefore sees browsers registered by LoadURL
			// tasks posted earlier from the same thread.
			EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null)
			{
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
				return null;
			}

			Browser.EndWebview(false);
			UnregisterBrowser(Browser);

			return null;
		});

		EOSSDK.GetActivity().runOnUiThread(EndWebviewTask);
	}

	public boolean SetDisplaySettings(EOSOverlayId OverlayId, EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSOverlayWebviewDisplaySettings DisplaySettingsLocal = DisplaySettings;
		if (DisplaySettingsLocal == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");					
			DisplaySettingsLocal = new EOSOverlayWebviewDisplaySettings();
		}

		// Unlike the methods that post tasks, this lookup and update run on the caller's thread.
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
			return false;
		}

		Browser.SetDisplaySettings(DisplaySettingsLocal);

		return true;
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId OverlayId)
	{
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			return null;
		}

		return Browser.GetDisplaySettings();
	}

	public void EvaluateJS(EOSOverlayId OverlayId, long RequestId, String Javascript)
	{
		FutureTask<Boolean> Task = new FutureTask<Boolean>(() -> {
			EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null)
			{
				EOSLog.Overlay.Warning(
					OverlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + RequestId);
				return false;
			}

			return Browser.EvaluateJS(RequestId, true, Javascript);
		});

		EOSSDK.GetActivity().runOnUiThread(Task);
	}

	public void InvokeJavascriptCallback(String Arguments, long InstanceId, long CallbackId, boolean bWasSuccessful)
	{
		FutureTask<Boolean> Task = new FutureTask<Boolean>(() -> {
			// The entry is removed before the checks below, so the callback id is used up even
			// when they return false.
			EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(CallbackId);
			if (OverlayId == null)
			{
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
				return false;
			}

			// For example, if stored InstanceId is 1 and the caller passes 2, the task returns
			// false and the callback is dropped.
			if (OverlayId.InstanceId != InstanceId)
			{
				EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + OverlayId + ", CallbackId: " + CallbackId);
				return false;
			}

			EOSOverlayBrowser Browser = FindBrowser(OverlayId);
			if (Browser == null)
			{
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
				return false;
			}

			return Browser.InvokeJavascriptCallback(Arguments, CallbackId, bWasSuccessful);
		});

		EOSSDK.GetActivity().runOnUiThread(Task);
	}
}
