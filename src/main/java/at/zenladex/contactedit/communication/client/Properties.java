/*
 * Defines string keys for an app name and for contact fields such as name, phones, addresses,
 * emails and groups, so code that reads or writes contact data uses the same key spellings.
 */
package at.zenladex.contactedit.communication.client;

public class Properties {

	// Global properties
	public static final String APPNAME = "remoteedit";

	// Contact properties
	public static final String NAME = "name";
	public static final String PHONETIC = "phonetic";
	public static final String ORGANISATION = "organisation";
	public static final String NOTE = "note";
	public static final String IDENTITY = "identity";
	public static final String GROUPS = "groups";
	public static final String PHONES = "phones";
	public static final String ADDRESSES = "addresses";
	public static final String EMAILS = "emails";
	public static final String SIPS = "sips";
	public static final String RELEATIONS = "releations";
	public static final String WEBSITE = "website";
	/**
	 * A separate key from GROUPS; the two name different entries.
	 */
	public static final String AVAILABLE_GROUPS = "availableGroups";


}
