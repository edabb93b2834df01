/*
 * Builds the hello request command from a username, a domain and a nested agent-info record;
 * attach sets the kind ScHelloRequest.
 */
package app.datastore.model;

import app.tables.Record;

/** An object to create a 'hello request' command */
public class HelloRequest extends ObjectBase
{

	public HelloRequest(Record record)
	{
		super(record);
	}
	
	public final void setUsername(String value)
	{
		setString("username",value);
	}


	/**
	 * Stores the agent info's own record as a child.
	 */
	public final void setAgentInfo(AgentInfo value)
	{
		setChild("agentInfo",value.getRecord());
	}

	public final void setDomain(String value)
	{
		setString("domain",value);
	}

	@Override
	protected String getKindName()
	{
		return "ScHelloRequest";
	}
}
