package com.mitevan.epim.shared.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.streaming.SheetDataWriter;

/**
 * 
 * @description: File utility class, this class defines file base operations.
 *
 */
public abstract class FileUtility {

	private final static Logger logger = Logger.getLogger(FileUtility.class
			.getName());

	private static final EnvironmentManager mgr = EnvironmentManager.getInstance();
	
	/**
	 * Read once when the class loads. Later configuration changes are not seen.
	 */
	private static final String defaultEncoding = mgr.getConfig("default.encoding", "US-ASCII");

	/**
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean isValidDirectory(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Supplied path is null");
		}

		File file = new File(path);
		if ((file.exists()) && (file.isDirectory())) {
			return true;
		}

		return false;

	}

	private static final SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * @param path
	 * @param name
	 * @param ext
	 * @return
	 */
	public static final File generateUniqueFile(String path, String name, String ext) {
		return generateFile(path, name, ext, true);
	}

	/**
	 * @param path
	 * @param name
	 * @param ext
	 * @param uniqueInd
	 * @return
	 */
	public static final File generateFile(String path, String name, String ext,	boolean uniqueInd) {
		return generateFile(path, name, ext, uniqueInd, "-");
	}

	/**
	 * @param path
	 * @param name
	 * @param ext
	 * @param uniqueInd
	 * @return
	 */
	public static final File generateFile(String path, String name, String ext, boolean uniqueInd, String separator) {
		if (path == null){
			throw new IllegalArgumentException("Supplied path is null");
		}
		
		if (name == null){
			throw new IllegalArgumentException("Supplied name is null");
		}
		
		if (ext == null){
			throw new IllegalArgumentException("Supplied ext is null");
		}

		File result = null;

		File baseDir = new File(path);
		// Returns null, without throwing, when the directory is not writable or the name is taken.
		// The file itself is never created.
		if ((baseDir.isDirectory()) && (baseDir.canWrite())){

			String fileName = name;
			
			if (uniqueInd){
				synchronized (sdf) {
				if (separator != null){
					// Millisecond timestamp, so two calls in the same millisecond produce the same
					// name. For example, report, csv and "-" give report-<yyyyMMddHHmmssSSS>.csv.
					fileName += (separator + sdf.format(new java.util.Date()));
				}else{
						fileName += sdf.format(new java.util.Date());
				}
				}
			}

			fileName += ("." + ext);
			logger.finest(fileName);

			File file = new File(path, fileName);

			if (file.exists()){
				logger.severe("File \""	+ file.toString() + "\" already exists!");
			}else{
				result = file;
			}
		}else{
			logger.severe("path: \"" + path	+ "\" is not a valid, writeable directory");
		}

		return result;

	}

	/**
	 * 
	 * @param fullFileName
	 * @return
	 * @throws Exception
	 */
	public static byte[] getFileContentInByteArray(String fullFileName)	throws Exception {
		logger.fine("Enter with:");
		logger.fine("  fullFileName:" + fullFileName);

		//FileInputStream has a read(byte[]) variant which reads all
		//  available bytes.  FileReader doesn't have a read(char[]) variant.
		try {
			File file = new File(fullFileName);
			int maxSize;
			// The configured value is in megabytes. For example, "5" allows 5 * 1024 * 1024 =
			// 5242880 bytes, and any parse failure gives 10 MB.
			String maxSizeStr = mgr.getConfig("max.file.download.size");
			try{
				maxSize = Integer.parseInt(maxSizeStr);
				maxSize = maxSize * 1024 * 1024;
			}catch(Exception e){
				maxSize = 1024 * 1024 * 10; //default to 10 mb max
				maxSizeStr = "10";
			}
			if((int)file.length() > maxSize){
				throw new Exception("The file size " + String.valueOf(file.length())
							+ " has exceeded the allowed max size " + maxSizeStr + "MB. ");
			}
			// A missing file passes the size check with length 0, then fails here with
			// FileNotFoundException, which is logged and rethrown.
			FileInputStream fis = new FileInputStream(file);
			byte[] fileContent = new byte[(int) file.length()];
			fis.read(fileContent);
			fis.close();
			file = null;

			return fileContent;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw e;
		} finally {
			logger.fine("Exit.");
		}

	}

	/**
	 * 
	 * @param fullFileName
	 * @return
	 * @throws Exception
	 */
	public static String getFileContent(String fullFileName) throws Exception {
		logger.fine("Enter with:");
		logger.fine("  fullFileName:" + fullFileName);

		//FileInputStream has a read(byte[]) variant which reads all
		//  available bytes.  FileReader doesn't have a read(char[]) variant.
		String fileContent;
		boolean truncated = false;
		FileInputStream fis = null;
		try {
			int size = 0;

			try {
				size = Integer.parseInt(mgr.getConfig("max.transmit.file.size"));
			} catch (Exception e) {
				// Default to 2 meg.
				size = 2000000;
			}

			fis = new FileInputStream(fullFileName);

			byte[] contentB = null;
			// Sizing uses available(), and the limit is in bytes. Reaching the limit exactly is
			// also flagged as possibly truncated.
			if (fis.available() < size){
				contentB = new byte[fis.available()];
			}else{
				contentB = new byte[size];
				truncated = true;
			}

			fis.read(contentB);
			// Decoded with the platform default charset.
			fileContent = new String(contentB);

			if (truncated){
				return fileContent + "\n\nFile may have been truncated due to size limit.";
			}

			return fileContent;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			throw e;
		} finally {
			if (fis != null){
				try{
					fis.close();
				} catch (Exception e) {									
				}				
			}
			logger.fine("Exit.");
		}

	}

