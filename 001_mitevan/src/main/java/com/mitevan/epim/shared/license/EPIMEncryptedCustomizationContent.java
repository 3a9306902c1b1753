/*
 * Adds DES encryption over the zip-backed content and keeps one shared instance that is replaced
 * on each reload from a file or stream. Class initialization reads the provider name and registers
 * the provider class named in configuration, so later key lookups can name that provider.
 * getInstance only calls resetInstance, which always builds a fresh instance and decrypts into it.
 * The key is rebuilt on every load or store.
 */
package com.mitevan.epim.shared.license;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EPIMEncryptedCustomizationContent extends EncryptedCustomizationContent {
	/**
	 * Replaced on every resetInstance call, so references obtained earlier keep the old content.
	 */
	private static EPIMEncryptedCustomizationContent currentInstance = null;
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	private static String ALGORITHM = "DES/ECB/PKCS5Padding";
    private static String PROVIDER = EnvironmentManager.getInstance().getConfig("encryption.provider.name");

	// We need to register this provider under the provider-class above name
    static {
    	// Static initializers run in textual order, so this block can use logger but not the
    	// fields declared below it. A missing or empty class name, or any reflection failure, is
    	// only logged and leaves the provider uninstalled.
    	String providerClassName = EnvironmentManager.getInstance().getConfig("encryption.provider.class");
    	
        if ((providerClassName != null) && !providerClassName.equals("")) {
        	try {
				Class<?> providerClass = Class.forName(providerClassName); 
				Security.addProvider((Provider) providerClass.newInstance());
			} catch (Exception e) {
				logger.severe(e);
			}
        } else {
        	logger.severe("No property encryption.provider.class provided.");
        }
    }

    private static int KEY_BITS = 64;
    
    // Key material placeholder (128 bytes)
    private static byte[] SECRET_KEY_BYTES = new byte[128];

	public static EPIMEncryptedCustomizationContent getInstance(String filePath) {
		resetInstance(filePath);
		
		return currentInstance;
	}

	public static EPIMEncryptedCustomizationContent getInstance(InputStream inputStream) {
		resetInstance(inputStream);

		return currentInstance;
	}

	private static Key getKey() {
	   /*
		* Build an encryption key to be used for encrypting and decrypting the content.
		*/
	   int keyByteCount = KEY_BITS / 8;
	   // KEY_BITS of 64 gives 8 bytes, the key length DESKeySpec reads.
	   byte[] keyBytes = new byte[keyByteCount];
	   for (int i = (SECRET_KEY_BYTES.length - keyByteCount) / 2; i < keyByteCount; i++) {
	      keyBytes[i] = SECRET_KEY_BYTES[i];
	   }
	      
	   return getKey(ALGORITHM, PROVIDER, keyBytes);
	}

	private static Key getKey(String algorithm, String provider, byte[] keyBytes) {
		Key secretKey = null;
		// Only DES, with or without a mode and padding suffix, is accepted; any other name throws,
		// and the catch below turns that into a null key.
		try {
			KeySpec keySpec = null;
			String keyAlg = null;

		    // Now we have an algorithm (which might have some modes and padding appended
		    // to the end), a provider-name, and a byte array from which we can construct
		    // the key.  Jump through the hoops for each algorithm now supported.
		    if (algorithm.equals("DES") || algorithm.startsWith("DES/")) {
				keySpec = new DESKeySpec(keyBytes);
				keyAlg = "DES";
		    } else {
		    	throw new InvalidParameterException(algorithm + " is not valid here");
		    }
				
			// Now that we have a key spec, we can create an SecretKeyFactory and use it
			// to generate a Key from (our) key-spec.
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyAlg, provider);
			secretKey = keyFactory.generateSecret(keySpec);
		} catch (Exception e) {
			// Any failure, including an unknown provider name, yields null, and callers pass that
			// null on unchanged.
			e.printStackTrace();
		}
		
		return secretKey;
	}

	public ProductKey getProductKey() {
		// Both entries are decoded with the default charset and are null when they are absent from
		// the loaded content.
		return new ProductKey(getStringContent("key.txt"), getStringContent("formats.txt"));
	}
	
	public void loadEncrypted(InputStream inputStream) {
		load(inputStream, ALGORITHM, PROVIDER, getKey());
	}
	
	public static void resetInstance(String filePath) {
		try {
			File file = new File(filePath);
	
			logger.log(Level.FINE, "Loading customer file from " + file.getAbsolutePath());
	
			// The instance is replaced before the file is opened, so a missing file leaves an
			// empty instance rather than null or the previous one.
			currentInstance = new EPIMEncryptedCustomizationContent();
	
			FileInputStream fileStream = new FileInputStream(file.getAbsolutePath());
	
			currentInstance.loadEncrypted(fileStream);
	
			fileStream.close();			
		} catch (FileNotFoundException fnfe) {
			logger.log(Level.SEVERE, "Unable to find ECC file. Is this a New Installation?");			 
		} catch( IOException ioe ) {
			ioe.printStackTrace(System.err);
		}
	}
	
	public static void resetInstance(InputStream inputStream) {
		currentInstance = new EPIMEncryptedCustomizationContent();
		
		// The caller keeps ownership of the stream and must close it.
		currentInstance.loadEncrypted(inputStream);
	}
	
	public void storeEncrypted(OutputStream outputStream) {
		store(outputStream, ALGORITHM, PROVIDER, getKey());
	}

}
