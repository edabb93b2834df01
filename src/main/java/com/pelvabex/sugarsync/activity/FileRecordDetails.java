/*
 * Adds a modified-time row and a readable file-size row beneath the rows the base class sets up
 * for a file record.
 */
package com.pelvabex.sugarsync.activity;

import com.pelvabex.app.android.util.FileTransferUtil;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.sugarsync.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileRecordDetails extends RecordDetails {

	protected void setup () {
		super.setup ();
		BBFileRecord fileRec = (BBFileRecord) rec;
		SimpleDateFormat sdf = new SimpleDateFormat ();
		sdf.applyPattern ( "MMM dd, yyyy h:mm aa" );
		addKeyValuePair ( getString ( R.string.FileRecordDetails_modified ),
				sdf.format ( new Date ( fileRec.getLastModTime () * 1000L ) ) );
		String sizeString = FileTransferUtil.getReadableFileSize ( fileRec.getFileSize (), getResources ().getStringArray ( R.array.byte_sizes ) );
		addKeyValuePair ( getString ( R.string.FileRecordDetails_size ), sizeString );
	}
}
