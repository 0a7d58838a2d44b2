package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object that pages reach as "eosBridgeJs". It hands their calls of native functions to the
 * native side through the widget manager.
 */
public final class EOSOverlayJavascriptInterface
{
	public final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(EOSOverlayId overlayId)
	{
		OverlayId = overlayId;
	}

	/**
	 * Runs a native function. The arguments are a JSON object, to which the callback id is added
	 * under "callbackId"; the native side answers through
	 * {@linkplain EOSOverlay#InvokeJavascriptCallback}, which resolves the page's promise for that id.
	 *
	 * @return The callback id, or -1 when the arguments are not a JSON object.
	 */
	@JavascriptInterface
	public long ExecuteJavascriptFunction(String argumentsString)
	{
		final long CallbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
		try
		{
			JSONObject Arguments = new JSONObject(argumentsString);
			Arguments.put("callbackId", CallbackId);
			EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, Arguments.toString());
		}
		catch (JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayJavascriptInterface.ExecuteJavascriptFunction, JSONObject error: " + EOSLog.Redact(e.toString()));
			return -1;
		}

		return CallbackId;
	}
}
