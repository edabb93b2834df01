/*
 * Callbacks QueryClient uses to report a chid, a loaded, saved or removed object, or a failure
 * code.
 */
package app.net.session;

import app.tables.Record;

public interface ResultListener {

	public void onChidReceived(long chid);
	public void onObjectLoaded(Record objRec);
	public void onObjectSaved(Record objRec);
	public void onRemoved();
	public void onFailure(long errorCode);
		
}
