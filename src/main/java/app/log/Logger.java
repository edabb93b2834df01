/*
 * Writes timestamped log lines to a file under the platform data directory, optionally to a
 * separate fatal file, and to the Android log. Callers share one instance from getInstance, which
 * opens the main file on first use; every level method funnels into the synchronized write. Each
 * write first checks file sizes and rotates: the main file past 2 MiB and the fatal file past 10
 * KiB, each keeping a single old copy. The fatal file is used only after openFatalLog has been
 * called.
 */
package app.log;

import android.util.Log;

import app.core.FileAccess;
import app.core.FileFactory;
import app.core.PlatformProvider;
import app.util.FileUtils;

import java.io.IOException;
import java.io.PrintStream;

// Log levels: 1 fatal, 2 error, 3 warn, 4 info, 5 debug, 6 trace
public class Logger
{
	/**
	 * Highest level written; the default 5 lets debug through and drops trace. Only debug and
	 * trace compare against it.
	 */
	private int level = 5;
	
	private FileAccess logFile = null;
	private FileAccess fatalFile = null;

	private PrintStream logStream = null;
	private PrintStream fatalStream;
	
	public static Logger getInstance()
	{
		// The first call creates the instance and opens the main log file; later calls return that
		// same instance.
		if (instance == null)
		{
			instance = new Logger();
			instance.openLog();
		}
		return instance;
	}
	
	private static Logger instance = null;
	