	/**
	 * Deletes file from disk. If dir is not empty, then it will delete its files before deleting directory
	 * @param fullDirPath
	 * @throws Exception
	 */
	public static void deleteFile(String fullDirPath) throws Exception {
		// Null or empty input is a no-op. Deletion failures are ignored throughout.
		if ((fullDirPath == null) || (fullDirPath.length() == 0)){
			return;
		}

		File file = new File(fullDirPath);

		// Delete all files in dir first
		deleteDirectoryFiles(file);

		return;
	}


	/**
	 * Deletes files in dir and dir itself
	 * @param file - Instance of File representing the dir to be deleted
	 */
	private static void deleteDirectoryFiles(File file)
	{
		if (file == null){
			return;
		}

		// Got a file? If so, delete it and leave
		if (!file.isDirectory()){
			file.delete();
			return;
		}

		// Got a dir? If so, enumerate contents and call deleteDirectoryFiles for each file
		File[] dirFileList = file.listFiles();

		int j;
		for (j = 0; j < dirFileList.length; j++)
		{
			deleteDirectoryFiles(dirFileList[j]);
		}

		// We're done with all the files, delete the dir
		file.delete();
	}


	 /**
	  * Stops at the first child that cannot be deleted and returns false, leaving the rest. A null
	  * directory counts as success.
	  */
	 public static final boolean deleteDir(File dir) throws Exception {
		    if (dir != null) {
				if (dir.isDirectory()) {
					String[] children = dir.list();
					for (int i = 0; i < children.length; i++) {
						boolean success = deleteDir(new File(dir, children[i]));
						if (!success) {
							return false;
						}
					}
				}
				return dir.delete();
			}
			else {
				return true;
			}
		}

	 /**
	  * Only top-level entries are judged by date. Entries modified at or before cleanupDate are
	  * removed, and directories are removed whole. Failures are reported in the returned text,
	  * never thrown.
	  */
	 public final static String deleteFilesByDate(String directory, Date cleanupDate) throws Exception{

		 StringBuffer errorMsg=new StringBuffer();
		 boolean anyErrors=false;

		 File file=new File(directory);

		 File[] files=file.listFiles();

		 for(int i=0; i< files.length;i++){

			 if( files[i].lastModified()>cleanupDate.getTime()){
				 continue;
			 }

			 if(files[i].isFile()){
				 if(!deleteDir(files[i])){
					 errorMsg.append(String.format("\tWARN: Delete of file '%s' did not work\r\n", files[i].getAbsolutePath()));
					 anyErrors=true;
				 }
			 }
			 else {
				 if(!deleteDir(files[i])){
					 errorMsg.append(String.format("\tWARN: Delete of folder '%s' did not work\r\n", files[i].getAbsolutePath()));
					 anyErrors=true;
				 }
			 }
		 }

		 if(anyErrors){
			 // On failure the summary goes first, followed by the per-entry warnings.
			 errorMsg.insert(0,String.format("Unable to delete all files in '%s' that were older than %s.\r\n", directory, cleanupDate.toString()));
		 }
		 else {
			 errorMsg.append(String.format("Succesfully deleted all files in '%s' that were older than %s.\r\n", directory, cleanupDate.toString()));
		 }

		 return errorMsg.toString();
	 }

	/**
	 * @param path
	 * @return
	 */
	public static final boolean isValidFile(String path) {
		if (path == null){
			throw new IllegalArgumentException("Supplied path is null");
		}

		File file = new File(path);
		if ((file.exists()) && (file.isFile())){
			return true;
		}
		return false;
	}

