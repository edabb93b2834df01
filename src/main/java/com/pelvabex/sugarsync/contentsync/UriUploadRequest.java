package com.pelvabex.sugarsync.contentsync;

import core.client.app.transfer.TransferRequest;

/**
 * Transfer request for observers, built from a path and name rather than a running task.
 */
public class UriUploadRequest extends TransferRequest {
	ContentItemListener listener;

	protected UriUploadRequest(String path, String name, ContentItemListener listener) {
		super(null, TransferRequest.Direction.UPLOAD);
		filePath = path;
		fileName = name;
		this.listener = listener;
    }

	public ContentItemListener getListener() {
		return listener;
	}

}
