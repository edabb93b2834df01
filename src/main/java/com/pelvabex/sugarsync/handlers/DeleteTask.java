/*
 * Runs one confirmed deletion: directories go to deleteFolderItem, and anything else goes to
 * deleteFileItem with the handler's current topDirOnly flag.
 */
package com.pelvabex.sugarsync.handlers;

class DeleteTask implements Runnable
{
    final ConfirmDeleteListener listener;
    DeleteTask(ConfirmDeleteListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void run()
    {
        if (!listener.file.isDirectory())
            listener.handler.deleteFileItem(listener.file, listener.handler.topDirOnly);
        else
            listener.handler.deleteFolderItem(listener.file);
    }
}