	/**
	 * @param strURL
	 * @return
	 */
	public static boolean isValidURLConnection(String strURL) {
		boolean result = false;
		if (strURL == null || strURL.length() <= 0) {
			return result;
		}
		int responseCode = 0;
		try {
			URL url = new URL(strURL);
			URLConnection uconn = url.openConnection();
			// Any failure, including a non-HTTP URL that cannot be cast, yields false. Only HTTP
			// 200 counts as valid.
			responseCode = ((HttpURLConnection) uconn).getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				result = true;
			}
		}catch (MalformedURLException e) {
			result = false;
		}
		catch (IOException e) {
			result = false;
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 *  Verify if the path contains only folder section or not by checking if its last character is "/" (Forward Slash)
	 * @return
	 */
	public static String getValidPathString(String path){
		// Null or empty input is returned unchanged.
		if (path !=null && path.length()>0){
			char lastChar = path.charAt(path.length()-1);
			if (lastChar == '/'){
				return path;
			}
			else {
				return path+"/";
			}
		}
		return path;
	}
	/**
	 * Removes the characters that are not allowed in file names (/ \ : * ? " < > |)
	 * and replaces spaces by "_"
	 * @param fileName
	 * @return
	 */
	public static String getValidFileName(String fileName){
		String str = fileName;
		if (fileName !=null){
			  str = StringUtils.replace(str,"/","");
			  str = StringUtils.replace(str,"\\","");
			  str = StringUtils.replace(str,":","");
			  str = StringUtils.replace(str,"*","");
			  str = StringUtils.replace(str,"?","");
			  str = StringUtils.replace(str,"\"","");
			  str = StringUtils.replace(str,"<","");
			  str = StringUtils.replace(str,">","");
			  str = StringUtils.replace(str,"|","");
			  // Runs after the removals, so only spaces become underscores.
			  str = StringUtils.replace(str," ","_");
		}
		return str;

	}
	/**
	 * Replaces the characters that are not allowed in file names (/ \ : * ? " < > |)
	 * by their HTML character codes.
	 *  
	 * @param fileName
	 * @return
	 */
	public static String getValidFileNameWithHtmlCode(String fileName){
		String str = fileName;
		if (fileName !=null){
			  str = StringUtils.replace(str,"/","&#47;");
			  str = StringUtils.replace(str,"\\","&#92;");
			  str = StringUtils.replace(str,":","&#58;");
			  str = StringUtils.replace(str,"*","&#42;");
			  str = StringUtils.replace(str,"?","&#63;");
			  str = StringUtils.replace(str,"\"","&#34;");
			  str = StringUtils.replace(str,"<","&#60;");
			  str = StringUtils.replace(str,">","&#62;");
			  str = StringUtils.replace(str,"|","&#124;");
		}
		return str;
	}

	/**
	 *  Verify the file name and table name only contains numbers, lowercase letters, uppercase letters and underscore
	 * @param fileName
	 * @return
	 */
	public static String getValidFileNameAndTableName(String fileName) {
		if (fileName == null){
			return null;
		}
		String newName = "";
		int chkLength = fileName.length();
		for (int i=0; i<chkLength; i++){
			char c = fileName.charAt(i);
			// Each rejected character becomes one underscore, so the length is preserved. isDigit
			// also accepts non-ASCII digits.
			if (Character.isDigit(c) || (c >='a' && c<='z')|| (c >='A' && c<='Z')|| (c == '_')){
				newName = newName+c;
			}
			else {
				String tempStr ="_";
				newName = newName+tempStr;
			}
		}
		return newName;
	}
		 
	/**
	 * Reads a line from a buffered reader using an arbitrary delimiter instead
	 * of the last newline char to determine where a "row/line" ends.  If a custom
	 * delimiter is not passed in, then the default use of BufferedReader.readLine()
	 * is used.
	 *
	 * @param bufReader - Instance of BufferedReader from which to read
	 * @param rowDelimiter - String object containing 1 character which represents
	 *          the row delimiter.  If Null or empty, the regular
	 *          BufferedReader.readLine() will be executed.
	 */
	 public static String getLineFromBufferedReader(BufferedReader bufReader, String rowDelimiter) throws Exception
	 {
		 // Newline or carriage-return delimiters defer to readLine. Any other delimiter is
		 // compared as a single character, so a longer one never matches and the rest of the
		 // stream is returned.
		 if ((rowDelimiter == null) || rowDelimiter.equals("") ||
				 (rowDelimiter.equals(String.valueOf('\n'))) || (rowDelimiter.equals(String.valueOf('\r')))){
			 return bufReader.readLine();
		 }

		 StringBuffer strBuf = new StringBuffer();

		 while (true)
		 {
			 // Read next char
			 int oneChar = bufReader.read();

			 if (oneChar == -1){
				 break;
			 }

			 // Examine char to see if it's the delimiter
			 if (String.valueOf((char)oneChar).equals(rowDelimiter)){
				 return strBuf.toString();
			 }

			 strBuf.append((char)oneChar);
		 }

		 // A delimiter directly before end of stream returns an empty string first; the next call
		 // then returns null.
		 if (strBuf.length() != 0){
			 return strBuf.toString();
		 }
		 else{
			 return null;
		 }
	 }

		/**
		 * Reads the header string, based on the passed in delimiter character,
		 * to determine column names.
		 *
		 * @param sInputRow - Header string to parse
		 * @param delimiter - String value containing character to use to segregate
		 *          fields within data lines.
		 * @param escapeTextQualifier
		 * @param columnNameMap HashMap<ColName, Long value that is used to hold column#>
		 * @param columnNameList - ArrayList<ColName>
		 */
		public static void parseDelimitedHeaderRow(String sInputRow, String delimiter, String escapeTextQualifier,
				HashMap<String, Long> columnNameMap, ArrayList<String> columnNameList)
		{
			if (escapeTextQualifier == null || escapeTextQualifier.equals("")){
				escapeTextQualifier = "\"";
			}

			StringBuffer headerNameListStrBuf = null;
			int col = 0;
			String token = "";
			String lastToken = "";
			String value = "";
			boolean validToken = true;

			// Parse the delimited string.
			StringTokenizer st = new StringTokenizer(sInputRow, delimiter, true);
			while(st.hasMoreTokens()){
				value = "";
				lastToken = token;
				token = st.nextToken();
				validToken = true;
				// Delimiters come back as tokens. A delimiter at the start or right after another
				// delimiter yields a null column, and one after a value is skipped. For example,
				// ",a,,b," gives null, a, null, b.
				if (token.equals(delimiter)) {
					//if last token was also a delimiter, then these 2 delimiters
					//right next to each other represents a null value so set
					//the token to blank, else don't process the delimiter
					//since it was a trailing delimiter...
					if (lastToken.equals("") || lastToken.equals(delimiter)){
						value = null;
					}
					else{
						validToken = false;
					}
				}
				else if (token.trim().indexOf(escapeTextQualifier) >= 0){
					// It contains escape text qualifier chars so strip them out.
					// It's possible that the escape text qualifier chars could be
					//  around a value that has the delimiter within it.  This
					//  would result in an incorrect parsing orginally.
					try{
						value = removeEscapeChars(token, escapeTextQualifier, delimiter, st);
					}catch(Exception ex){
						logger.severe(ex.getMessage());
					}
				}
				else{
					value = token;
				}

				if (validToken){
					// This is a valid token, add it.
					columnNameList.add(value);
					// A duplicate name keeps both list entries, but the map holds the later column
					// index. A null name is stored under a null key.
					columnNameMap.put(value, new Long(col));

					if (headerNameListStrBuf == null){
						headerNameListStrBuf = new StringBuffer();
					}
					else{
						headerNameListStrBuf.append(",");
					}

					headerNameListStrBuf.append(value);
					logger.finest("col=" + col + " value=" + value);

					col++;
				}
			}

			if (headerNameListStrBuf == null){
				logger.fine("headerNameListStrBuf=[null]");
			}
			else{
				logger.fine("headerNameListStrBuf=[" + headerNameListStrBuf.toString() + "]");
			}

			return;
		}

		//--------------------------------------------------------------------------
		/**
		 * Parses an imported row (line) String into it's individual column values.
		 *
		 * @param sInputRowData - Text for import line
		 * @param delimiter - String value containing character to use to segregate
		 *          fields within data lines.
		 * @param escapeTextQualifier
		 * @param columnDataList - ArrayList to hold parsed out column values.
		 * @throws Exception
		 */
		public static void parseDelimitedRowDataString(String sInputRowData, String delimiter,
				String escapeTextQualifier, ArrayList<String> columnDataList) throws Exception
		{
			String token = "";
			String lastToken = "";
			String value;
			boolean validToken = true;

			if (escapeTextQualifier == null || escapeTextQualifier.equals("")){
				escapeTextQualifier = "\"";
			}

			// Parse the delimited string.
			StringTokenizer st = new StringTokenizer(sInputRowData, delimiter, true);
			while(st.hasMoreTokens()){
				value = "";
				lastToken = token;
				token = st.nextToken();
				validToken = true;

				// Tokens split on each delimiter character, but only a token equal to the whole
				// delimiter string counts as a delimiter here.
				if (token.equals(delimiter)){
					//if last token was also a delimiter, then these 2 delimiters
					//right next to each other represents a null value so set
					//the token to blank, else don't process the delimiter
					//since it was a trailing delimiter...
					if (lastToken.equals("") || lastToken.equals(delimiter)){
						value = null;
					}
					else{
						validToken = false;
					}
				}
				else if (token.trim().indexOf(escapeTextQualifier) >= 0){
					// It contains escape text qualifier chars so strip them out.
					// It's possible that the escape text qualifier chars could be
					//  around a value that has the delimiter within it.  This
					//  would result in an incorrect parsing orginally.
					value = removeEscapeChars(token, escapeTextQualifier, delimiter, st);
				}
				else{
					value = token;
				}

				if (validToken){
					// This is a valid token, add it.
					columnDataList.add(value);
				}
			}

			return;
		}

		/**
		 * Joins a quoted value that the tokenizer split at delimiters, consuming further tokens
		 * from the shared tokenizer so the caller resumes after the closing qualifier. For
		 * example, with a comma delimiter, "a,b" arrives as the tokens "a , and b", and the result
		 * is a,b.
		 */
		public static String removeEscapeChars(String token, String escapeTextQualifier, String delimiter,
				StringTokenizer st) throws Exception
		{
			String retString = token;
			boolean moreTokens = false;

			int numEndingEscapes, numBeginningEscapes;

			// There could be three ending or beginning escapes in the token itself
			//  and if additional tokens go all the way the end of the string, they
			//  could form a 4th escape character pair.  We need to consider all of these
			//  cases.
			numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token, escapeTextQualifier);
			numEndingEscapes = numberOfEndingEscapeTxtQuals(token, escapeTextQualifier);

			if ((token.length() > 1) && (token.trim().endsWith(escapeTextQualifier))){
				// If string ends with a doubled escape character and begins with an odd number of them,
				// strip the leading one and keep reading tokens
				if ((numBeginningEscapes == 1 || numBeginningEscapes == 3) && (numEndingEscapes == 2)){
					retString = token.substring(1, token.length());
					moreTokens = true;
				}
			}
			else{
				if ((numBeginningEscapes == 0) || (numBeginningEscapes == 2)){
					retString = token.substring(0,token.length());
					moreTokens = false;
				}
				else if ((numBeginningEscapes == 1) || (numBeginningEscapes == 3)){
					retString = token.substring(token.indexOf(escapeTextQualifier)+1, token.length());
					moreTokens = true;
				}			
			}

			// Delimiter tokens are appended verbatim while inside quotes. The loop stops at a
			// token ending in a single qualifier or when tokens run out, so an unclosed quote
			// swallows the rest of the row.
			while ((st.hasMoreTokens()) && moreTokens){
				token = st.nextToken();
				numEndingEscapes = numberOfEndingEscapeTxtQuals(token, escapeTextQualifier);

				if(token.trim().endsWith(escapeTextQualifier)){
					if (numEndingEscapes == 2){
						moreTokens = true;
					}
					else{
						moreTokens = false;
					}
					retString = retString + token.substring(0, token.lastIndexOf(escapeTextQualifier));
				}
				else{
					retString = retString + token;
				}
			}

			// We now have some possible escape char combos in our string that need to be removed.  Do
			// so now.
			return removeEscapedTextQualifiers(retString, escapeTextQualifier);
		}


