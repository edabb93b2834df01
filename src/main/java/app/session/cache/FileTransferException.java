/*
 * Checked exception carrying only a message; pushFile throws it for a negative file size.
 */
package app.session.cache;

/**
 * Thrown when a file request cannot be sent on the file channel.
 */
public class FileTransferException extends Exception
{
	public FileTransferException(String message)
	{
		super(message);
	}
}
