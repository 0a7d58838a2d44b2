package com.evrivel.mobile.eossdk;

/**
 * Results of {@linkplain EOSSDK#PrewarmURL(String)} and {@linkplain EOSSDK#LaunchURL(String)}, as
 * the values returned to the native SDK.
 */
public enum LaunchUrlResult
{
	SUCCESS(0),
	INVALID_URL(1),
	CUSTOM_TAB_EXCEPTION(2),
	RESOLVE_ACTIVITY_EXCEPTION(3),
	ACTIVITY_NOT_FOUND_EXCEPTION(4),
	GENERIC_EXCEPTION(5);

	private final int Value;

	LaunchUrlResult(int value)
	{
		Value = value;
	}

	public int Value()
	{
		return Value;
	}
}
