/*
 * Sends a volume bootstrap request and hands the id from the matching response to the listener
 * given with the request. sendVolumeBootstrapRequest stores the listener and sends a record whose
 * id is 0. handleResponse reads the id from a VolBootstrap response, passes it to that listener
 * and clears the field, so each successful response makes exactly one callback. Incoming requests
 * and other response types are ignored.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.BootstrapMsgRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class VolumeBootstrapChannel extends MessageChannel {
    public static final String NAME = "ScVolumeBootstrapChannel";
    public static final String MSG_TYPE_VOLUME_BOOTSTRAP = "VolBootstrap";

    private static final Logger _logger = Logger.getInstance();

    /**
     * Set by sendVolumeBootstrapRequest and cleared after a successful response; a second request
     * sent before the response replaces the first listener.
     */
    VolumeBootstrapListener bootstrapListener = null;

    public VolumeBootstrapChannel(Connection owningConnection) {
        super(owningConnection);
    }

    /* (non-Javadoc)
     * @see com.pelvabex.net.MessageChannel#handleRequest(com.pelvabex.net.Message)
     */
    protected void handleRequest(Message message) {
    }

    /* (non-Javadoc)
     * @see com.pelvabex.net.MessageChannel#handleResponse(com.pelvabex.net.Message)
     */
    protected void handleResponse(Message message) {
        String messageType = message.getHeader().getStrMessageType();

        if (messageType.equals(MSG_TYPE_VOLUME_BOOTSTRAP)) {
            BootstrapMsgRecord bsRec = new BootstrapMsgRecord(message.getRecord());
            try {
                Long lId = bsRec.getId();
                if (lId != null) {
                    bootstrapListener.volumeBootstrapResponse(lId.longValue());
                    bootstrapListener = null;
                } else {
                    _logger.error("Invalid Volume Bootstrap response");
                }
            } catch (RecordException re) {
                _logger.error("Invalid Volume Bootstrap response", re);
            }
        }
    }

    /**
     * Send volume bootstrap request. Upon successful execution the listener's
     * volumeBootstrapResponse() method is called.
     * 
     * @param listener
     */
    public void sendVolumeBootstrapRequest(VolumeBootstrapListener listener) {
        _logger.debug("Sending volume bootstrap request");
        bootstrapListener = listener;
        BootstrapMsgRecord bsRec = new BootstrapMsgRecord(new Record());
        try {
            bsRec.setId(new Long(0));
        } catch (RecordException re) {
            _logger.error("Error creating volume bootstrap request record", re);
        }
        sendRequest(bsRec.getRecord(), MSG_TYPE_VOLUME_BOOTSTRAP);
    }
}
