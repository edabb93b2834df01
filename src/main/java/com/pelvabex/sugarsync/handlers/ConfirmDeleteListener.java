/*
 * Confirms a single-item delete: the positive button dismisses the dialog and queues a DeleteTask
 * on the sync thread, which reads the handler and file back from this listener.
 */
package com.pelvabex.sugarsync.handlers;

import android.content.DialogInterface;

import com.pelvabex.app.android.sync.SyncManager;

import java.io.File;

class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
	final DeleteFileHandler handler;
	final File file;
	ConfirmDeleteListener(DeleteFileHandler handler,File file)
	{
		this.handler = handler;
		this.file = file;
    }
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
        SyncManager.runOnSyncThread(new DeleteTask(this));
	}
}
