/*
 * Holds role bit flags and builds a default auth token for a local superuser.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.AuthTokenRecord;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class AuthManager
{
	/**
	 * Each role is a distinct single bit, so roles combine into one mask with bitwise OR.
	 */
	public static final int AUTH_ROLE_NONE			= 0x00;
	public static final int AUTH_ROLE_REGISTERED	= 0x01;
	public static final int AUTH_ROLE_ADMIN			= 0x02;
	public static final int AUTH_ROLE_SUPERUSER		= 0x04;
	public static final int AUTH_ROLE_PROBATION		= 0x08;
	public static final int AUTH_ROLE_DISABLED		= 0x10;

	/**
	 * Wraps a new empty Record, then sets the loopback address, placeholder names, user id 0 and
	 * only the superuser bit (0x04).
	 */
	public static AuthTokenRecord getDefaultAuthToken() throws RecordException {
		AuthTokenRecord rec = new AuthTokenRecord(new Record());
		rec.setIPADdress("127.0.0.1");
		rec.setAgentName("(unknown)");
		rec.setDisplayName("");
		rec.setDomain("(local)");
		rec.setRoles(new UnsignedLong(AUTH_ROLE_SUPERUSER));
		rec.setUserId(new UnsignedLong(0));
		return rec;
	}
}
