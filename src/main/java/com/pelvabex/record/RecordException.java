/*
 * A checked exception for record failures that stores its cause in its own field and returns it
 * from getCause, instead of handing it to the superclass.
 */
package com.pelvabex.record;

public class RecordException extends Exception {

	private static final long serialVersionUID = -4741360961662375776L;
	private Throwable cause;

	public RecordException(String msg) {
		super(msg);
	}

	public RecordException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
	}
	
	public RecordException(Throwable cause) {
		super("");
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}
}
