/*
 * Builds one shared manager when the class is initialised; it creates five named loggers that
 * write through a single FileHandler with the custom formatter, and hands them out by name. The
 * file path is built from the configured directory and prefix (default "cm") plus a random number,
 * with optional size-based rotation. If "debug" is "true", all five loggers run at FINEST;
 * otherwise each level comes from its own configuration key through setLogLevel. Any exception
 * during construction is printed and the map stays empty, so getLogger then returns null for every
 * name.
 */
package com.mitevan.epim.shared.logger;

import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import net.sourceforge.jtds.util.Logger;

public class EPIMLogManager
{
	public static final String DELIMITER = "    ";
	public static final String LOG_FILE_PREFIX = "cm";

	/**
	 * Created eagerly, so the configuration reads and the log file creation in the constructor
	 * happen the first time the class is used.
	 */
	private static EPIMLogManager instance = new EPIMLogManager();
	private Level defaultLevel = Level.INFO;
	private HashMap<String, EPIMLogger> loggerHash = new HashMap<String, EPIMLogger>();

    public static EPIMLogManager getInstance()
    {
        return instance;
	}

	protected EPIMLogManager()
	{
		Random random = new Random();
		try
		{
			String logDir = EnvironmentManager.getInstance().getConfig("debug.directory");
			if (logDir == null)
			{
				logDir = "";
			}
			else
			{
				logDir = logDir.trim();
			}

			String filePrefix = EnvironmentManager.getInstance().getConfig("debug.file.prefix");
			if (filePrefix == null)
			{
				filePrefix = "";
			}
			else
			{
				filePrefix = filePrefix.trim();
			}
			if (filePrefix.equals(""))
			{
				filePrefix = LOG_FILE_PREFIX;
			}
			// The random suffix is in 0 to 99999, so prefix "cm" gives names such as "cm_4821".
			// Two instances can still draw the same number.
			String logFileName = filePrefix + "_" + random.nextInt(100000);
			if (!logDir.equals(""))
			{
				// A slash is inserted only when the directory lacks a trailing one. An empty
				// directory leaves a file name relative to the working directory.
				if (!logDir.endsWith("/"))
				{
					logFileName = logDir + "/" + logFileName;
				}
				else
				{
					logFileName = logDir + logFileName;
				}
			}
			// determine the rotate file limit size
			int rotateLimit = 0;
			int rotateCount = 5;
			try
			{
				String rotateLimitStr = EnvironmentManager.getInstance().getConfig("debug.file.rotate.limit");
				// The limit is configured in megabytes, so "10" gives 10485760 bytes. A missing
				// value throws on trim and a non-numeric one throws on parse; both fall back to 0,
				// which means no rotation.
				rotateLimit = Integer.parseInt(rotateLimitStr.trim()) * 1024 * 1024;
			}
			catch (Exception e)
			{
				rotateLimit = 0;
			}
			try
			{
				String rotateCountStr = EnvironmentManager.getInstance().getConfig("debug.file.rotate.count");
				// A missing or unparsable count falls back to 5 files.
				rotateCount = Integer.parseInt(rotateCountStr.trim());
			}
			catch (Exception e)
			{
				rotateCount = 5;
			}

			FileHandler fh = null;
			// With no limit, a single "<name>.log" file is opened. Otherwise "%g" is replaced by
			// the generation number with no separator, so "cm_4821" with count 5 rotates through
			// cm_48210.log to cm_48214.log. The append flag is false, so existing files are
			// overwritten.
			if (rotateLimit == 0)
			{
				fh = new FileHandler(logFileName + ".log");
			}
			else
			{
				fh = new FileHandler(logFileName + "%g.log", rotateLimit, rotateCount, false);
			}

			// All five loggers share this handler and formatter, so their records interleave in
			// the same file.
			fh.setFormatter(new EPIMLogFormatter());
			EPIMLogger loggerIO = new EPIMLogger("com.mitevan.epim.io", fh, defaultLevel);
			EPIMLogger loggerDB = new EPIMLogger("com.mitevan.epim.db", fh, defaultLevel);
			EPIMLogger loggerEJB = new EPIMLogger("com.mitevan.epim.ejb", fh, defaultLevel);
			EPIMLogger loggerWebApp = new EPIMLogger("com.mitevan.epim.webapp", fh, defaultLevel);
			EPIMLogger loggerFacade = new EPIMLogger("com.mitevan.epim.facade", fh, defaultLevel);

			// check for debugging
			String debug = EnvironmentManager.getInstance().getConfig("debug");
			// The debug flag takes precedence: when it is set, the per-logger level keys are not
			// read at all.
			if (debug != null && debug.equalsIgnoreCase("true"))
			{
				loggerIO.setLevel(Level.FINEST);
				loggerDB.setLevel(Level.FINEST);
				loggerEJB.setLevel(Level.FINEST);
				loggerWebApp.setLevel(Level.FINEST);
				loggerFacade.setLevel(Level.FINEST);
			}
			else
			{
				String debugLevel = EnvironmentManager.getInstance().getConfig("com.mitevan.epim.io.level");
				setLogLevel(loggerIO, debugLevel);
				debugLevel = EnvironmentManager.getInstance().getConfig("com.mitevan.epim.db.level");
				setLogLevel(loggerDB, debugLevel);
				debugLevel = EnvironmentManager.getInstance().getConfig("com.mitevan.epim.ejb.level");
				setLogLevel(loggerEJB, debugLevel);
				debugLevel = EnvironmentManager.getInstance().getConfig("com.mitevan.epim.webapp.level");
				setLogLevel(loggerWebApp, debugLevel);
				debugLevel = EnvironmentManager.getInstance().getConfig("com.mitevan.epim.facade.level");
				setLogLevel(loggerFacade, debugLevel);
			}

			loggerHash.put("com.mitevan.epim.io", loggerIO);
			loggerHash.put("com.mitevan.epim.db", loggerDB);
			loggerHash.put("com.mitevan.epim.ejb", loggerEJB);
			loggerHash.put("com.mitevan.epim.webapp", loggerWebApp);
			loggerHash.put("com.mitevan.epim.facade", loggerFacade);
		}
		catch (Exception ex)
		{
			System.out.println("EPIMLogManager ex: ");
			ex.printStackTrace();
		}
	}

