/*
 * Integer log levels where a lower number is more severe. levelName maps a level to NAMES at index
 * level - 1, so WARN (3) gives "WARN"; values outside 1–6 throw ArrayIndexOutOfBoundsException.
 */
package com.pelvabex.log;

/**
 * Log levels of Logger, 1 (FATAL) to 6 (TRACE), and their printable names.
 */
public class Level {
	public static final int FATAL = 1;
	public static final int ERROR = 2;
	public static final int WARN = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;
	public static final int TRACE = 6;

	private static final String NAMES[] = { "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE" };

	public static String levelName(int level) {
		return NAMES[level - 1];
	}
}
