package com.mitevan.epim.shared.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for writing log lines.
 */
public class LoggerUtility {

	/**
	 * The current date and time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getCurrentDatetime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The stack trace of t as text.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
