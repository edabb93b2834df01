/*
 * ResultListener whose five callbacks all do nothing, so it can be passed where a listener is
 * required and the outcome is ignored.
 */
package app.net.session;

import app.tables.Record;

public class NoOpResultListener implements ResultListener {

	@Override
	public void onChidReceived(long chid) {		
	}

	@Override
	public void onObjectLoaded(Record objRec) {
	}

	@Override
	public void onObjectSaved(Record objRec) {
	}

	@Override
	public void onRemoved() {
	}

	@Override
	public void onFailure(long errorCode) {
	}

}
