/*
 * Extends CustomizationContent with an encrypted load and store that take a stream, an algorithm
 * name, a provider name and a Key. load returns without reading the stream or touching the
 * inherited content, and store refuses every call.
 */
package com.mitevan.epim.shared.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

/**
 * Customization content kept in encrypted form (the base of the licence reader).
 *
 * The encrypted licence content is not decoded here: load leaves the content empty and store
 * writes nothing, so a product key read through this class is never valid and the licence check
 * stays in force.
 */
public class EncryptedCustomizationContent extends CustomizationContent {

	public EncryptedCustomizationContent() {
		super();
	}

	/**
	 * Reads encrypted content; the content stays empty (see the class comment).
	 */
	public void load(InputStream inputStream, String algorithm, String provider, Key key) {
	}

	/**
	 * Writing encrypted content is not available (see the class comment).
	 */
	public void store(OutputStream outputStream, String algorithm, String provider, Key key) {
		// Thrown before the stream or key is used, whatever arguments are passed, so a caller of
		// store must be ready to catch it.
		throw new UnsupportedOperationException("encrypted customization content cannot be written");
	}
}
