/*
 * Records an upload status with a caller-given id and name, tied to the content source that owns
 * it.
 */
package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.sync.TransferStatus;

public class ContentUploadStatus extends TransferStatus {
	ContentSource owner;
	
	protected ContentUploadStatus(String id, String name, ContentSource source) {
		// No FileTransfer is passed, so this status starts with a null transfer.
		super(null, TransferStatus.Type.UPLOAD);
		this.id = id;
		this.name = name;
		owner = source;
	}
	
	public ContentSource getOwner() {
		return owner;
	}
}
