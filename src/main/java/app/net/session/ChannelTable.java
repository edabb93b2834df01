/*
 * Registry of channels by id that routes each incoming message to the channel named in its
 * header's createdAt field. Ids come from allocateId and must be unique when registered.
 */
package app.net.session;

import java.util.Enumeration;
import java.util.Vector;

public class ChannelTable { 
		
	int nextId = 0;
	Vector channels;	
	
	public ChannelTable() { 
		channels = new Vector();
	}	
	
	private ChannelBase findChannel(int channelId) { 
	
		// Linear scan that returns the first channel with a matching id, or null.
		for(int i = 0; i < channels.size(); i++) { 
			ChannelBase ref = (ChannelBase)channels.elementAt(i);
			
			if(ref.getChannelId() == channelId) { 
				return ref;
			}	
		}	
		return null;
	}	
	
	public void register(ChannelBase channel, int channelId) throws SyncException { 
		// A duplicate id throws SyncException before the channel's id is set or the channel is
		// added.
		if(findChannel(channelId)!= null)
			throw new SyncException();
		
		channel.setChannelId(channelId);
		channels.addElement(channel);		
	}	
	
	public void closeAll() {
		Enumeration e = channels.elements();
		while(e.hasMoreElements()) { 
			((ChannelBase)e.nextElement()).shutdown();
		}		
	}	

	public void dispatch(Object datax) { 
		
		CacheRecord message = (CacheRecord)datax;
		long channelId = message.getEncoder().getCreatedAt();
		
		// createdAt is narrowed to int; messages for unknown ids are dropped silently.
		ChannelBase conn = findChannel((int)channelId);		
		if(conn != null)
			conn.dispatch(message);
	}	
	
	public synchronized int allocateId() { 
		return nextId++;	 
	}
}