		/**
		 * The first character is never counted because the loop stops at index 1. A lone qualifier
		 * token therefore counts 0, and a doubled one counts 1.
		 */
		private static int numberOfEndingEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception
		{
			int index = token.length()-1;
			boolean done = false;
			int quoteCount = 0;
			while (index > 0 && !done){
				char chr = token.charAt(index);
				Character c = new Character(chr);
				if (c.toString().equals(escapeTextQualifier)){
					quoteCount++;
				}
				else{
					done = true;
				}
				index--;
			}

			return quoteCount;
		}


		/**
		 * Drops one surrounding qualifier pair, then collapses each doubled qualifier to one. For
		 * example, a""b becomes a"b. The qualifier is compared as a one-character string, so a
		 * longer qualifier never matches.
		 */
		private static String removeEscapedTextQualifiers(String token, String escapeTextQualifier) throws Exception
		{
			if (token.length() > 1){
				Character firstChar = new Character(token.charAt(0));
				Character lastChar = new Character(token.charAt(token.length()-1));
				if((firstChar.toString().equals(escapeTextQualifier)) && (lastChar.toString().equals(escapeTextQualifier))){
					//Strip off the starting and ending escape char
					token = token.substring(1,token.length()-1);
				}
			}

			char chr;
			Character c;
			boolean escapeAlreadyFound = false;
			String escString = "";

			for (int index =0; index<token.length(); index++){
				chr = token.charAt(index);
				c = new Character(chr);
				if (c.toString().equals(escapeTextQualifier)){
					if (escapeAlreadyFound){ // second of a doubled escapeTextQualifier, drop it
						escapeAlreadyFound = false;
					}
					else {
						escString = escString + c.toString();
						escapeAlreadyFound = true;
					}
				}
				else {
					escString = escString + c.toString();
					escapeAlreadyFound = false;
				}
			}

			return escString;
		}


