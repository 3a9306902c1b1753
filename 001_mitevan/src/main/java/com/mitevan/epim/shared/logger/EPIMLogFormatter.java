/*
 * Turns each log record into one line: timestamp with zone, short class name and method, the
 * formatted message, then the thread name in brackets. When the record carries a throwable, its
 * message and stack frames follow on tab-indented lines.
 */
package com.mitevan.epim.shared.logger;

import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class EPIMLogFormatter extends Formatter
{
	private static String lineSeperator = System.getProperty("line.separator");
	private static SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS Z" );

	@Override
	public String format(LogRecord rec)
	{
		StringBuffer buf = new StringBuffer(1000);
		buf.append( sdf.format( new Date( rec.getMillis() ) ));
		String className = rec.getSourceClassName();
		int lastDot = className.lastIndexOf('.');
		// Keeps only the text after the last dot, so "com.a.Foo" gives "Foo". A name with no dot
		// (index -1) or with only a leading dot (index 0) is kept whole from position 0.
		if(lastDot <= 0)
			lastDot = 0;
		else
			lastDot++;
		buf.append("  " + className.substring(lastDot));
		buf.append("." + rec.getSourceMethodName());
		buf.append(" - ");
		buf.append(formatMessage(rec));
		Throwable trowable = rec.getThrown();

		buf.append(" [");
		if(trowable == null)
		{
			buf.append(Thread.currentThread().getName());
		}
		else
		{
			String tName = Thread.currentThread().getName();
			if(tName != null)
			{
				// Only records with a throwable cut the thread name at its first '$', so "Pool$3"
				// becomes "Pool". Names without '$' are unchanged.
				int index = tName.indexOf('$');
				if(index != -1)
					tName = tName.substring(0, index);
			}
			buf.append(tName);
		}
		// end append thread name in [ ] //
		buf.append("] ");
		buf.append(lineSeperator);
		if(trowable != null)
		{
			String errMsg = trowable.getMessage();
			// A null or empty throwable message adds no line, so the "at" frames follow the header
			// line directly.
			if(errMsg != null && !errMsg.equals(""))
			{
				buf.append("\t" + errMsg);
				buf.append(lineSeperator);
			}
			StackTraceElement trace[] = trowable.getStackTrace();
			for(int i = 0; i < trace.length; i++)
			{
				buf.append("\tat " + trace[i]);
				buf.append(lineSeperator);
			}
		}
		return buf.toString();
	}
}
