package com.evrivel.mobile.eossdk;

/**
 * A script that waits for the page to start before it is evaluated.
 */
final class EOSOverlayQueuedEvaluateJavascript
{
	public final long RequestId;
	public final boolean bWantsResult;
	public final String Source;

	public EOSOverlayQueuedEvaluateJavascript(long requestId, boolean wantsResult, String source)
	{
		RequestId = requestId;
		bWantsResult = wantsResult;
		Source = source;
	}
}
