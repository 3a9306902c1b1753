/*
 * Keeps named byte arrays in an in-memory table and moves them to and from a zip archive, one
 * entry per name. Every setter ends in setContent and every getter reads through getContent, so
 * the table is the only shared state. load adds entries from a zip stream on top of what is
 * already present, and store writes every entry back out. String and stream views are built from
 * the stored bytes on each call, and a missing name yields null from them.
 */
package com.mitevan.epim.shared.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CustomizationContent {
	/**
	 * Chunk size for copying streams, and also the starting buffer size when a zip entry has no
	 * known size.
	 */
	private static final int BUFSIZE = 1024;

	/**
	 * Hashtable rejects null keys and values, so setContent with null data throws
	 * NullPointerException; putting a name again replaces the earlier bytes.
	 */
	private Hashtable<String, byte[]> content;
	
	public CustomizationContent() {
		content = new Hashtable<String, byte[]>();
	}
	
	public boolean containsContent(String contentName) {
		return content.containsKey(contentName);
	}

	/**
	 * Returns the live table itself, so changes made through it are seen by every other method.
	 */
	public Hashtable<String, byte[]> getContent() {
		return content;
	}
	
	public byte[] getContent(String contentName) {
		byte[] thisContent;
		
		thisContent = content.get(contentName);
		
		return thisContent;
	}
	
	public InputStream getStreamContent(String contentName) {
		InputStream data = null;
		
		byte[] thisContent = getContent(contentName);
		
		if (thisContent != null) data = new ByteArrayInputStream(thisContent);
		
		return data;
	}
	
	public String getStringContent(String contentName) {
		String stringContent = null;
		
		byte[] thisContent = getContent(contentName);
		
		// Decodes with the platform default charset; use the overload with an encoding when bytes
		// must read the same on every system.
		if (thisContent != null) stringContent = new String(thisContent);
		
		return stringContent;
	}

	public String getStringContent(String contentName, String encoding) throws UnsupportedEncodingException {
		String stringContent = null;
		
		byte[] thisContent = getContent(contentName);
		
		if (thisContent != null) stringContent = new String(thisContent, encoding);

		return stringContent;
	}

	/**
	 * Loads Customization Content from a zip file through a stream.
	 * 
	 * Note that a file can be obtained from the class-path using:
	 * 
	 * InputStream inputStream = this.getClass().getResourceAsStream("/path/to/file");
	 * 
	 * Where path starts from the root of the classpath: i.e. a file 'foo.txt' in the root directory
	 * with a class living in "com.mitevan.util" needs to be referenced as "/foo.txt".
	 * 
	 * @param inputStream
	 */
	public void load(InputStream inputStream) {
		try {
		    ZipInputStream zis = new ZipInputStream(inputStream);
		    
		    ZipEntry zipEntry;
		    
		    // Each entry name becomes a key, so when an archive repeats a name the last entry's
		    // bytes win.
		    while( (zipEntry = zis.getNextEntry()) != null ) {
		    	// Entries reporting Integer.MAX_VALUE bytes or more are skipped because one byte
		    	// array cannot hold them; an unknown size of -1 passes this check.
		    	if (zipEntry.getSize() < Integer.MAX_VALUE) {
			    	int size = (int) zipEntry.getSize();
			    	
			    	// Could be -1 to indicate that the size is unknown
			    	if (size < 0) size = BUFSIZE;
			    	
			    	ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
			    	
			    	byte[] block = new byte[BUFSIZE];
			    	
			    	while (zis.available() > 0) {
			    		int bytesRead = zis.read(block, 0, BUFSIZE);

			    		if (bytesRead > 0) baos.write(block, 0, bytesRead);
			    	}

			    	zis.closeEntry();
			    	
			    	content.put(zipEntry.getName(), baos.toByteArray());
		    	}
		    }

		    zis.close();
		} catch (IOException ioe) {
			// A read failure is only printed; entries added before it stay in the table and the
			// caller is not told.
			ioe.printStackTrace(System.err);
		}
	}
	
	public void removeContent(String contentName) {
		content.remove(contentName);
	}
	
	public void setContent(String contentName, byte[] data) {
		content.put(contentName, data);
	}

	public void setFileContent(String contentName, File dataFile) throws FileNotFoundException, IOException {
		FileInputStream fileStream = new FileInputStream(dataFile);
		
		setStreamContent(contentName, fileStream);
		
		fileStream.close();
	}
	
	public void setStreamContent(String contentName, InputStream dataStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] streamBlock = new byte[BUFSIZE];
		int bytesRead = 0;
		
		// Copies until read returns -1 at end of stream; the caller keeps ownership of dataStream
		// and must close it.
		while ((bytesRead = dataStream.read(streamBlock)) > 0) {
			baos.write(streamBlock, 0, bytesRead);
		}
		
		setContent(contentName, baos.toByteArray());
		
		baos.close();
	}

	public void setStringContent(String contentName, String data) {
		setContent(contentName, data.getBytes());
	}

	public void setStringContent(String contentName, String data, String encoding) throws UnsupportedEncodingException {
		setContent(contentName, data.getBytes(encoding));
	}

	public void store(OutputStream outputStream) {
		try {
			ZipOutputStream zos = new ZipOutputStream(outputStream);
			
		    // Entries are written in the table's enumeration order, which is not insertion order.
		    for (Enumeration<String> keys = content.keys(); keys.hasMoreElements();) {
		    	String key = keys.nextElement();
		    	byte[] value = getContent(key);
		    	
		    	zos.putNextEntry(new ZipEntry(key));
		    	zos.write(value);
		    	zos.closeEntry();
		    }
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
	}
}
