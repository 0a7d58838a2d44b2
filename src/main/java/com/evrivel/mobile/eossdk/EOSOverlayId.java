package com.evrivel.mobile.eossdk;

/**
 * Identifies one overlay browser by the pair (InstanceId, BrowserId). Two ids with the same pair are
 * equal, so a new one built for each call finds the same browser.
 */
public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long instanceId, long browserId)
	{
		InstanceId = instanceId;
		BrowserId = browserId;
	}

	/**
	 * The log prefix for an overlay whose browser is not known, followed by a space.
	 */
	public static String UnknownBrowserIdString(long InstanceId)
	{
		return "[Overlay " + InstanceId + ":?] ";
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof EOSOverlayId))
		{
			return false;
		}
		EOSOverlayId otherId = (EOSOverlayId)other;
		return InstanceId == otherId.InstanceId && BrowserId == otherId.BrowserId;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(InstanceId) * 31 + Long.hashCode(BrowserId);
	}

	@Override
	public String toString()
	{
		return "[Overlay " + InstanceId + ":" + BrowserId + "]";
	}
}
