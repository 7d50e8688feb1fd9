/*
 * Declares an empty Constants class with no fields or methods.
 */
package at.zenladex.contactedit.helper;

public class Constants {

}
