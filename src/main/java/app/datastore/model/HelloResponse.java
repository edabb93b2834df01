/*
 * Read-only view of a hello response. The nonce and salt come back as raw bytes, and the result,
 * hash algorithm and heartbeat interval as enum numbers.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class HelloResponse extends ObjectBase
{

	public HelloResponse(Record record)
	{
		super(record);
	}
	
	protected String getKindName()
	{
		return "ScHelloResponse";
	}
	
	public final byte[] getNonce()
	{
		return getBytes("nonce");
	}
	
	public final LongValue getResult()
	{
		return getEnum("result");
	}
	
	public final byte[] getSalt()
	{
		return getBytes("salt");
	}

	public final LongValue getHashAlgorithm()
	{
		return getEnum("hashAlgorithm");
	}

	public final LongValue getHeartbeatInterval()
	{
		return getEnum("heartbeatInterval");
	}
}
