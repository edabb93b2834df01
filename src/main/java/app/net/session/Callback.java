package app.net.session;

/**
 * This interface provides a way to propagate code as a parameter
 */
public interface Callback
{
	/**
	 * Runs the wrapped code; takes no arguments and returns nothing.
	 */
	public void execute();
}
