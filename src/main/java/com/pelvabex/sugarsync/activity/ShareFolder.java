/*
 * Shares the selected folder with the listed addresses using the same screen, validation flow and
 * background worker as SendFile. The record's shared flag, read when the screen is created, picks
 * the endpoint: an invite for an already shared folder or a new share. The request carries the
 * folder id taken from the end of the record path, a fixed non-editable setting and the login
 * credentials from the worker. On success the record is marked as shared.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShareFolder extends SendFile
{
	/**
	 * Read once from the folder record in afterOnCreate and used only to choose the command.
	 */
	private boolean sharedAlready = false;
	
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
		sendFail = getString(R.string.ShareFolder_fail);
		
		Button goButton = (Button)findViewById(R.id.SendButton);
		goButton.setText(R.string.share);
		
		sharedAlready = ((BBFolderRecord)rec).isShared();
		
		setFlurryPageViewEvent("ShareFolderPageView");
		setFlurrySendSuccessEvent("ShareFolder");
		setFlurrySendFailEvent("ShareFolderError");
		
    }
    
    /**
     * Also used by ShareAlbum. It compares each address with the user name exactly and
     * case-sensitively, and shows msg and returns false at the first match.
     */
    public static boolean validateShare(Activity act, Vector<String> emails, String msg, String userName)
    {
		// Make sure you aren't sharing with yourself...
		Iterator<String> iterator = emails.iterator();
		while (iterator.hasNext())
		{
			String email = iterator.next();
			if(email.equals(userName))
			{
				MiscUtil.showSimpleOKAlertDialog(act, msg);
				return false;
			}
		}
		return true;	    	
    }
    
    
    /**
     * Verifies the validity of the "to" e-mail addresses.
     * @return true if the input is valid, false if not.
     */
    protected boolean validateInput(String userName)
    {
   		return super.validateInput(userName) && validateShare(this, getEmailsList(), 
   			getString(R.string.ShareFolder_owner_error), userName);
    }
    
    protected String getSendActionText()
    {
   		return "Share";
    }  
    
	protected boolean sendRequest(String msg, String subject, 
			String fileID, long userID, String pwHash, String loginSeed)

	{
		// Example: the path "a/b/123" gives "123"; a path with no '/' gives lastIndexOf -1, so
		// substring(0) keeps the whole path.
		String folderId = rec.getPath();
		int idIndex = folderId.lastIndexOf('/');
		folderId = folderId.substring(idIndex + 1);
		
		boolean ret = true;
		String command;
		if(sharedAlready == true)
		{
			command = "invitetosharedfolder";
		}
		else
		{
			command = "dosharefolder";
		}
				
		// Every parsed address is joined, empty ones included, with no trailing comma.
		StringBuffer sendTo = new StringBuffer();
		for(int i = 0; i < emailsList.size(); i++)
		{
			sendTo.append(emailsList.elementAt(i));
			if(i < emailsList.size() - 1)
				sendTo.append(",");
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("iphone", "1"));
		params.add(new BasicNameValuePair("sendTo", sendTo.toString()));  
		params.add(new BasicNameValuePair("message", msg));
		params.add(new BasicNameValuePair("editable", "false"));
		params.add(new BasicNameValuePair("fid", folderId + ""));  
		params.add(new BasicNameValuePair("u", userID + ""));  
		
		params.add(new BasicNameValuePair("p", pwHash));  
		params.add(new BasicNameValuePair("s", loginSeed));  
		
		String urlBase = "https://" + NetworkConfig.getWebServerName();
		String result = HTTPUtil.getStringFromPOST(urlBase + "/redirect/files/1.0/iphone/" + command, params);
		
		// Same success rule as SendFile: a null response or a body without "SUCCESS" in any letter
		// case is a failure and is logged.
		if (result == null || result.toUpperCase().indexOf("SUCCESS") == -1)
		{
			ret = false;
			Logger.getInstance().error("ShareFolder: failed with message " + result);
		}
		
		// Only the record is marked shared; sharedAlready keeps its value for this activity
		// instance.
		if(ret == true)
		{
			((BBFolderRecord)rec).setShared(Boolean.TRUE); 
		}
		return ret;			
	}
    
}
