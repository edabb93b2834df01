package com.pelvabex.log;

import android.util.Log;

import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.util.DirUtil;
import com.pelvabex.util.FileUtil;

import java.io.IOException;
import java.io.PrintStream;

/**
 * 
 * Logs into a file and to the Android log.
 * 
 *
 */
public class Logger {
	static final String ALT_LOG_FILE   = "sugarsync.old.log";
	static final String FATAL_ALT_LOG_FILE   = "ss_fatal_old.log";
	static final String APP_TAG = "SugarSync";
	static final String LOG_FOLDER = "log/";
	static final String LOG_FILE = "sugarsync.log";
	static final String FATAL_LOG_FILE = "ss_fatal.log";
	static final int MAX_FATAL_LOG_SIZE = 10*1024;
	static final int MAX_LOG_SIZE = 2*1024*1024;
	/**
	 * Created lazily by getInstance; the check there is not synchronized, so two threads calling
	 * it at the same moment could each build and init a Logger.
	 */
	private static Logger _instance = null;
	
	public static Logger getInstance()
	{
		if (_instance == null)
		{
			_instance = new Logger();
			_instance.init();
		}
		return _instance;
	}

	//*************************************************************
	//
	// FIELDS
	//
	//*************************************************************
	
	private int level = Level.DEBUG;
	private File file = null;
	private File fatalFile = null;
	private PrintStream dataOS = null;
	private PrintStream fatalDataOS;
	
	//*************************************************************
	//
	// METHODS
	//
	//*************************************************************

	private void init()
	{
		// The home folder path is joined directly to LOG_FOLDER, so it is expected to end with a
		// separator.
		String logFolder = PlatformUtilFactory.getPlatformUtil()
				.getSugarSyncHomeFolder();
		
		// Ensure the log folder exists
		logFolder += LOG_FOLDER;
		DirUtil.createDir(logFolder);

		// If opening fails here, dataOS stays null and log calls skip the file.
		try {
			file = FileFactory.createFile();
			// Open mode 1
			file.open(logFolder + LOG_FILE, 1);
			if (!file.exists()) {
				file.create();
			}
			// Opened in append mode so entries from earlier runs are kept until the file is
			// rotated.
			dataOS = new PrintStream(file.openOutputStream(true));
		} catch (IOException e) {
			e.printStackTrace();
		}					
	}

	/**
	 * Creates the destination folder if needed, then appends FATAL entries to ss_fatal.log inside
	 * it. Until this is called, fatalFile is null and FATAL entries go only to the main log and
	 * the Android log.
	 */
	public void setFatalDestination(String dstPath)
	{
		try
		{
			File fatalPath = FileFactory.createFile();
			fatalPath.open(dstPath);
			if(!fatalPath.exists())
			{
				fatalPath.mkdir();
			}
			fatalPath.close();
			
			String fileName;
			
			// Adds a trailing slash only when dstPath lacks one, so "dir" and "dir/" both give
			// "dir/ss_fatal.log".
			if(!dstPath.endsWith("/"))
				fileName = dstPath + "/";
			else 
				fileName = dstPath;
			
			fatalFile = FileFactory.createFile();
			fatalFile.open(fileName + FATAL_LOG_FILE, 1);
			if (!fatalFile.exists()) {
				fatalFile.create();
			}
			fatalDataOS = new PrintStream(fatalFile.openOutputStream(true));
		}
		catch(IOException ex)
		{
			// This reports through the logger itself, so it must not be called while fatalFile is
			// half set up in a way that sends log() into the fatal stream.
			error("Logger: could not create file for fatal logs:",ex);
		}
	}
	
