/*
 * Lets callers choose a process-file implementation at run time by its fully qualified class name.
 * It is loaded through this class's class loader and then asked for its description and argument
 * list.
 */
package com.mitevan.services.util;

import java.util.ArrayList;

/**
 * Base of the custom process-file classes, which are named by class name. Each one describes
 * itself and its arguments.
 */
public abstract class BaseCustomProcessFile {

	/**
	 * Loads and creates the named subclass through its no-argument constructor. On any failure
	 * the reason is appended to errors and null is returned.
	 */
	public static BaseCustomProcessFile getProcessClass(String className, StringBuffer errors) {
		BaseCustomProcessFile processFile = null;
		try {
			Class<?> aClass = BaseCustomProcessFile.class.getClassLoader().loadClass(className);
			// The class needs a reachable no-argument constructor. A loaded class that isn't a
			// subclass fails the cast with ClassCastException, which is caught like a load
			// failure.
			processFile = (BaseCustomProcessFile) aClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			errors.append("Failed to load class: " + className + ": " + e.getMessage());
		}
		return processFile;
	}

	/**
	 * What the class does.
	 */
	public abstract String getDescription();

	/**
	 * One list per argument: its name, then its description.
	 */
	public abstract ArrayList<ArrayList> getArguments();
}
