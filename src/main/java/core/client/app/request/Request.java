/*
 * The base of server requests: subclasses implement execute and report one of three outcomes
 * through the callback given at construction.
 */
package core.client.app.request;

/**
 * A request to the server whose outcome is reported once to its callback.
 */
public abstract class Request {

	public interface Callback {
		void onSuccess(Request request);

		void onFailure(Request request);

		void onNoMatch(Request request);
	}

	/**
	 * Final, so a request always reports to the callback it was built with.
	 */
	protected final Callback callback;

	protected Request(Callback callback) {
		this.callback = callback;
	}

	public abstract void execute();
}
