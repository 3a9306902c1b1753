package com.mitevan.epim.shared.util;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utility class to dump out an array of objects in CSV format.
 */
public class CsvUtility {
	private static final Logger logger = Logger.getLogger(CsvUtility.class
			.getName());

	/**
	 * Print out an array of objects in CSV format.
	 * 
	 * @param pw
	 *            PrintWriter to print the CSV data to; should already be
	 *            opened.
	 * @param objects
	 *            An array of objects to print out
	 */
	public static void writeArrayAsCsv(PrintWriter pw, Object[] objects) {
		// get the class of the objects; we assume that the entire
		// array is the same concrete type
		Class<?> c = objects.getClass().getComponentType();

		// Uses the array's declared element type. An Object[] of beans therefore yields no
		// getters, and each line comes out empty.
		List<Method> getters = findGetters(c);

		// first, print out the headers (field names)
		printHeaders(pw, getters);

		// finally, print out the items as individual lines
		printItems(pw, getters, objects);
	}

	/**
	 * Unlike BeanUtility, getPrimaryKeyValue is kept as a column here.
	 */
	private static List<Method> findGetters(Class<?> c) {
		// find all the getter methods of the class
		Method methods[] = c.getMethods();
		ArrayList<Method> getters = new ArrayList<Method>();
		for (int i = 0; i < methods.length; i++) {
			// interested only in the Javabean accessor methods
			Method method = methods[i];
			String methodName = method.getName();
			if (!methodName.startsWith("get"))
				continue;

			// skip these known methods
			if (methodName.equals("getClass"))
				continue;

			// check if there are any arguments
			if (method.getParameterTypes().length != 0)
				continue;

			// check the return type
			if (method.getReturnType() == void.class)
				continue;

			getters.add(method);
		}
		return getters;
	}

	/**
	 * Headers and rows walk the same getters list, so the columns line up.
	 */
	private static void printHeaders(PrintWriter pw, List<Method> getters) {
		Iterator<Method> i = getters.iterator();
		while (i.hasNext()) {
			Method getter = i.next();
			pw.print(BeanUtility.toPropertyName(getter));
			if (i.hasNext())
				pw.print(",");
		}
		pw.println();
	}

	private static void printItems(PrintWriter pw, List<Method> getters,
			Object[] objects) {
		for (int j = 0; j < objects.length; j++)
			printItem(pw, getters, objects[j]);
	}

	private static void printItem(PrintWriter pw, List<Method> getters,
			Object object) {
		StringBuffer sb = new StringBuffer();
		// Any getter failure drops the whole row and only logs it. A null value is written as
		// an empty field, and later objects are still written.
		try {
			Iterator<Method> i = getters.iterator();
			while (i.hasNext()) {
				Method getter = i.next();
				Object result;
				result = getter.invoke(object);

				if (result == null) {
					// null values are written as empty fields
				} else if (getter.getReturnType() == String.class) {
					sb.append('"');
					String s = (String) result;
					sb.append(escapeQuotes(s));
					sb.append('"');
				} else if (getter.getReturnType() == Timestamp.class) {
					// write the raw time in milliseconds
					Timestamp t = (Timestamp) result;
					// Timestamps are written as raw epoch milliseconds, unquoted.
					sb.append(t.getTime());
				} else
					sb.append(result.toString());

				if (i.hasNext())
					sb.append(",");
			}

			pw.println(sb.toString());
		} catch (IllegalArgumentException iae) {
			logger.severe(LoggerUtility.getStackTrace(iae));
		} catch (IllegalAccessException iace) {
			logger.severe(LoggerUtility.getStackTrace(iace));
		} catch (InvocationTargetException ite) {
			logger.severe(LoggerUtility.getStackTrace(ite));
		} catch (NullPointerException npe) {
			logger.severe(LoggerUtility.getStackTrace(npe));
		}
	}

	/**
	 * Backslashes must be doubled before quotes get their backslash; otherwise the added ones
	 * would be doubled too. For example, a"b\c becomes a\"b\\c.
	 */
	private static String escapeQuotes(String s) {
		// doubles every backslash
		String t = s.replaceAll("\\\\", "\\\\\\\\");

		// this weirdness replaces all the double-quote chars with a
		// backslash-quote char :^(
		return t.replaceAll("\"", "\\\\\"");
	}

}
