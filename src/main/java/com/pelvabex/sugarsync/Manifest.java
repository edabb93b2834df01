/*
 * Holds the app's custom permission name strings as constants, grouped in the nested permission
 * class.
 */
package com.pelvabex.sugarsync;

public final class Manifest {
 	public static final class permission {
		public static final String ACTIVATE_COMPONENTS="com.pelvabex.sugarsync.ACTIVATE_COMPONENTS";
		public static final String PERMISSION_SUGARSYNC_SERVICE="com.pelvabex.sugarsync.PERMISSION_SUGARSYNC_SERVICE";

		public static final String PERMISSION_SUGARSYNC_TOOLS_SERVICE="com.pelvabex.sugarsync.PERMISSION_SUGARSYNC_TOOLS_SERVICE";
	}
}
