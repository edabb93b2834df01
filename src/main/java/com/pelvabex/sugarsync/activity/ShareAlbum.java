/*
 * Reuses the send screen to share the selected album: it swaps the texts, button label and Flurry
 * events, and adds a check that the user is not sharing with themselves. Instead of posting to the
 * server, sendRequest queues one share-list request per address and one anonymous permission
 * update through ShareUtil.
 */
package com.pelvabex.sugarsync.activity;

import android.os.Bundle;
import android.widget.Button;

import com.pelvabex.app.util.ShareUtil;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Activity that shares the currently selected album
 * with a list of e-mail recipients.
 */
public class ShareAlbum extends SendFile 
{
		
	/**
	 * Handles one-time initialization of the Activity.
	 */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) 
    {
    	super.afterOnCreate(savedInstanceState);
    	
		sendingStatus = getString(R.string.ShareAlbum_sending);
		sendSuccess = MessageFormat.format(getString(R.string.ShareAlbum_sent),
				rec.toString());
		sendFail = getString(R.string.ShareAlbum_fail);
		
		Button goButton = (Button)findViewById(R.id.SendButton);
		goButton.setText(R.string.share);
		
		setFlurryPageViewEvent("ShareAlbumPageView");
		setFlurrySendSuccessEvent("ShareAlbum");
		setFlurrySendFailEvent("ShareAlbumError");
		
    }
            
    /**
     * Verifies the validity of the "to" e-mail addresses.
     * @return true if the input is valid, false if not.
     */
    protected boolean validateInput(String userName)
    {
    	// The owner check runs only if the base address check passes, reusing ShareFolder's static
    	// helper with the album's error text.
    	return super.validateInput(userName) && 
    		ShareFolder.validateShare(this, getEmailsList(), 
			getString(R.string.ShareAlbum_owner_error), userName);
    }
    
    protected String getSendActionText()
    {
    	return getString(R.string.share);
    }  
    
	protected boolean sendRequest(String msg, String subject, 
			String fileID, long userID, String pwHash, String loginSeed)
	{
		boolean ret = true;

		// Every address is tried even after one fails, and the permission update is always
		// attempted; any RecordException makes the result false. The hash and seed arguments are
		// not used.
		Iterator<String> iterator = emailsList.iterator();
		while (iterator.hasNext())
		{
			String email = iterator.next();
		
			try
			{
				ShareUtil.saveShareListRequestObject(rec.getPath(), email, msg, null);
			}
			catch (RecordException e)
			{
				ret = false;
			}
		}
		
		try
		{
			ShareUtil.saveAnonPermUpdateRequestObject(rec.getPath(), null);
		}
		catch (RecordException e)
		{
			ret = false;
		}
		return ret;			
	}
    
}