		private static int numberOfBeginningEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception
		{
			boolean done = false;
			int quoteCount = 0;
			int index = 0;

			while (index<token.length() && !done){
				char chr = token.charAt(index);
				Character c = new Character(chr);
				if (c.toString().equals(escapeTextQualifier)){
					quoteCount++;
				}
				else{
					done = true;
				}
				index++;
			}

			return quoteCount;
		}


		/*
		 * Wrap an input stream in a Reader.  Expect a BOM, if
		 * no BOM present, then use the user specified encoding.
		 */
		public static Reader inputStreamToReader(InputStream in, String userSpecifiedEncoding)
		throws IOException
		{
			// read first 3 chars and see if there is a BOM.
			if(in.markSupported()){
				in.mark(3);
				int byte1 = in.read();
				int byte2 = in.read();

				if ((byte1 == 0xff) && (byte2 == 0xfe)) {
					return new InputStreamReader(in, "UTF-16LE");
				}
				else if((byte1 == 0xff)&&(byte2 == 0xff)){
					return new InputStreamReader(in, "UTF-16BE");
				}
				else if((byte1 == 0xfe)&&(byte2 ==0xff)){
					return new InputStreamReader(in, "UTF-16");
				}
				int byte3 = in.read();

				if ((byte1 == 0xef) && (byte2 == 0xbb) && (byte3 == 0xbf)) {
					// No reset on a match, so the returned reader starts after the BOM bytes.
					return new InputStreamReader(in, "UTF-8");
				}

				in.reset(); //no BOM detected, reset stream back to beginning so we can read it again later.
			}

			// Unlisted encoding names fall back to the platform default charset, not to
			// default.encoding.
			if(userSpecifiedEncoding!=null){
				if(userSpecifiedEncoding.equalsIgnoreCase("UTF-8"))
					return new InputStreamReader(in, "UTF-8");
				else if(userSpecifiedEncoding.equalsIgnoreCase("UTF-16"))
					return new InputStreamReader(in, "UTF-16");
				else if(userSpecifiedEncoding.equalsIgnoreCase("UTF-16BE"))
					return new InputStreamReader(in, "UTF-16BE");
				else if(userSpecifiedEncoding.equalsIgnoreCase("UTF-16LE"))
					return new InputStreamReader(in, "UTF-16LE");
				else if(userSpecifiedEncoding.equalsIgnoreCase("US-ASCII"))
					return new InputStreamReader(in, "US-ASCII");
				else if(userSpecifiedEncoding.equalsIgnoreCase("WINDOWS-1251"))
					return new InputStreamReader(in, "WINDOWS-1251");
				else if(userSpecifiedEncoding.equalsIgnoreCase("ISO-8859-1"))
					return new InputStreamReader(in, "ISO-8859-1");
				else{
					return new InputStreamReader(in);
				}
			}

			// A null encoding uses default.encoding, read once at class load, and falls back to
			// the platform default if that name is unsupported.
			try{
				//default to the default.encoding config value (US-ASCII if not set)
				return new InputStreamReader(in, defaultEncoding);
			}catch(Exception e){
				//default
				return new InputStreamReader(in);
			}
		}