	/**
	 * Copies the current log and the rotated log (if present) into the folder dstPath.
	 * 
	 * @param dstPath
	 * @return 0 or the error code of the last failed copy. 
	 */
	public int copyLog(String dstPath)
	{
		// When both copies fail, the alt file's code wins because it is assigned last.
		int ret = 0;

		// Copy current log file.
		int code = FileUtil.copyFile(file.getPath() + file.getName(),
				dstPath + "/" + file.getName(), true);
		if (code != 0) {
			ret = code;
		}
		
		// Copy alt log file.
		File altFile = FileFactory.createFile();
		String altFileName = PlatformUtilFactory.getPlatformUtil()
				.getSugarSyncHomeFolder() + LOG_FOLDER + ALT_LOG_FILE;
		try {
			altFile.open(altFileName);
			if (altFile.exists()) {
				code = FileUtil.copyFile(altFile.getPath() + altFile.getName(),
						dstPath + "/" + altFile.getName(), true);
				if (code != 0) {
					ret = code;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return ret;
	}

	/**
	 * Get the log level.
	 * 
	 * @return An integer value representing the log level.
	 */
	public final int getLevel() {
		return level;
	}

	/**
	 * Set the log level.
	 * 
	 * @param level
	 *            An integer value representing a logging level.
	 */
	public final void setLevel(final int level) {
		this.level = level;
	}

	/**
	 * Log the message.
	 * 
	 * @param level
	 *            The error level.
	 * @param message
	 *            The message to log.
	 */
	private synchronized void log(final int level, final String message,
			final Throwable t) {
		try {
			// Rotation runs before the entry is written, so one entry can push the file past
			// MAX_LOG_SIZE; it is rotated on the next call.
			checkLogFileSize();
			
			// Only FATAL entries grow the fatal file, so only they need to check its size.
			if(fatalFile != null && level == Level.FATAL)
			{
				checkFatalLogFileSize();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Create the logging message.
		StringBuffer logEntry = new StringBuffer();
		// Format is "<epoch millis> - <level name> - <message>", followed by the exception's
		// class, message and stack text when t is present.
		logEntry.append(System.currentTimeMillis()).append(" - ").append(
				Level.levelName(level)).append(" - ").append(message);
		if (t != null) {
			logEntry.append("\r\n\t");

			// Log the classname
			logEntry.append(t.getClass().getName());
			
			// If the exception has a message, add it to the logging message.
			String msg = t.getMessage();
			if (msg != null) {
				logEntry.append(": ").append(msg);
			}
			logEntry.append(" - \r\n");

			// Log the component of the stack trace that we permit.
			logEntry.append(PlatformUtilFactory.getPlatformUtil()
					.getLogStringForThrowable(t));

			logEntry.append("\r\n");
		}
		
		String logEntryStr = logEntry.toString();
		
		if (dataOS != null) {
			dataOS.println(logEntryStr);		

			dataOS.flush();
		}
		
		if(fatalFile != null&& level == Level.FATAL)
		{
			fatalDataOS.println(logEntryStr);
			
			fatalDataOS.flush();
		}

		// ERROR and FATAL both go to Log.e; a level outside these cases is written to the files
		// but not to the Android log.
		switch (level) {
		case Level.ERROR:
		case Level.FATAL:
			Log.e(APP_TAG, logEntryStr);
			break;
		case Level.WARN:
			Log.w(APP_TAG, logEntryStr);
			break;
		case Level.INFO:
			Log.i(APP_TAG, logEntryStr);
			break;
		case Level.DEBUG:
			Log.d(APP_TAG, logEntryStr);
			break;
		case Level.TRACE:
			Log.v(APP_TAG, logEntryStr);
			break;
		}
	}

	/**
	 * Once the file reaches 2 MiB (2,097,152 bytes), it becomes sugarsync.old.log, replacing any
	 * earlier one, so at most about 4 MiB of log is kept.
	 */
	private void checkLogFileSize() throws IOException {
		if (file.fileSize() >= MAX_LOG_SIZE) {

			// Delete the previous log file
			File altFile = FileFactory.createFile();
			String altFileName = PlatformUtilFactory.getPlatformUtil()
					.getSugarSyncHomeFolder() + LOG_FOLDER + ALT_LOG_FILE;
			altFile.open(altFileName);
			if (altFile.exists()) {
				altFile.delete();
			}

			// Close the current log file and rename it to ALT_LOG_FILE
			dataOS.close();
			// The stream must be closed before the rename, and init() must run after it so that
			// dataOS points to a fresh, empty sugarsync.log.
			file.rename(ALT_LOG_FILE);
			
			// Now re-open the log as the main log, which is currently empty.
			init();
				
		}
	}
	
	private void checkFatalLogFileSize() throws IOException {
		// The fatal log is capped at 10 KiB (10,240 bytes) and keeps one older copy,
		// ss_fatal_old.log.
		if (fatalFile.fileSize() >= MAX_FATAL_LOG_SIZE) {

			// Delete the previous log file
			File altFile = FileFactory.createFile();
			String altFileName = fatalFile.getPath();

			// Removes the file name to get the folder, e.g. "a/b/ss_fatal.log" becomes "a/b/";
			// this folder is then passed back to setFatalDestination.
			int slashIndex = altFileName.lastIndexOf('/');
			if (slashIndex != -1) {
				altFileName = altFileName.substring(0, slashIndex + 1);
			}

			altFile.open(altFileName + FATAL_ALT_LOG_FILE);
			if (altFile.exists()) {
				altFile.delete();
			}

			// Close the current log file and rename it to FATAL_ALT_LOG_FILE
			fatalDataOS.close();
			fatalFile.rename(FATAL_ALT_LOG_FILE);
			
			// Re-open the default log file, since it doesn't exist anymore.
			// This will allow us to start appending to the log from the beginning.
			setFatalDestination(altFileName);
		}
	}


	/**
	 * Log at the FATAL level.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void fatal(String message) {
		log(Level.FATAL,message,null);
	}

	public void fatal(String message,Throwable t)
	{
		log(Level.FATAL,message,t);
	}
	
	/**
	 * Log at the ERROR level.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void error(String message) {
		log(Level.ERROR, message,null);
	}

	public void error(String message,Throwable t)
	{
		log(Level.ERROR,message,t);
	}
	
	/**
	 * Log at the WARNING level.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void warn(String message) {
		log(Level.WARN, message,null);
	}

	public void warn(String message,Throwable t)
	{
		log(Level.WARN,message,t);
	}
	
	/**
	 * Log at the INFO level.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void info(String message) {
		log(Level.INFO, message,null);
	}

	public void info(String message,Throwable t)
	{
		log(Level.INFO,message,t);
	}
	
	/**
	 * Log at the DEBUG level.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void debug(String message) {
		// DEBUG and TRACE are filtered by level here, while fatal, error, warn and info always log
		// whatever the level.
		if (level >= Level.DEBUG) {
			log(Level.DEBUG, message,null);
		}
	}

	public void debug(String message,Throwable t)
	{
		if (level >= Level.DEBUG) {
			log(Level.DEBUG,message,t);
		}
	}
	
	/**
	 * Log at the TRACE level.
	 * 
	 * @param message
	 *            The message to log.
	 */
	public void trace(String message) {
		if (level >= Level.TRACE) {
			log(Level.TRACE, message,null);
		}
	}

	public void trace(String message,Throwable t)
	{
		if (level >= Level.TRACE) {
			log(Level.TRACE,message,t);
		}
	}
}
