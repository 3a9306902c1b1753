/*
 * Loads key/value settings from services.properties on the class path into one shared instance,
 * which the synchronized getInstance creates on first call so the resource is read only once.
 * getConfig then answers from that instance. A missing or unreadable resource only prints a
 * message and leaves the settings empty, so every lookup gets null or the given default.
 */
package com.mitevan.services.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the microservice, read once from the resource services.properties on the class path.
 */
public class ServicesProperties {
	public static final String PROPERTIES_RESOURCE = "services.properties";

	private static ServicesProperties instance = null;

	private Properties properties = new Properties();

	private ServicesProperties() {
		// getResourceAsStream gives null instead of throwing when the resource is absent, hence
		// the check; the try closes the stream after loading.
		try (InputStream in = ServicesProperties.class.getClassLoader().getResourceAsStream(PROPERTIES_RESOURCE)) {
			if (in != null) {
				properties.load(in);
			} else {
				System.out.println("ServicesProperties:  resource " + PROPERTIES_RESOURCE + " not found.");
			}
		} catch (Exception e) {
			System.out.println("ServicesProperties:  failed to read " + PROPERTIES_RESOURCE + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static synchronized ServicesProperties getInstance() {
		if (instance == null)
			instance = new ServicesProperties();

		return instance;
	}

	/**
	 * The value of key, or null when the key is not set.
	 */
	public String getConfig(String key) {
		return properties.getProperty(key);
	}

	/**
	 * The value of key, or defaultValue when the key is not set.
	 */
	public String getConfig(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
