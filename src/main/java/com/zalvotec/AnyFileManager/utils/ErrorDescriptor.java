/*
 * Builds one-line text descriptions of throwables for logs or reports: the class name, the message
 * in quotes when there is one, and the trace text that D.getTrace returns for the stack frames and
 * packagePrefix. getExceptionInfo can also add a bracketed block with the cause, device name, CPU
 * ABIs, OS release and SDK level, current thread id and the caller's extra text. If building the
 * text throws, appendShortError adds a short note about that failure, so the text written so far
 * is kept.
 */
package com.zalvotec.AnyFileManager.utils;

import android.os.Build;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

public class ErrorDescriptor
{
	public static String packagePrefix = "com.zalvotec.AnyFileManager.";

	/**
	 * The bracketed block, including additionalInfo, is added only when the flag is true. The
	 * cause is described by a recursive call with false, so only the first cause appears, with
	 * just its class, message and trace.
	 */
	protected static String getExceptionInfo(Throwable e, String additionalInfo, boolean excludeDeviceInfoEtc)
	{
		StringBuilder ret = new StringBuilder();

		try
		{
			ret.append(e.getClass().getName());

			if (e.getMessage() != null)
				ret.append(" \"" + e.getMessage() + "\"");

			ret.append(" at ");

			ret.append(D.getTrace(e.getStackTrace(), 0, packagePrefix));

			if (excludeDeviceInfoEtc == true)
			{
				ret.append(" [");

				ret.append("tool=");
				if (e.getCause() != null)
					ret.append(", cause=(" + getExceptionInfo(e.getCause(), null, false) + ")");

				ret.append(", " + "device=" + AH.getDeviceName());
				ret.append(", " + "platform=" + Build.CPU_ABI + "/" + Build.CPU_ABI2);
				ret.append(", " + "v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
				ret.append(", " + "t=" + Thread.currentThread().getId());

				if (additionalInfo != null)
				{
					ret.append(" | ");
					ret.append(additionalInfo);
				}

				ret.append(']');
			}
		}
		catch (Throwable t)
		{
			appendShortError(ret, "##", t);
		}

		return ret.toString();
	}

	/**
	 * Appends the marker, message and trace of a failure. If even that throws, it appends "####"
	 * and the second error's message, and ret keeps whatever had already been written.
	 */
	public static void appendShortError(StringBuilder ret, String shortFailedMessage,
			Throwable e)
	{
		try
		{
			ret.append(shortFailedMessage);
			ret.append(e.getMessage());
			ret.append('@');
			ret.append(D.getTrace(e.getStackTrace(), 0, packagePrefix));
		}
		catch (Throwable t)
		{
			ret.append("####" + t.getMessage());
		}
	}

	/**
	 * Strips prefix once from the start of s: unprefix("a.b.C", "a.b.") gives "C". Any other
	 * string comes back unchanged.
	 */
	public static String unprefix(String s, String prefix)
	{
		if (s.startsWith(prefix))
			return s.substring(prefix.length());
		else
			return s;
	}
}
