/*
 * Collects event name strings as public static fields, so code that builds or reads messages can
 * compare against one shared spelling of each event name instead of repeating literals.
 */
package at.zenladex.contactedit.communication.client;

public class Events {
	
	public static String WELCOME = "welcome";
	
	public static String SELECTGROUPS = "selectGroups";
	public static String SELECTCONTACTS = "selectContacts";
	public static String AVAILABLECONTACTS = "availableContacts";
	public static String TYPES = "types";
	public static String ACCOUNTS = "accounts";
	public static String CONTACT_DELETED = "contactDeleted";
	public static String CONTACT_ADDED = "contactAdded";
	public static String SEND_REPORT = "sendReport";
	public static String SMS_RETURN = "smsReturn";
	public static String PREFERENCES = "preferences";
	public static String ERROR = "error";
	
	public static String LOGIN = "login";

	public static String SENDSMS = "sendSms";

	public static String TELEPHONE = "telephone";
	public static String SMS = "sms";
	public static String MOBILEPHONE_ONLY = "mobileOnly";
	public static String SEND_MOBILE = "sendMobile";


	public static String CONTACT = "contact";
	public static String STOPPED = "stopped";
	public static String ADD_CONTACT = "addContact";

	public static String INIT_GROUPS = "initGroups";
	/**
	 * Holds "updateNumber", not "update" like Categories.UPDATE, so the two UPDATE constants are
	 * not interchangeable.
	 */
	public static String UPDATE = "updateNumber";
	
	public static String SELECT_ACCOUNT = "selectAccount";
	public static String CALLLOGS = "callLogs";

}
