package com.evrivel.mobile.eossdk;

/**
 * The library's loggers. Each writes to android.util.Log under its own tag.
 */
public final class EOSLog
{
	public static final class Logger
	{
		private final String Tag;

		Logger(String tag)
		{
			Tag = tag;
		}

		public void Log(String message)
		{
			android.util.Log.i(Tag, message);
		}

		public void Warning(String message)
		{
			android.util.Log.w(Tag, message);
		}

		public void Error(String message)
		{
			android.util.Log.e(Tag, message);
		}

		public void Verbose(String message)
		{
			android.util.Log.d(Tag, message);
		}

		public void VeryVerbose(String message)
		{
			android.util.Log.v(Tag, message);
		}
	}

	public static final Logger Eos = new Logger("EOSSDK");
	public static final Logger EosInternal = new Logger("EOSSDK-Internal");
	public static final Logger Overlay = new Logger("EOSOverlay");
	public static final Logger OverlayInternal = new Logger("EOSOverlay-Internal");

	private static final String RedactedValue = "<redacted>";

	private EOSLog()
	{
	}

	/**
	 * Keeps a value such as a URL, cookie, script or code out of the log.
	 */
	public static String Redact(String value)
	{
		return RedactedValue;
	}

	public static String RedactInt(int value)
	{
		return RedactedValue;
	}
}