		/*
		 * Input a file and get back a Reader.  Expect a BOM, if
		 * no BOM present, then use the user specified encoding.
		 */
		public static Reader fileToReader(File file, String userSpecifiedEncoding)
		throws IOException
		{
			// read first 3 chars and see if there is a BOM.
			FileInputStream in = new FileInputStream(file);
			BufferedInputStream buf = new BufferedInputStream(in);

			if(buf.markSupported()){
				in.mark(3);
				int byte1 = in.read();
				int byte2 = in.read();

				if ((byte1 == 0xff) && (byte2 == 0xfe)) {
					return new InputStreamReader(in, "UTF-16LE");
				}
				else if((byte1 == 0xff)&&(byte2 == 0xff)){
					return new InputStreamReader(in, "UTF-16BE");
				}
				else if((byte1 == 0xfe)&&(byte2 ==0xff)){
					return new InputStreamReader(in, "UTF-16");
				}
				int byte3 = in.read();

				if ((byte1 == 0xef) && (byte2 == 0xbb) && (byte3 == 0xbf)) {
					return new InputStreamReader(in, "UTF-8");
				}

				// The stream is reopened rather than reset, so reading starts again at the first
				// byte.
				in.close();
				in = new FileInputStream(file); //no BOM detected, reset the stream back to beginning.
			}

			if(userSpecifiedEncoding!=null){
				if(userSpecifiedEncoding.equalsIgnoreCase("UTF-8"))
					return new InputStreamReader(in, "UTF-8");
				else if(userSpecifiedEncoding.equalsIgnoreCase("UTF-16"))
					return new InputStreamReader(in, "UTF-16");
				else if(userSpecifiedEncoding.equalsIgnoreCase("UTF-16BE"))
					return new InputStreamReader(in, "UTF-16BE");
				else if(userSpecifiedEncoding.equalsIgnoreCase("UTF-16LE"))
					return new InputStreamReader(in, "UTF-16LE");
				else if(userSpecifiedEncoding.equalsIgnoreCase("US-ASCII"))
					return new InputStreamReader(in, "US-ASCII");
				else if(userSpecifiedEncoding.equalsIgnoreCase("WINDOWS-1251"))
					return new InputStreamReader(in, "WINDOWS-1251");
				else if(userSpecifiedEncoding.equalsIgnoreCase("ISO-8859-1"))
					return new InputStreamReader(in, "ISO-8859-1");
				else{
					return new InputStreamReader(in);
				}
			}

			try{
				//default to the default.encoding config value (US-ASCII if not set)
				return new InputStreamReader(in, defaultEncoding);
			}catch(Exception e){
				//default
				return new InputStreamReader(in);
			}
		}

		public static final String getOutputEncoding(String encoding) throws Exception
		{
		    String outEncoding = null;

		    if(encoding==null)
		        return outEncoding;

		    outEncoding = encoding.trim();

		    // The untrimmed value is compared, so a padded name comes back trimmed but not mapped.
		    // UnicodeBig and UnicodeLittle are Java charset names whose encoders write a byte
		    // order mark.
		    if(encoding.equalsIgnoreCase("UTF-16BE"))
		        outEncoding = "UnicodeBig";
		    else if(encoding.equalsIgnoreCase("UTF-16LE"))
		        outEncoding = "UnicodeLittle";

		    return outEncoding;
		}

