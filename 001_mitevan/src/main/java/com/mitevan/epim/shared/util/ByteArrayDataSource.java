package com.mitevan.epim.shared.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over a byte array with a given MIME type, for attachments.
 */
public class ByteArrayDataSource implements DataSource {
	private byte[] data;
	private String mimeType;

	public ByteArrayDataSource(byte[] data, String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read-only data source");
	}

	public String getContentType() {
		return mimeType;
	}

	public String getName() {
		return "ByteArrayDataSource";
	}
}