	/**
	 * Fields are not zero-padded, and the month is shifted up from Calendar's 0-based value. The
	 * result takes the form year_month_day__hour_minute_second.log.
	 */
	private static String composeFileDateExtension()
	{
		Calendar rightNow = Calendar.getInstance();
		return rightNow.get(Calendar.YEAR) + "_" + (rightNow.get(Calendar.MONTH) + 1) + "_"
				+ rightNow.get(Calendar.DAY_OF_MONTH) + "__" + rightNow.get(Calendar.HOUR_OF_DAY) + "_"
				+ rightNow.get(Calendar.MINUTE) + "_" + rightNow.get(Calendar.SECOND) + ".log";
	}

	/**
	 * A null or empty string leaves the level unchanged. Other values are trimmed and matched
	 * case-insensitively against the java.util.logging level names, and unmatched names are
	 * ignored.
	 */
	public void setLogLevel(EPIMLogger logger, String levelStr)
	{
		if (levelStr == null || levelStr.equals(""))
		{
			return;
		}
		// For the db logger only, FINE also opens an appending jTDS driver log named
		// jtds_<timestamp>.log in the debug directory. Any other non-empty string, including an
		// unrecognised one, clears the jTDS log writer, because this check runs before the level
		// match.
		if (logger.getName().equals("com.mitevan.epim.db"))
		{
			if (levelStr.trim().toUpperCase().equals("FINE"))
			{
				try
				{
					String logDir = EnvironmentManager.getInstance().getConfig("debug.directory");
					String timestampStr = composeFileDateExtension();
					String logFileName = logDir + "/jtds_" + timestampStr + ".log";
					FileOutputStream out = new FileOutputStream(logFileName, true);
					// Autoflush makes println calls flush straight to the file, so driver output
					// is written without an explicit flush.
					PrintWriter logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
					Logger.setLogWriter(logWriter);
				}
				catch (Exception ee)
				{
					System.out.println("error creating jtds log: " + ee.getMessage());
				}
			}
			else
			{
				Logger.setLogWriter(null);
			}
		}
		if (levelStr.trim().toUpperCase().equals("SEVERE"))
		{
			logger.setLevel(Level.SEVERE);
		}
		else if (levelStr.trim().toUpperCase().equals("WARNING"))
		{
			logger.setLevel(Level.WARNING);
		}
		else if (levelStr.trim().toUpperCase().equals("INFO"))
		{
			logger.setLevel(Level.INFO);
		}
		else if (levelStr.trim().toUpperCase().equals("CONFIG"))
		{
			logger.setLevel(Level.CONFIG);
		}
		else if (levelStr.trim().toUpperCase().equals("FINE"))
		{
			logger.setLevel(Level.FINE);
		}
		else if (levelStr.trim().toUpperCase().equals("FINER"))
		{
			logger.setLevel(Level.FINER);
		}
		else if (levelStr.trim().toUpperCase().equals("FINEST"))
		{
			logger.setLevel(Level.FINEST);
		}
		else if (levelStr.trim().toUpperCase().equals("ALL"))
		{
			logger.setLevel(Level.ALL);
		}
		else if (levelStr.trim().toUpperCase().equals("OFF"))
		{
			logger.setLevel(Level.OFF);
		}
	}

	/**
	 * Returns null for any name other than the five registered ones.
	 */
	public EPIMLogger getLogger(String name)
	{
		return loggerHash.get(name);
	}

	/**
	 * Unknown names are ignored without error.
	 */
	public void setLevel(String name, Level level)
	{
		EPIMLogger logger = loggerHash.get(name);
		if (logger != null)
		{
			logger.setLevel(level);
		}
	}

}