	private void openLog()
	{
		String filename = PlatformProvider.getPlatform().getDataDir() + "log/";
		
		FileUtils.ensureDirectory(filename);
		
		try
		{
			logFile = FileFactory.create();
			logFile.setPathAndMode(filename + "acmedrive.log", 1 );
			if (logFile.exists() == false)
				logFile.createNewFile();		
			
			// If opening fails, logStream stays null and write skips the file but still sends the
			// line to the Android log.
			logStream = new PrintStream( logFile.openAppendStream(true) );
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private synchronized void write(int level, String message, Throwable throwable) 
	{
		try
		{
			// Rotation runs before formatting so the line lands in the fresh file; an IOException
			// is printed and the line is still written.
			rotateLog();
			if (fatalFile != null && level == 1)
			{
				rotateFatalLog();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		StringBuilder builder = new StringBuilder();

		// Line format is millis, level name and message joined by " - ", e.g. 12345 - WARN - disk
		// full.
		builder.append(System.currentTimeMillis());
		builder.append(" - ");
		builder.append(LogLevel.levelName(level));
		builder.append(" - ");
		builder.append(message);
		
		// With a throwable, a CRLF and tab follow, then the class name, ": " and its message if it
		// has one, then the platform stack trace.
		if (throwable != null)
		{
			builder.append("\r\n\t");
			builder.append(throwable.getClass().getName());			
			String msg = throwable.getMessage();
			if (msg != null) 
			{
				builder.append(": ");
				builder.append(msg);
			}
			builder.append(" - \r\n");
			builder.append(PlatformProvider.getPlatform().getStackTraceString(throwable));
			builder.append("\r\n");
		}
		
		String s = builder.toString();
		if (logStream != null) {
			logStream.println(s);
			logStream.flush();
		}
		
		// Fatal lines go to both the main file and the fatal file once openFatalLog has set it.
		if (fatalFile != null && level == 1) {
			fatalStream.println(s);
			fatalStream.flush();
		}
            
        // Fatal and error both map to Log.e and trace maps to Log.v, all under one tag.
        switch(level) {
        case 2:
        case 1:
        	Log.e("AcmeDrive", s);
        	break;

        case 3:
        	Log.w("AcmeDrive", s);
        	break;

        case 4:
        	Log.i("AcmeDrive", s);
        	break;

        case 5:
        	Log.d("AcmeDrive", s);
        	break;

        case 6:
        	Log.v("AcmeDrive", s);
        	break;
        }
	}
	
	public void fatal(String message)
	{
		write(1, message, null);
	}
	
	public void fatal(String message, Throwable throwable)
	{
		write( 1, message, throwable );
	}
	
	public void error(String message)
	{
		write( 2, message, null );
	}
	
	public void error(String message, Throwable throwable)
	{
		write( 2, message, throwable );
	}
	
	public void warn(String message)
	{
		write( 3, message, null );
	}
	
	public void warn(String message, Throwable throwable)
	{
		write( 3, message, throwable );
	}
	
	public void info(String message)
	{
		write( 4, message, null );
	}
	
	public void info(String message, Throwable throwable)
	{
		write( 4, message, throwable );
	}
	
	public void debug(String message)
	{
		// Fatal through info always write; only debug and trace check the level field first.
		if (level >= 5)
			write( 5, message, null );
	}
	
	public void debug(String message, Throwable throwable)
	{
		if (level >= 5)
			write( 5, message, throwable );
	}
	
	public void trace(String message)
	{
		if (level >= 6)
			write( 6, message, null );
	}
	
	// Names some callers use for the members above.

	public static Logger get() { return getInstance(); }

	public void log(String message) { info(message); }

	public void notice(String message) { info(message); }

	public void logInfo(String message) { info(message); }

	public void warning(String message) { warn(message); }

	public void logWarning(String message) { warn(message); }

	public void logWarning(String message, Throwable throwable) { warn(message, throwable); }

	public void warnWithTrace(String message, Throwable throwable) { warn(message, throwable); }

	public void logError(String message) { error(message); }

	public void logError(String message, Throwable throwable) { error(message, throwable); }

	public void exception(String message, Throwable throwable) { error(message, throwable); }

	public void logException(String message, Throwable throwable) { error(message, throwable); }

	public void logFatal(String message, Throwable throwable) { fatal(message, throwable); }

	/**
	 * Copies the main log and, when present, the old log into the folder path. Returns 0 or the
	 * error code of the last failed copy.
	 */
	public int copyLog(String path)
	{
		int ret = 0;
		ret = FileUtils.copy(logFile.getParentPath() + logFile.getName(), path + "/" + logFile.getName(), true);
		if (ret == 0) ret = 0;
		
		FileAccess old = FileFactory.create();
		String filename = PlatformProvider.getPlatform().getDataDir() + "log/";
		try {
			old.setPath(filename + "acmedrive.old.log");
			if (old.exists())
			{
				int iretValue = FileUtils.copy(old.getParentPath() + old.getName(), path + "/" + old.getName(), true);
				// Only a failed copy of the old log overwrites ret, so its code replaces any
				// earlier failure code from the main copy.
				if (iretValue != 0)
					ret = iretValue;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return ret;
	}
	
	private void rotateLog() throws IOException
	{
		// 2097152 bytes is 2 MiB; the previous old log is deleted, the stream closed and the file
		// renamed to acmedrive.old.log, then openLog creates a new empty acmedrive.log.
		if (logFile.length() >= 2097152L)
		{
			FileAccess fol = FileFactory.create();
			if (fol != null)
			{
				String filename = PlatformProvider.getPlatform().getDataDir() + "log/";
				filename = filename + "acmedrive.old.log";
				fol.setPath(filename);
				if (fol.exists())
					fol.delete();
			}			
			logStream.close();
			logFile.rename("acmedrive.old.log");
			openLog();
		}
	}
	
	public void openFatalLog(String filename) 
	{
		try
		{
			FileAccess fl= FileFactory.create();
			fl.setPath(filename);
			// The argument names a directory; it is created if missing, and a trailing slash is
			// added before the file name is joined.
			if (!fl.exists()) fl.mkdirs();
			fl.close();
			
			if(!filename.endsWith("/")) filename = filename + "/";
			
			fatalFile = FileFactory.create();
			fatalFile.setPathAndMode(filename + "ss_fatal.log", 1);
			if(!fatalFile.exists()) fatalFile.createNewFile();
			
			fatalStream = new PrintStream(fatalFile.openAppendStream(true));
			
		}
		catch (IOException e)
		{
			// The failure goes through this same logger at error level, so it reaches the main
			// file and the Android log.
			error("Logger: could not create file for fatal logs:", e);
		}
	}

	private void rotateFatalLog() throws IOException
	{
		// Nothing happens below 10240 bytes, 10 KiB.
		if (fatalFile.length() < 10240L) return;

		String f = fatalFile.getParentPath();
		int idx = f.lastIndexOf('/');
		// Keeps the parent path up to and including its last slash, so a path ending in a slash
		// stays whole and reopening targets the same directory.
		f = (idx == -1 ? f : f.substring(0, idx + 1));
		FileAccess fol = FileFactory.create();
		if (fol != null)
		{
			fol.setPath(f + "ss_fatal_old.log");
			if (fol.exists())
				fol.delete();
		}
		
		fatalStream.close();
		fatalFile.rename("ss_fatal_old.log");
		this.openFatalLog(f);
	}
}
