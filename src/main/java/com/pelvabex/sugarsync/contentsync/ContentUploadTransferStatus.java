/*
 * Builds an upload status for one content element's file, linked to the given file transfer.
 */
package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.sync.FileTransfer;
import com.pelvabex.app.sync.TransferStatus;

public class ContentUploadTransferStatus extends TransferStatus {

	public ContentUploadTransferStatus(FileTransfer source, ContentElement el) {
		super(source, TransferStatus.Type.UPLOAD);
		// The absolute path as id keeps same-named files in different folders apart, while name
		// keeps only the last path part.
		id = el.getFile().getAbsolutePath();
		name = el.getFile().getName();
	}

}
