/*
 * Rewrites an incoming comma-separated file and, after load, removes duplicate rows from the
 * loaded table. doWork copies the source CSV to manipulatedFile.csv in the result directory,
 * adding Name1 and Name2 columns when a Name header exists, then archives the source under a
 * timestamped name and deletes it. Rows are split by getFileRowValues, which passes quoted tokens
 * to removeEscapeChars to rejoin text split by delimiters inside quotes and to collapse doubled
 * quotes; quoteField re-quotes values on the way out. postPltAction is independent: it uses a
 * scratch table DemoDelete<pltName> to delete every row whose name column repeats an earlier row.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;

public class DemoImportFunction extends BaseImportFunction {
	private static final EPIMLogger appLogger = EPIMLogManager
			.getInstance().getLogger("com.mitevan.epim.facade");

	/**
	 * Runs only when the master repository "DebTest" is found; otherwise it opens and closes the
	 * connection and does nothing. Each phase (create scratch table, fill it, delete, drop) ends
	 * with an explicit commit. Any exception is logged and rethrown after the finally block has
	 * cleaned up.
	 */
	@Override
	public void postPltAction(PrintWriter logFileWriter, Long importConfigId,
			Long jobId, String pltName) throws Exception {
		ResultSet rs = null;
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		// Set only while the scratch table exists, so that the finally block knows to drop it
		// after a failure between creation and the normal drop.
		boolean tempTableCreated = false;
		appLogger.log(Level.INFO, "pltName: " + pltName);
		appLogger.log(Level.INFO, "jobId: " + jobId.longValue());
		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			Bsession bsession = DataAccessHelper.getSystemUserSession();
			BmasterRepository mr = RepositoryFacade.getInstance()
					.getMasterRepository("DebTest", bsession);
			if (mr != null) {
				MasterRepositoryObject mro = RepositoryFacade.getInstance()
						.getMasterRepository(mr.getMasterRepositoryId(),
								bsession);
				String nameFname = "";
				String descrFname = "";
				String instrTxtFname = "";
				// Attribute columns in the loaded table are named by this prefix plus the format
				// attribute id; an attribute named "name" with id 42 maps to column R0_F_42.
				String prefix = "R0_F_";
				for (Iterator<BrepositoryFmtAttrMapping> fmtIter = mro
						.getRepositoryFmtAttrMappingList().iterator(); fmtIter
						.hasNext();) {
					BrepositoryFmtAttrMapping rfam = fmtIter.next();
					BformatAttr fa = rfam.getBformatAttr();
					if (fa.getName().equalsIgnoreCase("name")) {
						nameFname = prefix + fa.getFormatAttrId().longValue();
					} else if (fa.getName().equalsIgnoreCase("description")) {
						descrFname = prefix + fa.getFormatAttrId().longValue();
					} else if (fa.getName().equalsIgnoreCase(
							"instruction text".toString())) {
						instrTxtFname = prefix
								+ fa.getFormatAttrId().longValue();
					}
				}

				// Create temp table for storing dups
				String createSql = "CREATE TABLE DemoDelete" + pltName
						+ " (ID BIGINT, PRIMARY KEY (ID))";
				// The table name is built from pltName, so a scratch table left over with the same
				// name makes this CREATE fail before anything is deleted.
				st = conn.prepareStatement(createSql);
				st.execute();
				tempTableCreated = true;
				conn.commit();
				st.close();
				// Now build insert sql
				String insSql = "INSERT INTO DemoDelete" + pltName
						+ " (ID) values (?)";
				st2 = conn.prepareStatement(insSql);

				// Find rows sharing a name and store the ids of all but the
				// first of each name in the temp table
				String sql = "SELECT  y.id,y." + nameFname + " FROM "
						+ pltName + " y " + "INNER JOIN (SELECT " + nameFname
						+ ", COUNT(*) AS CountOf " + "FROM " + pltName
						+ " GROUP BY " + nameFname + " HAVING COUNT(*)>1 "
						+ ") dt ON y." + nameFname + "=dt." + nameFname
						+ " ORDER BY y." + nameFname;
				// Only names that occur more than once come back, sorted by name. The equality
				// join skips rows whose name is NULL, so name is never null in the loop below.
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
				// Starting from "" makes the first row of each name group become lastName rather
				// than be inserted. For rows (7,"Bolt"), (9,"Bolt"), (4,"Nut"), (5,"Nut"), ids 9
				// and 5 are stored. Which row counts as first within a group is whatever order the
				// database returns, since ordering is by name only.
				String lastName = "";
				while (rs.next()) {
					long id = rs.getLong("ID");
					String name = rs.getString(nameFname);
					if (name.equals(lastName)) {
						st2.setLong(1, id);
						st2.execute();
					} else {
						lastName = name;
					}
				}
				conn.commit();
				rs.close();
				st.close();
				// Then delete the dup records from the plt table
				String delSql = "DELETE from "
						+ pltName
						+ " WHERE EXISTS (SELECT * FROM DemoDelete"
						+ pltName
						+ " "
						+ "WHERE DemoDelete"
						+ pltName
						+ ".ID = "
						+ pltName
						+ ".ID)";
				// Removes every row of the loaded table whose ID was stored in the scratch table,
				// in a single statement.
				st = conn.prepareStatement(delSql);
				st.execute();
				conn.commit();
				st.close();

				String ifExistsStr = "";
				// IF EXISTS is added only when the PostgreSQL flag is set; other databases get a
				// plain DROP TABLE.
				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}
				delSql = "DROP TABLE " + ifExistsStr + " DemoDelete" + pltName;
				st = conn.prepareStatement(delSql);
				st.execute();
				// Cleared before the commit, so a failure in that commit does not make the finally
				// block drop the table a second time.
				tempTableCreated = false;
				conn.commit();
				st.close();
			}
		} catch (Exception e) {
			appLogger.log(Level.SEVERE,
					"Error postPltAction: " + e.getMessage());
			throw e;
		} finally {
			// Each close is wrapped separately and its errors are swallowed, so one failing close
			// does not skip the rest or hide the original exception.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
			if (st2 != null) {
				try {
					st2.close();
				} catch (Exception e) {
				}
			}
			// The rollback comes first to discard the failed phase's uncommitted work. On
			// PostgreSQL an aborted transaction accepts no further statements until it is rolled
			// back. Errors during this cleanup are ignored.
			if (tempTableCreated && conn != null) {
				PreparedStatement dropSt = null;
				try {
					conn.rollback();
					dropSt = conn.prepareStatement("DROP TABLE DemoDelete" + pltName);
					dropSt.execute();
					conn.commit();
				} catch (Exception e) {
				} finally {
					if (dropSt != null) {
						try {
							dropSt.close();
						} catch (Exception e) {
						}
					}
				}
			}
			if (customConnection != null) {
				try {
					customConnection.closeIfLocal();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Writes a copy of the source CSV file, adding Name1 and Name2 columns
	 * when a Name column exists, archives and deletes the source file and
	 * returns the path of the new file.
	 */
	@Override
	public String doWork(String sourceFilePath, String resultFileDir,
			PrintWriter logFileWriter, Long importConfigId, Session session)
			throws Exception {

		appLogger.log(Level.INFO, "sourceFilePath: " + sourceFilePath);
		appLogger.log(Level.INFO, "resultFileDir: " + resultFileDir);
		appLogger.log(Level.INFO, "importConfigId: " + importConfigId);

		try {

			String newItemFileName = "manipulatedFile.csv";
			// The directory and file name are joined without a separator, so resultFileDir must
			// already end with one.
			String newItemFilePath = resultFileDir + newItemFileName;
			Calendar rightNow = Calendar.getInstance();
			// Month is zero-based in Calendar, hence the +1. Components are not zero-padded, so
			// minute 7 appears as "7". The same stamp names both archive copies made below.
			String nowStr = (rightNow.get(Calendar.MONTH) + 1) + "-"
					+ rightNow.get(Calendar.DAY_OF_MONTH) + "-"
					+ rightNow.get(Calendar.YEAR) + "_"
					+ rightNow.get(Calendar.HOUR_OF_DAY) + "-"
					+ rightNow.get(Calendar.MINUTE) + "-"
					+ rightNow.get(Calendar.SECOND);

			// Archive any old manipulated file...
			File existingFile = new File(newItemFilePath);
			// The previous output is copied line by line before createFileWriter deletes it. Every
			// copied line ends with the platform line separator.
			if (existingFile.exists()) {
				File archivedFile = new File(newItemFilePath + "archOn_"
						+ nowStr);
				BufferedReader br = new BufferedReader(new FileReader(
						existingFile));
				BufferedWriter bw = new BufferedWriter(new FileWriter(
						archivedFile));
				String sCurrentLine = "";
				while ((sCurrentLine = br.readLine()) != null) {
					bw.write(sCurrentLine);
					bw.newLine();
				}
				br.close();
				bw.close();
			}

			PrintWriter itemWriter = createFileWriter(newItemFilePath);

			appLogger.log(Level.INFO, "  >>  createNewItemFile: itemFileName = "
					+ sourceFilePath);

			FileReader itemFileReader = new FileReader(sourceFilePath);
			BufferedReader bufferedReader = new BufferedReader(itemFileReader);

			String textQualifier = "\"";
			String delimiter = ",";

			// get the header row
			String sInputLine = bufferedReader.readLine();
			HashMap<String, String> headerValues = getFileRowValues(sInputLine,
					textQualifier, delimiter);
			String headerRow = sInputLine;
			sInputLine = bufferedReader.readLine();

			String sep = delimiter;
			String newHeader = headerRow;
			String namePosition = "1";
			boolean containsName = false;
			// containsValue needs the exact text "Name". The loop then takes the first key, in
			// HashMap iteration order rather than column order, whose value matches ignoring case.
			if (headerValues.containsValue("Name")) {
				containsName = true;
				newHeader = newHeader + sep + "Name1" + sep + "Name2";
				Iterator<String> iter = headerValues.keySet().iterator();
				boolean done = false;
				while (iter.hasNext() && !done) {
					String key = iter.next();
					String value = headerValues.get(key);
					if (value.equalsIgnoreCase("Name")) {
						namePosition = key;
						done = true;
					}
				}
			}
			// Create a new file that has the new headers (if any..)
			writeFile(itemWriter, newHeader);

			// Loop over all the data rows
			while (sInputLine != null) {
				HashMap<String, String> rowValues = getFileRowValues(sInputLine,
						textQualifier, delimiter);
				String aLine = "";
				// read each parameter from the file
				for (int i = 1; i <= rowValues.size(); i++) {
					if (i > 1) {
						aLine += sep;
					}
					aLine += quoteField(rowValues.get(i + ""), textQualifier, delimiter);
				}
				// For a Name value Bolt the row gains Bolt1 and Bolt2. A missing value yields just
				// 1 and 2.
				if (containsName) {
					String nameValue = rowValues.get(namePosition);
					if (nameValue == null) nameValue = "";
					aLine = aLine + sep + quoteField(nameValue + "1", textQualifier, delimiter)
							+ sep + quoteField(nameValue + "2", textQualifier, delimiter);
				}
				// Write the row back out
				writeFile(itemWriter, aLine);
				sInputLine = bufferedReader.readLine();
			}
			bufferedReader.close();
			itemFileReader.close();
			itemWriter.close();

			// OK...now archive original source file, then delete
			File archivedFile = new File(sourceFilePath + "archOn_" + nowStr);
			FileReader fr = new FileReader(sourceFilePath);
			FileWriter fw = new FileWriter(archivedFile);
			BufferedReader br = new BufferedReader(fr);
			BufferedWriter bw = new BufferedWriter(fw);
			String sCurrentLine = "";
			while ((sCurrentLine = br.readLine()) != null) {
				bw.write(sCurrentLine);
				bw.newLine();
			}
			br.close();
			bw.close();
			fr.close();
			fw.close();
			br = null;
			bw = null;
			// ok..now do the delete..
			File originalFile = new File(sourceFilePath);
			originalFile.delete();

			return newItemFilePath;
		} catch (Exception e) {
			appLogger.log(Level.SEVERE, "Error createNewItemFile: "
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns null for a null or empty path, or when opening fails; the failure is reported on
	 * stderr. Any existing file is deleted first. The writer auto-flushes, so each println is
	 * flushed immediately.
	 */
	private static PrintWriter createFileWriter(String filepath) {
		PrintWriter fWriter = null;

		if ((filepath == null) || (filepath.length() <= 0)) {
			return fWriter;
		}
		try {
			File f = new File(filepath);
			if (f.exists()) {
				f.delete();
			}

			FileOutputStream out = new FileOutputStream(filepath, false);
			fWriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(out)), true);
		} catch (Exception e) {
			System.err.println("Could not createLogWriter for: " + filepath
					+ " EXCEPTION: " + e.getMessage());
		}
		return fWriter;
	}

	/**
	 * Keys are 1-based column numbers as strings, and values may be null. With delimiters returned
	 * as tokens, "a,,b" gives 1=a, 2=null, 3=b. A leading delimiter also gives a null column,
	 * while a trailing delimiter adds no column, so "a," yields only 1=a.
	 */
	private static HashMap<String, String> getFileRowValues(String sInputLine,
			String escapeTextQualifier, String delimiter) throws Exception {
		HashMap<String, String> rowValues = new HashMap<String, String>();
		int col = 1;
		String token = "";
		String lastToken = "";
		boolean validToken = true;

		if (escapeTextQualifier == null || escapeTextQualifier.equals("")) {
			escapeTextQualifier = "\"";
		}

		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			validToken = true;

			lastToken = token;
			token = st.nextToken();
			// A delimiter right after a value only separates fields and is skipped. A delimiter at
			// the start or after another delimiter stands for an empty field and is stored as
			// null.
			if (token.equals(delimiter)) {
				if (!lastToken.equals("") && !lastToken.equals(delimiter)) {
					validToken = false;
				} else {
					value = null;
				}
			} else if (token.trim().indexOf(escapeTextQualifier) >= 0) {
				value = removeEscapeChars(token, escapeTextQualifier,
						delimiter, st);
			} else {
				value = token;
			}

			/*
			 * At this point have a valid value to add to the array or no
			 * value(null)
			 */
			if (validToken) {
				rowValues.put(String.valueOf(col), value);
				col++;
			}
		}
		return rowValues;
	}

	/**
	 * Counts leading and trailing qualifiers to decide whether the quoted value continues into
	 * later tokens. For "b,c", token "b has one leading quote and no closing quote, so "b" is
	 * kept. The next tokens, "," and c", then complete it as b,c.
	 */
	private static String removeEscapeChars(String token,
			String escapeTextQualifier, String delimiter, StringTokenizer st)
			throws Exception {
		String retString = token;
		boolean moreTokens = false;
		int numBeginningEscapes = 0;
		int numEndingEscapes = 0;

		numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token,
				escapeTextQualifier);
		numEndingEscapes = numberOfEndingEscapeTxtQuals(token,
				escapeTextQualifier);

		// A token ending in a qualifier is closed unless it has one or three leading qualifiers
		// and exactly two trailing ones. In that case the trailing pair is an escaped quote, as in
		// "a"", and the value continues. A closed token such as "b" is kept whole, and its outer
		// quotes are removed at the end.
		if ((token.length()) > 1 && (token.trim().endsWith(escapeTextQualifier))) {
			/* Check for end of a "" */
			if (((numBeginningEscapes == 1) || (numBeginningEscapes == 3))
					&& (numEndingEscapes == 2)) {
				moreTokens = true;
				retString = token.substring(1, token.length());
			}
		} else if (numBeginningEscapes == 0 || numBeginningEscapes == 2) {
			retString = token.substring(0, token.length());
		} else if ((numBeginningEscapes == 1) || (numBeginningEscapes == 3)) {

			retString = token.substring(token.indexOf(escapeTextQualifier) + 1,
					token.length());
			moreTokens = true;
		}

		// Append the following tokens until the quoted value is closed
		while (st.hasMoreTokens() && moreTokens) {
			token = st.nextToken();
			int numEndEscapes = numberOfEndingEscapeTxtQuals(token,
					escapeTextQualifier);
			if (token.trim().endsWith(escapeTextQualifier)) {
				if (numEndEscapes != 2) {
					moreTokens = false;
				}
				retString += token.substring(0,
						token.lastIndexOf(escapeTextQualifier));
			} else {
				retString += token;
			}
		}
		return removeEscapedTextQualifiers(retString,
				escapeTextQualifier);
	}

	/**
	 * Strips one enclosing pair of qualifiers when both ends match, then collapses each doubled
	 * qualifier to one, so a""b becomes a"b.
	 */
	private static String removeEscapedTextQualifiers(String token,
			String escapeTextQualifier) throws Exception {
		if (token.length() > 1) {
			Character firstChar = new Character(token.charAt(0));
			Character lastChar = new Character(token.charAt(token.length() - 1));
			if (firstChar.toString().equals(escapeTextQualifier)
					&& lastChar.toString().equals(escapeTextQualifier)) {
				// Remove the leading and trailing quotes
				token = token.substring(1, (token.length() - 1));
			}
		}
		boolean escapeAlreadyFound = false;
		String escString = "";
		for (int index = 0; index < token.length(); index++) {
			char chr = token.charAt(index);
			Character c = new Character(chr);

			if (c.toString().equals(escapeTextQualifier)) {
				if (escapeAlreadyFound) {
					escapeAlreadyFound = false;
				} else {
					escString += c.toString();
					escapeAlreadyFound = true;
				}
			} else {
				escString += c.toString();
				escapeAlreadyFound = false;
			}
		}
		return escString;
	}

	/**
	 * Scans backwards but stops before index 0, so the first character is never counted. The token
	 * "" returns 1, and a one-character token returns 0.
	 */
	private static int numberOfEndingEscapeTxtQuals(String token,
			String escapeTextQualifier) throws Exception {
		int index = token.length() - 1;
		boolean done = false;
		int quoteCount = 0;
		while (index > 0 && !done) {
			char chr = token.charAt(index);
			Character c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
			index--;
		}
		return quoteCount;
	}

	/**
	 * Unlike the ending count, this includes index 0, so the token "" returns 2.
	 */
	private static int numberOfBeginningEscapeTxtQuals(String token,
			String escapeTextQualifier) throws Exception {
		int index = 0;
		boolean done = false;
		int quoteCount = 0;
		while (index < token.length() && !done) {
			char chr = token.charAt(index);
			Character c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
			index++;
		}
		return quoteCount;
	}

	/**
	 * Drops a leading double quote and, when present, a trailing one. For "ab" the loop copies ab"
	 * from index 1, index ends at 3, and the substring keeps ab.
	 */
	protected static String stripQuotes(String name) {
		String retString = "";
		int index = 0;
		if (name == null || name.length() <= 0) {
			return retString;
		}
		char chr = name.charAt(0);
		Character c = new Character(chr);
		if (c.toString().equals("\"")) {
			index = 1;
		}
		for (; index < name.length(); index++) {
			chr = name.charAt(index);
			c = new Character(chr);
			retString += c.toString();
		}
		index = index - 1;
		chr = name.charAt(index);
		c = new Character(chr);
		if (c.toString().equals("\"")) {
			retString = retString.substring(0, index - 1);
		}
		return retString;
	}

	/**
	 * Values containing the delimiter or the qualifier are wrapped in qualifiers, with inner
	 * qualifiers doubled. The value say "hi" is written as "say ""hi""", and any other value is
	 * written unchanged.
	 */
	private static String quoteField(String value, String textQualifier,
			String delimiter) {
		if (value == null) {
			return "";
		}
		if (value.indexOf(delimiter) >= 0 || value.indexOf(textQualifier) >= 0) {
			return textQualifier
					+ value.replace(textQualifier, textQualifier + textQualifier)
					+ textQualifier;
		}
		return value;
	}

	/**
	 * Ends each line with the platform separator. The writer from createFileWriter flushes on
	 * every call.
	 */
	private static void writeFile(PrintWriter FileWriter, String txt) {
		FileWriter.println(txt);
	}

}
