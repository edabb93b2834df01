/*
 * Counts a worker's way through a list and passes that count to the ProgressDialogManager
 * singleton on the activity's UI thread. Each advance() bumps the counter and posts a UI update
 * only when none is pending. The posted task clears that flag under the same lock before handing
 * this source to setProgressSource, so several advances between UI turns collapse into one refresh
 * that reads the latest count. cancel() only sets a flag, which callers read through
 * isCancelled().
 */
package com.pelvabex.sugarsync.handlers;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;

class ArrayProgressSource implements ProgressDialogManager.ProgressSource
{
    private int progress;
    private ArrayList<?> items;
    private Activity activity;
    private boolean updating;
    private boolean cancelled;

    ArrayProgressSource(ArrayList<?> items, Activity parent)
    {
        this.items = items;
        activity = parent;
        // Starting at -1 means the first advance() moves to index 0.
        progress = -1;
        cancelled = false;
        updating = false;
    }
    
    @Override
    public int getProgress()
    {
        return progress;
    }

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public int getMax()
    {
        return items.size();
    }

    public int getCurrentProgress()
    {
        return progress;
    }

    boolean isCancelled()
    {
        return cancelled;
    }
    
    /**
     * With two items, the first two calls move progress from -1 to 0 and from 0 to 1 and return
     * true, and the third moves it from 1 to 2 and returns false; later calls return false and
     * change nothing. Ending at the list size lets setProgressSource see progress equal to max and
     * release this source.
     */
    synchronized boolean advance()
    {
        int current = progress;
        
        if ( current >= items.size() )
            return false;
        
        progress++;
        if ( !updating )
        {
            updating = true;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized ( ArrayProgressSource.this )
                    {
                        updating = false;
                        ProgressDialogManager.getInstance().setProgressSource(ArrayProgressSource.this);                        
                    }
                }
            });
        }
        return progress < items.size();
    }
    
    void notifyDialogType(final int type)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressDialogManager.getInstance().setDialogType(type);
            }
        });
    }

	@Override
	public Dialog createDialog(Activity activity, int type)
	{
		return null;
	}
}
