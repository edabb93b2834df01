package com.pelvabex.net;

import com.pelvabex.record.Record;

/**
 * A listener to receive responses from a VolumeRelayChannel.
 */
public interface VolumeListener {
    /**
     * Called when a reponse to a GetObject request is received.
     * 
     * @param object
     *            response record
     */
    public void sendGetObjectResponse(Record object);

    /**
     * Called when a reponse to a SaveObject request is received.
     * 
     * @param object
     *            response record
     */
    public void sendSaveObjectResponse(Record object);

    /**
     * Called when a reponse to a RemoveObject request is received.
     */
    public void sendRemoveObjectResponse();

    /**
     * Called when a reponse to a GetBucketChid request is received.
     * 
     * @param chid
     *            chid of the bucket
     */
    public void sendBucketChidResponse(long chid);

    /**
     * Called when an error occurs.
     * 
     * @param error
     */
    public void sendError(long error);
}
