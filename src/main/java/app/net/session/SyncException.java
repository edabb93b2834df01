/*
 * Checked exception with no fields or messages of its own.
 */
package app.net.session;

public class SyncException extends Exception
{

}
