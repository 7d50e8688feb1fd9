/*
 * Holds the "update" category name as a shared static string constant.
 */
package at.zenladex.contactedit.communication.client;

public class Categories {

	public static String UPDATE = "update";

}
