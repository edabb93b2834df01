/*
 * VolumeListener whose callbacks all have empty bodies, so any volume response or error it
 * receives is ignored.
 */
package com.pelvabex.net;

import com.pelvabex.record.Record;

public class BasicVolumeListener
implements VolumeListener
{


	
	public void sendBucketChidResponse(long id)
	{
		
	}
	
	public void sendGetObjectResponse(Record body)
	{
		
	}
	
	public void sendSaveObjectResponse(Record body)
	{
		
	}
	
	public void sendRemoveObjectResponse()
	{
		
	}
	
	public void sendError(long code)
	{
		
	}

}
