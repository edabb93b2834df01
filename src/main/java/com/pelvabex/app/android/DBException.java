/*
 * A checked exception that carries an integer reason code. Its toString maps the three known codes
 * to fixed messages. Any other value falls back to Exception's default text, which is just the
 * class name because no message is passed to the superclass.
 */
package com.pelvabex.app.android;

public class DBException extends Exception {
	
	public static final int REASON_ENGINE_ERROR = 1;
	public static final int REASON_DB_ACCESS_DENIED = 2;
	public static final int REASON_DATA_CORRUPTED = 3;
	
	private int reason;

	public DBException(int reason) {
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}

	@Override
	public String toString() {
		String result = super.toString();
		switch (reason) {
			case REASON_ENGINE_ERROR:
				result = "Database engine error";
				break;
			case REASON_DB_ACCESS_DENIED:
				result = "Access to database is denied";
				break;
				
			case REASON_DATA_CORRUPTED:
				result = "Data corrupted";
				break;		
		}
		return result;
	}
	
}
