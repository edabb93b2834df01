/*
 * Builds a fresh AuthToken for locally originated requests: loopback address, placeholder agent
 * name and domain, empty display name, user id 0 and roles value 4.
 */
package app.net.session;

import app.datastore.model.AuthToken;
import app.tables.LongValue;
import app.tables.Record;

public class LocalInfoFactory {

	public static AuthToken createLocalInfo() {
		AuthToken li = new AuthToken(new Record());

		li.setIpAddress("127.0.0.1");
		li.setAgentName("(unknown)");
		li.setDisplayName("");
		li.setDomain("(local)");
		li.setRoles(new LongValue(4));
	
		li.setUserId(new LongValue(0));
		
		return li;
	}
}
