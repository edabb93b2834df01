/*
 * Asks over its channel for a volume bootstrap id and passes the id from the VolBootstrap reply to
 * the callback stored by requestBootstrap.
 */
package app.net.session;

import app.datastore.model.BootstrapMsg;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;

public class VolumeBootstrapHandler extends ChannelBase {

	private static final Logger log = Logger.getInstance();
	LongResultCallback callback = null; 
	
	public VolumeBootstrapHandler(Transport trans) {
		super(trans);
	}
	
	public void requestBootstrap(LongResultCallback callback) {
		log.debug("Sending volume bootstrap request");
		this.callback = callback;
		BootstrapMsg request = new BootstrapMsg(new Record());
		try {
			request.setId(new Long(0));
		}
		catch (RecordException ex) {
			log.error("Error creating volume bootstrap request record", ex);
		}
		// The request is sent even if setting its id failed.
		sendRequest(request.getRecord(), "VolBootstrap");
	}

	@Override
	protected void handleMessage(CacheRecord msg) {
		
		if (msg.getEncoder().getDestination().equals("VolBootstrap")) {
			BootstrapMsg m = new BootstrapMsg(msg.getRecord());
			
			try {
				Long id = m.getId();
				// After delivery the callback is cleared, so each request yields at most one
				// result; a reply without an id only logs.
				if (id != null) {
					callback.onLongResult(id.longValue());
					callback = null;
				}
				else {
					log.error("Invalid Volume Bootstrap response");
				}
			}
			catch (RecordException e) {
				log.error("Invalid Volume Bootstrap response", e);
			}
		}
	}

	@Override
	protected void onUnhandled(CacheRecord msg) {
		
	}

}
