/*
 * Builds the contacts-account ListPreference and turns platform email and phone type codes into
 * string labels. Each entry value packs an account type and name as "type\nname", and
 * setAccountListSummaryText splits that form back apart to show the name in the summary.
 */
package com.pelvabex.sugarsync.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.ListPreference;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

public class ContactUtils {
	private final static String TYPE_HOME = "HOME";
	private final static String TYPE_CUSTOM = "CUSTOM";
	private final static String TYPE_OTHER = "OTHER";
	private final static String TYPE_MOBILE = "MOBILE";
	private final static String TYPE_WORK = "WORK";
	
	/**
	 * Builds a preference keyed "contacts_account" whose first entry always stores "Off", and
	 * whose summary comes from the value already saved under the same key.
	 */
	public static ListPreference getContactsAccountListPreference(Context context) {
		ListPreference accountList = new ListPreference(context);
		accountList.setKey("contacts_account");
		
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		
		String[] entries;
		String[] entryValues;
		
		// With accounts, the list has one row per account after "Off"; an account of type "t"
		// named "n" is stored as "t\nn" and shown as "n".
		if (accounts.length > 0) {
			entries = new String[accounts.length + 1];
			entryValues = new String[accounts.length + 1];			
			entries[0] = "Off";
			entryValues[0] = "Off";				
			
			for (int i=0; i < accounts.length; i++) {
				Account account = accounts[i];
				entries[i+1] = account.name;
				entryValues[i+1] = account.type + "\n" + account.name;
			}
		} else {
			// With no accounts, the second entry's value is "Device\n" followed by its own
			// localized label, so the summary shows that label.
			entries = new String[2];
			entryValues = new String[2];			
			entries[0] = context.getResources().getString(R.string.Preferences_contacts_disabled);
			entryValues[0] = "Off";
			entries[1] = context.getResources().getString(R.string.Preferences_contacts_phone_only);
			entryValues[1] = "Device" + "\n" + entries[1];
		}
		
		accountList.setEntries(entries);
		accountList.setEntryValues(entryValues);
		accountList.setDefaultValue("Off");
		accountList.setTitle(R.string.Preferences_contacts_select_account);	
		
		// Reading with default "Off" makes an unset preference give the summary "Syncing Off".
		String value = AndroidApp.getInstance().getUserSharedPreferences().getString(
				"contacts_account", "Off");
		
		setAccountListSummaryText(accountList, value);
		return accountList;
	}
	
	/**
	 * Only a value that splits into exactly two parts shows a name: "Device\nX" gives "Syncing X".
	 * Null, "Off", or a name that itself holds a newline gives "Syncing Off".
	 */
	public static void setAccountListSummaryText(ListPreference accountList, String value) {
		String accName = "Off";
		
		if (value != null) {
			String[] parts = value.split("\n");
			
			if (parts.length == 2) {
				accName = parts[1];
			}
		}
		
		accountList.setSummary("Syncing " + accName);
	}
	
	/**
	 * Any code other than the four listed, including a custom type, maps to CUSTOM.
	 */
	public static String getEmailType(int type) {
		String emailType;
		
		switch (type) {
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			emailType = TYPE_HOME;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			emailType = TYPE_WORK;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
			emailType = TYPE_OTHER;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			emailType = TYPE_MOBILE;
			break;
		default:
			emailType = TYPE_CUSTOM;
			break;
		}
		return emailType;
	}
	
	/**
	 * Phone codes differ from email codes (Phone.TYPE_MOBILE is 2, Email.TYPE_MOBILE is 4), so
	 * callers must use the method that matches the data kind.
	 */
	public static String getPhoneType(int type) {
		String phoneType;
		
		switch (type) {
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			phoneType = TYPE_HOME;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			phoneType = TYPE_WORK;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			phoneType = TYPE_OTHER;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			phoneType = TYPE_MOBILE;
			break;
		default:
			phoneType = TYPE_CUSTOM;
			break;
		}
		return phoneType;
	}
}
