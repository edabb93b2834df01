/*
 * Checked exception that putFile throws when the file group reports a negative size.
 */
package com.pelvabex.net.storage;

public class FileChannelException extends Exception {

	public FileChannelException(String errMsAg){
		super(errMsAg);
	}
}
