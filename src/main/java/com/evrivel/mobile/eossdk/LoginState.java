package com.evrivel.mobile.eossdk;

/**
 * State of the login started by {@linkplain EOSSDK#LaunchURL(String)}.
 */
enum LoginState
{
	NONE,
	IN_PROGRESS,
	COMPLETED,
	CANCELED
}
