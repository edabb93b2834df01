/*
 * Represents an upload by path and name only, with no uploader, and keeps the ContentItemListener
 * that created it so observers can reach it.
 */
package com.pelvabex.sugarsync.contentsync;

import app.mobile.sync.UploadTransfer;

public class UriUploadRequest extends UploadTransfer {
	ContentItemListener listener;

	protected UriUploadRequest(String path, String name, ContentItemListener listener) {
		super(null, path, name);
		this.listener = listener;
    }

	public ContentItemListener getListener() {
		return listener;
	}

}
