/*
 * Told the id of a query when QueryClient reports that query as finished.
 */
package app.net.session;

public interface QueryFinishListener {

	public void onQueryFinished(long queryId);
	
}
