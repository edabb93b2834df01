/*
 * Base for file transfers: a subclass implements startTransfer, accumulates bytesDone and reports
 * through the protected notify and fail helpers, which forward to the optional listener.
 * Cancellation only sets a flag that subclasses poll, and giving up after failures is routed to
 * cancel.
 */
package com.pelvabex.app.android.http;

import app.core.base.task.Cancellable;
import app.mobile.sync.FailureCallback;
import app.log.Logger;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

public abstract class FileTransfer implements Cancellable, FailureCallback
{
	/**
	 * Callbacks a transfer reports to: the result path on success, the running byte total, an
	 * error code, and completion.
	 */
	public interface TransferListener
	{
		public void onSuccess(String name);
		
		public void onProgress(long bytesDone);
		
		public void onFailed(long error);
        
        public void onFinished();
	}
	
    /**
     * Subclasses only have to implement the first three callbacks; onFinished defaults to doing
     * nothing.
     */
    public static abstract class TransferListenerAdapter implements TransferListener
    {
        @Override
        public void onFinished()
        {
        }
    }
    
	/**
	 * Set by cancel and polled by subclasses, so a transfer stops at its next check rather than at
	 * once.
	 */
	protected boolean cancelled = false;
	/**
	 * Ensures onFinished is delivered at most once per transfer.
	 */
	protected boolean finished = false;
	protected long bytesDone = 0;
	protected TransferListener listener;
	protected String path;
	protected ServiceRegistry services = ServiceRegistry.getInstance();

	/**
	 * Each transfer implements its logic in this method.
	 */
	public abstract void startTransfer();

	/**
	 * Cancellation interface
	 * @see app.core.base.task.Cancellable#cancel()
	 */
	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void onGiveUp()
	{
		cancel();
	}

	/**
	 * Progress update
	 * @param length
	 */
	protected void addProgress(long length)
	{
		// Only accumulates; listeners see the new total only when notifyProgress is called.
		bytesDone += length;
	}
	
    protected boolean checkNetwork()
    {
        // Returns true when offline, after already reporting the failure, so a caller should stop
        // when this is true.
        if (!services.getAccount().isOnline())
        {
			fail(9L);
			return true;
		}
        return false;
    }
	
	/**
	 * Notify listener
	 */
	protected void notifyFinished()
	{
        if (listener != null && !finished)
        {
        	finished = true;
            listener.onFinished();
        }
    }
	
	/**
     * Notify listener
	 */
	protected void notifySuccess()
	{
		if (listener != null)
		{
			// Reports whatever path the subclass last assigned, which may be null.
			listener.onSuccess(path);
		}
	}
	
    /**
     * Notify listener about failure
     * @param err
     */
	protected void fail(long err)
	{
		Logger.getInstance().warn("HTTPFileTransfer: failed " + path + " due to code " + err);
		if (listener != null)
		{
			listener.onFailed(err);
		}
	}
	
    /**
     * Notify listener about progress
     */
	protected void notifyProgress()
	{
		if (listener != null)
		{
			listener.onProgress(bytesDone);
		}
	}	
}