		/*
		 * Get the file encoding based on the byte order marker in the file
		 */
		public static String getFileEncoding(File file) throws FileNotFoundException
		{
			// read first 3 chars and see if there is a BOM.
			FileInputStream in = new FileInputStream(file);

			return getFileEncoding(in);
		}

		/*
		 * Get the file encoding based on the byte order marker in the file
		 */
		public static String getFileEncoding(InputStream in) throws FileNotFoundException
		{
			// read first 3 chars and see if there is a BOM.
			BufferedInputStream buf = null;

			// The stream passed in is always closed before returning, whether or not a BOM was
			// found.
			try{
				buf = new BufferedInputStream(in);

				if(buf.markSupported()){
					in.mark(3);
					int byte1 = in.read();
					int byte2 = in.read();

					if ((byte1 == 0xff) && (byte2 == 0xfe)) {
						return "UTF-16LE";
					}
					else if((byte1 == 0xff)&&(byte2 == 0xff)){
						return "UTF-16BE";
					}
					else if((byte1 == 0xfe)&&(byte2 ==0xff)){
						return "UTF-16";
					}
					int byte3 = in.read();

					if ((byte1 == 0xef) && (byte2 == 0xbb) && (byte3 == 0xbf)) {
						return "UTF-8";
					}
				}
			}catch (FileNotFoundException e) {
				logger.severe("File Not found");
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}

			}
			// Null means no recognised BOM, or an IOException that was only printed.
			return null;
		}
		public static int systemCheckFolderAcessAndSize(StringBuffer fileSysMsg, ArrayList<String> customFolderList, boolean isJboss) {
			EnvironmentManager env = EnvironmentManager.getInstance();
			int returnVal = 0;
			boolean filesytemCheck = true;
			boolean filesytemWarning = false;

			ArrayList<String> dirList = new ArrayList<String>();

			dirList.add("java.home");
			dirList.add("debug.directory");
			if (!isJboss) dirList.add("epim.web.log.base.dir");
			dirList.add("validation.output.path");
			dirList.add("syncIn.output.path");
			dirList.add("pendingRequest.output.path");
			dirList.add("cleanup.log.dir");
			dirList.add("sync.out.output.path");

			dirList.add("temp.file.base.directory.upload");
			dirList.add("dsn.file.base.directory.upload");
			dirList.add("dsn.file.base.directory.copy");
			dirList.add("epim.migration.path");
			dirList.add("migration.in.output.path");
			dirList.add("migration.out.output.path");

			dirList.add("export.output.path");
			dirList.add("export.log.path");

			dirList.add("publish.output.path");
			dirList.add("publish.log.path");
			dirList.add("publish.indesign.file.path");

			dirList.add("job.dir");

			dirList.add("codeSet.input.path");
			dirList.add("codeSet.log.path");

			dirList.add("snapshot.log.path");
			dirList.add("enable.image.utility.regenerate.executable");
			dirList.add("enable.image.utility.report.executable");

			//  Custom JSP path
			if (!isJboss) dirList.add("format.attribute.calculation.custom.jsp.path");

			for(String folderStr : dirList) {
				String folder = "";

				// java.home is read from the system properties, not from the configuration
				if (folderStr.equals("java.home")) {
					folder = System.getProperty("java.home");
				}
				else {
					folder = env.getConfig(folderStr);
				}

				// Unset or blank keys are skipped, not reported.
				if (folder != null && folder.trim().length()>0) {
					// Check folder
					try {
						File f=new File(folder);

						if (!f.exists()) {
							fileSysMsg.append("[" + folder + "] does not exist. ");
							filesytemCheck = false;

						} else if (!f.canRead()) {
							fileSysMsg.append("Cannnot read [" + folder + "]. ");
							filesytemCheck = false;

						} else if (! f.canWrite()) {
							fileSysMsg.append("Cannnot write to [" + folder + "]. ");
							filesytemCheck = false;

						} else {
							long freeSpace = f.getUsableSpace();
							// Thresholds are binary: 1 GiB is an error and 3 GiB a warning. The
							// displayed figure divides by 10^9 to three places, so exactly
							// 1073741824 bytes shows as 1.074GB.
							long warning = 3221225472L;  // 3.0 gigs in bytes
							long max = 1073741824L;  // 1.0 gigs in bytes
							//	Convert bytes to gigs then round so the GB value
							//  is not displayed as a very long number.
							double freeSpaceGB = (Math.round(freeSpace/1000000000.0 * 1000.0) / 1000.0);
							if (freeSpace <= max){
								fileSysMsg.append(freeSpaceGB + "GB free space left on [" + folder + "]. ");
								filesytemCheck = false;
							} else if (freeSpace <= warning){
								fileSysMsg.append(freeSpaceGB + "GB free space left on [" + folder + "]. ");
								filesytemWarning = true;
							}
						}
					}	catch (Exception e) {
						fileSysMsg.append("error reading [" + folder + "] - [" + e.toString() + "]. ");
						filesytemCheck = false;
					}
				}
			}

			//check for dynamic folders
			for(String folder : customFolderList) {
				if (folder != null && folder.trim().length()>0) {
					// Check folder
					try {
						File f=new File(folder);
						if (!f.exists()) {
							fileSysMsg.append("[" + folder + "] does not exist. ");
							filesytemCheck = false;

						} else if (!f.canRead()) {
							fileSysMsg.append("Cannnot read [" + folder + "]. ");
							filesytemCheck = false;

						} else if (! f.canWrite()) {
							fileSysMsg.append("Cannnot write to [" + folder + "]. ");
							filesytemCheck = false;

						} else {
							long freeSpace = f.getUsableSpace();
							long warning = 3221225472L;  // 3.0 gigs in bytes
							long max = 1073741824L;  // 1.0 gigs in bytes
							//	Convert bytes to gigs then round so the GB value
							//  is not displayed as a very long number.
							double freeSpaceGB = (Math.round(freeSpace/1000000000.0 * 1000.0) / 1000.0);
							if (freeSpace <= max){
								fileSysMsg.append(freeSpaceGB + "GB free space left on [" + folder + "]. ");
								filesytemCheck = false;
							} else if (freeSpace <= warning){
								fileSysMsg.append(freeSpaceGB + "GB free space left on [" + folder + "]. ");
								filesytemWarning = true;
							}
						}
					}	catch (Exception e) {
						fileSysMsg.append("error reading [" + folder + "] - [" + e.toString() + "]. ");
						filesytemCheck = false;
					}
				}
			}

			// Any error outranks warnings, giving 1 for error, 2 for warning and 0 for OK. "OK" is
			// added only if the buffer is still empty, including any text the caller put there.
			if (!filesytemCheck) returnVal = 1;	//  error
			else if (filesytemWarning) returnVal = 2;  //  warning
			else {
				returnVal = 0;  //  OK
				if (fileSysMsg.length() == 0) fileSysMsg.append("OK");
			}

			return returnVal;
		}

	public static void writeToAndCloseXlsxFile(String fileNameFullPath, SXSSFWorkbook fileWriter) throws Exception {
		// A null path writes nothing and leaves the temporary files in place.
		if (fileNameFullPath == null){
			return;
		}

		//Once the file is completely created or flushed, write it to a physical file
		FileOutputStream out= new FileOutputStream(fileNameFullPath);
		fileWriter.write(out);
		out.close();

		// Runs only after the workbook was written and the stream closed. Failures here never fail
		// the export.
		try {
			// Delete the temporary SXSSF files backing the sheets.
			deleteSXSSFTempFiles(fileWriter);
		}
		// Just print the stack for debugging and move on.
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 *  Deletes the temporary files backing the SXSSF sheets of the workbook,
	 *  reaching them through the private writer fields by reflection.
	 * @param workbook
	 */
	public static void deleteSXSSFTempFiles(SXSSFWorkbook workbook) throws NoSuchFieldException, IllegalAccessException {

		int numberOfSheets = workbook.getNumberOfSheets();

		for(int i=0; i<numberOfSheets; i++) {

			Sheet sheetAt = workbook.getSheetAt(i);

			if(sheetAt instanceof SXSSFSheet) {

				// The field names are internal to POI. getDeclaredField searches only the exact
				// runtime class, so a renamed field or a subclass throws NoSuchFieldException.
				SheetDataWriter sdw = (SheetDataWriter)getPrivateAttribute(sheetAt, "_writer");
				File f = (File)getPrivateAttribute(sdw, "_fd");

				try {
					f.delete();
				} catch (Exception ex) {
					//ignore
				}

			}

		}

	}

	private static Object getPrivateAttribute(Object containingClass, String fieldToGet) throws NoSuchFieldException, IllegalAccessException {

		Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
		declaredField.setAccessible(true);
		Object get = declaredField.get(containingClass);

		return get;
	}

	/**
	 * The reader must support mark. It consumes one character only when it is U+FEFF; on an empty
	 * stream nothing is consumed.
	 */
	public static void skipBOM(Reader reader) throws IOException {
	  reader.mark(1);
	  char[] possibleBOM = new char[1];
	  reader.read(possibleBOM);
	  if (possibleBOM[0] != '\uFEFF'){//BOM not present
	    reader.reset();
	  }
	}

	public static int fileCount(String dirpath) throws IOException {
		ArrayList<String> fileNames = new ArrayList<String>();
		int count = 0;
		// Counts every direct entry, subdirectories included, without recursion. An IOException,
		// such as a missing directory, gives -1.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(dirpath))) {
			for (Path path : directoryStream) {
				fileNames.add(path.toString());
			}
		} catch (IOException ex) {
			return -1;
		}
		count = fileNames.size();
		return count;
	}

}
