/*
 * Static checks: whether an email address string fails a set of shape rules, and whether an
 * object's path or folder membership path ends in a given subnet suffix.
 */
package app.storage.uri;

import app.core.Platform;
import app.core.PlatformProvider;
import app.datastore.model.DatastoreObject;
import app.datastore.model.VectorMembership;
import app.tables.RecordException;
import app.tables.StringValue;

public class NameValidator {
	
	public static boolean isInvalidAddress(String emailAddress) {

		Platform platform = PlatformProvider.getPlatform();
		boolean invalid = true;
		if (emailAddress != null && emailAddress.length() >= 5) {
			if (!platform.isTrusted(emailAddress)) {
				return true;
			}
			if (emailAddress.indexOf(' ') != -1) {
				return true;
			}
			char first = emailAddress.charAt(0);
			if (!Character.isDigit(first) && !platform.isLetter(first)) {
				return true;
			}
			if (!platform.isLetter(emailAddress.charAt(emailAddress.length() - 1))) {
				return true;
			}
			int index = emailAddress.indexOf('@');
			if (index == -1) {
				return true;
			}
			if (emailAddress.lastIndexOf('@') != index) {
				return true;
			}
			int dotIndex = emailAddress.lastIndexOf('.');
			if (dotIndex == -1) {
				return true;
			}
			if (dotIndex > index + 1) {
				invalid = false;
			}
		}
		return invalid;

	}

	/**
	 * Checks the object's own path first, then its file-folder membership path; a RecordException
	 * counts as no match.
	 */
	public static boolean hasSubnetAddress(DatastoreObject properties, boolean rootNetworkAllowed) {

		if (properties != null) {
			try {
				if (matchesSubnet(properties.getPath(), rootNetworkAllowed)) return true;
				VectorMembership membership = properties.getFileFolderMembership();
				if (membership != null && matchesSubnet(membership.getVirtualPath(), rootNetworkAllowed)) return true;
			}
			catch (RecordException e) {
				// Treated as no match
			}
		}

		return false;
	}
	
	private static boolean matchesSubnet(StringValue path, boolean rootNetworkAllowed) {
		boolean matchesSubnet = false;
		if (path != null) {
			String address = path.toString();
			// && binds tighter than ||, so /30 always matches and /32 matches only when
			// rootNetworkAllowed is false.
			if (address.endsWith("/30") || !rootNetworkAllowed && address.endsWith("/32")) {
				matchesSubnet = true;
			}
		}
		return matchesSubnet;
	}

}
