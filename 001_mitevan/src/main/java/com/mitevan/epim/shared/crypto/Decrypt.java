/*
 * Command-line tool that prints CryptoHelper's decoded form of its single argument, printing usage
 * otherwise and a stack trace on failure.
 */
package com.mitevan.epim.shared.crypto;

public class Decrypt {

	private static void printUsage() {
		System.err.println("Usage: java Decrypt <encryptedString>");
	}

	public static void main(String[] args) {
		
		if (args.length != 1) {
			printUsage();
			return;
		}
		try {
			System.out.println("DecryptedString="+ CryptoHelper.getInstance().decodeUsingSecretKey(args[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
