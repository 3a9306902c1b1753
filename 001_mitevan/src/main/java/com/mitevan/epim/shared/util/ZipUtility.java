/*
 * Builds zip archives from a file or directory tree, or from one file under a chosen entry name,
 * and also extracts a zip into a folder and gzip-compresses one file. zip walks the source
 * recursively through zipFiles, which adds one entry per file to a single shared ZipOutputStream
 * that zip finishes and closes only after the walk. Errors are logged or printed and never
 * rethrown, so callers of the void methods get no failure signal.
 */
package com.mitevan.epim.shared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtility {

	private static final Logger logger = Logger.getLogger(ZipUtility.class.getName());

	public static void zip(String fullPathDirToZip, String fullPathZipFileName) {

		zip(fullPathDirToZip, fullPathZipFileName, true);

	}

	/**
	 * With showPathInd true, an entry is named by its absolute path minus the leading separator,
	 * so /data/in/a.txt becomes data/in/a.txt. With false, the name is relative to
	 * fullPathDirToZip. The archive file is opened only after the source is found, so a missing
	 * source creates no archive.
	 */
	public static void zip(String fullPathDirToZip, String fullPathZipFileName, boolean showPathInd) {

		if (fullPathDirToZip == null) {
			logger.severe("Source file/directory is null.");
			return;
		}

		if (fullPathZipFileName == null) {
			logger.severe("Zip file name is null.");
			return;
		}

		try {

			File file = new File(fullPathDirToZip);
			if (!file.isFile() && !file.isDirectory()) {
				logger.severe("Source file/directory Not Found!");
				return;
			}

			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fullPathZipFileName));
			zipFiles(file, zos, showPathInd, fullPathDirToZip);
			zos.finish();
			zos.close();

		} catch (FileNotFoundException fnfe) {
			logger.severe(fnfe.getMessage());

		} catch (IOException io) {
			logger.severe(io.getMessage());
		}
	}

	private static void zipFiles(File fileToZip, ZipOutputStream zos, boolean showPathInd, String origFullPathDirToZip)
			throws IOException, FileNotFoundException {

		// Directories add no entry of their own, so an empty directory is absent from the archive
		// and only non-directories become entries.
		if (fileToZip.isDirectory()) {

			File[] fList = fileToZip.listFiles();
			for (int i = 0; i < fList.length; i++) {
				zipFiles(fList[i], zos, showPathInd, origFullPathDirToZip);
			}

			return;
		}

		FileInputStream fis = new FileInputStream(fileToZip);
		String fileName = null;
		if (showPathInd) {

			fileName = fileToZip.getAbsolutePath();
		} else {

			if (origFullPathDirToZip.length() > 0) {
				// The offset is the length of the source path without a trailing separator, so
				// the separator is kept and stripped below. With "/data/in/" or "/data/in",
				// "/data/in/a.txt" becomes "/a.txt" and then "a.txt". A single file keeps its name.
				File base = new File(origFullPathDirToZip).getAbsoluteFile();
				fileName = base.isFile() ? fileToZip.getName()
						: fileToZip.getAbsolutePath().substring(base.getPath().length());
			} else {
				fileName = fileToZip.getAbsolutePath();
			}
		}

		if (fileName.startsWith("/") || fileName.startsWith("\\")) {
			fileName = fileName.substring(1);
		}

		ZipEntry zipEntry = new ZipEntry(fileName);

		// Each entry must be opened before its bytes are written and closed before the next
		// putNextEntry on the shared stream.
		zos.putNextEntry(zipEntry);

		byte[] buffer = new byte[18024];

		int len;

		while ((len = fis.read(buffer)) > 0) {
			zos.write(buffer, 0, len);
		}

		fis.close();
		zos.closeEntry();

	}

	/**
	 * fileNameInZip is used as the sole entry's name exactly as given, with no separator
	 * stripping. Unlike zip, the source must be a file, not a directory.
	 */
	public static void zipSingleFile(String filePathToZipPath, String fullPathZipFileName, String fileNameInZip) {

		if (filePathToZipPath == null) {
			logger.severe("Source file is null.");
			return;
		}

		if (fullPathZipFileName == null) {
			logger.severe("Zip file name is null.");
			return;
		}

		try {

			File file = new File(filePathToZipPath);
			if (!file.isFile()) {
				logger.severe("Source file Not Found!");
				return;
			}
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fullPathZipFileName));
			FileInputStream fis = new FileInputStream(filePathToZipPath);
			ZipEntry zipEntry = new ZipEntry(fileNameInZip);
			zos.putNextEntry(zipEntry);
			byte[] buffer = new byte[18024];
			int len;
			while ((len = fis.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
			fis.close();
			zos.closeEntry();
			zos.finish();
			zos.close();

		} catch (FileNotFoundException fnfe) {
			logger.severe(fnfe.getMessage());

		} catch (IOException io) {
			logger.severe(io.getMessage());
		}
	}

	/**
	 * Returns the absolute File of each extracted file in archive order. Directory entries and
	 * rejected entries are not listed, and on an IOException the files extracted so far are
	 * returned.
	 */
	public static ArrayList<File> unZipIt(String zipFile, String outputFolder) {

		ArrayList<File> result = new ArrayList<File>();
		byte[] buffer = new byte[1024];

		try {

			// create output directory is not exists
			File folder = new File(outputFolder);
			if (!folder.exists()) {
				folder.mkdir();
			}
			// The trailing separator makes the prefix check reject a sibling folder whose name
			// only starts with the output folder's name, such as out2 next to out.
			String canonicalOutputPrefix = folder.getCanonicalPath() + File.separator;

			// get the zip file content
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);

				// skip entries that would be written outside the output folder
				if (!newFile.getCanonicalPath().startsWith(canonicalOutputPrefix)) {
					ze = zis.getNextEntry();
					continue;
				}

				if (ze.isDirectory()) {
					newFile.mkdirs();
					ze = zis.getNextEntry();
					continue;
				}

				// create all non exists folders
				// else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				if (newFile.exists()) {
					result.add(new File(newFile.getAbsolutePath()));
				}
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();

			System.out.println("Done");
			return result;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the file named by the second argument and writes its gzip-compressed bytes to the file
	 * named by the first. The finally block closes both streams again so that an exception
	 * mid-copy still releases them, and it ignores any close errors.
	 */
	public static void gZipIt(String filePathToZipPath, String fullPathZipFileName) {

		byte[] buffer = new byte[1024];
		GZIPOutputStream gzos = null;
		FileInputStream in = null;

		try {

			gzos = new GZIPOutputStream(new FileOutputStream(filePathToZipPath));

			in = new FileInputStream(fullPathZipFileName);

			int len;
			while ((len = in.read(buffer)) > 0) {
				gzos.write(buffer, 0, len);
			}
			in.close();
			gzos.finish();
			gzos.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {

				}
			}

		}
	}
}
