/*
 * Reads the Android contacts provider, the call log and the SMS inbox through the activity's
 * ContentResolver and packs each result into a JsonHelper tagged with an Events value or a literal
 * event name. The constructor queries the group tables once and caches the results in instance
 * maps. getAvailableGroups, getGroupJson and getContactEditJson read those caches later, so groups
 * created after construction stay invisible to this instance. getAccounts replaces the static
 * account map read by getAccountMap, which is therefore empty until getAccounts has run once. JSON
 * errors are logged or printed rather than thrown, so callers mostly receive a partly filled
 * helper instead of an exception.
 */
package at.zenladex.contactedit.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import at.zenladex.contactedit.communication.client.Events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonGenerator
{
	private static String TAG = JsonGenerator.class.getSimpleName();
	private ContentResolver resolver;
	/**
	 * Group _ID to title for writable, non-deleted groups; a LinkedHashMap keeps the
	 * title-ascending order of its query, so every group list built from it comes out
	 * alphabetical.
	 */
	private LinkedHashMap<String, String> groupFullMap;
	private Resources resources;
	/**
	 * Comma-separated ids of groups whose summary count is zero, stored without a trailing comma,
	 * for example "3,7".
	 */
	private StringBuilder sbEmptyGroupIds;
	/**
	 * Static, so every instance shares it; keyed by account type (a null type is stored as ""),
	 * holding the account name of the last raw contact row seen for that type.
	 */
	private static Map<String, String> accountMap = new HashMap<String, String>();
	/**
	 * Every group id from the summary table mapped to "title (count)", for example "Family (4)";
	 * used as the display label of a contact's group memberships.
	 */
	private Map<String, String> groupAllMap;
	private Activity activity;

	public JsonGenerator( Activity activity )
	{
		resolver = activity.getContentResolver();
		resources = activity.getResources();
		this.activity = activity;
		groupFullMap = new LinkedHashMap<String, String>();
		groupAllMap = new HashMap<String, String>();
		sbEmptyGroupIds = new StringBuilder();
		// empty groups
		Cursor curs = resolver.query(
				ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[] {
						ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.SUMMARY_COUNT }, "summ_count = 0", null,
				null );
		// Appends each id followed by a comma, giving "3,7," for two empty groups.
		while (curs.moveToNext())
		{
			sbEmptyGroupIds.append(curs.getString( 0 ) + ",");
		}
		curs.close();
		// Strips the trailing comma; the guard matters because replace with a start of -1 on an
		// empty builder would throw StringIndexOutOfBoundsException.
		if( sbEmptyGroupIds.length() > 0 )
		{
			sbEmptyGroupIds.replace( sbEmptyGroupIds.length() - 1,
					sbEmptyGroupIds.length(), "" );
		}
		// only writable, not deleted groups
		curs = resolver.query( ContactsContract.Groups.CONTENT_URI, new String[] {
				ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
				"group_is_read_only = 0 AND deleted = 0", null,
				ContactsContract.Groups.TITLE + " ASC" );
		while (curs.moveToNext())
		{
			groupFullMap.put( curs.getString( 0 ), curs.getString( 1 ) );
		}
		curs.close();
		curs = resolver.query( ContactsContract.Groups.CONTENT_SUMMARY_URI,
				new String[] { ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.SUMMARY_COUNT }, null, null, null );
		while (curs.moveToNext())
		{
			// Title and member count are concatenated from the summary columns, so a group "Work"
			// with 12 members becomes "Work (12)".
			groupAllMap.put( curs.getString( 0 ), curs.getString( 1 ) + " ("
					+ curs.getString( 2 ) + ")" );
		}
		curs.close();
	}

	/**
	 * Builds the entry for typed, multi-valued rows; labelid carries the raw TYPE column as text
	 * beside the localised label, and each entry is also written to the debug log.
	 */
	private JSONObject createContactJson( String label, String labelid,
			String value, String id ) throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put( "labelid", labelid );
		object.put( "label", label );
		object.put( "value", value );
		object.put( "id", id );
		Log.d( TAG, "Properties: " + label + ": " + value + ": " + id );
		return object;
	}

	/**
	 * Same as the four-argument form but without labelid; used for group memberships and SIP
	 * addresses.
	 */
	private JSONObject createContactJson( String label, String value, String id )
			throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put( "label", label );
		object.put( "value", value );
		object.put( "id", id );
		Log.d( TAG, "Properties: " + label + ": " + value + ": " + id );
		return object;
	}

	public static Map<String, String> getAccountMap()
	{
		return accountMap;
	}

	/**
	 * Rebuilds the account map from all raw contacts and returns the distinct account types as the
	 * list, with the saved "account" preference (or "") as the value.
	 */
	public JsonHelper getAccounts( )
	{
		JsonHelper json = new JsonHelper();
		try
		{
			// A fresh map on every call, so account types that no longer have raw contacts drop
			// out of both the list and getAccountMap.
			accountMap = new HashMap<String, String>();
			json.setEvent( Events.ACCOUNTS );
			Preferences pref = new Preferences( activity );
			json.setValue( pref.getString( "account", "" ) );
			Cursor curs = resolver.query( ContactsContract.RawContacts.CONTENT_URI,
					new String[] { RawContacts.ACCOUNT_TYPE,
							RawContacts.ACCOUNT_NAME }, null, null, null );
			while (curs.moveToNext())
			{
				String type = curs.getString( 0 );
				// Raw contacts with no account type are still listed, under the empty-string key.
				if( type == null )
					type = "";
				// One entry per type; when several accounts share a type, the name from the last
				// row returned wins.
				accountMap.put( type, curs.getString( 1 ) );
			}
			curs.close();
			JSONArray array = new JSONArray( accountMap.keySet() );
			json.setList( array );
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Probes type codes 1 to 3 and keeps each one with a non-empty localised label as {label, id};
	 * code 0, the custom type, is never offered.
	 */
	private JSONArray getAddressTypeJsonArray( ) throws JSONException
	{
		JSONArray array = new JSONArray();
		for( int i = 1; i <= 3; i++ )
		{
			CharSequence label = StructuredPostal.getTypeLabel( resources, i, "" );
			if( !label.equals( "" ) )
			{
				JSONObject obj = new JSONObject();
				obj.put( "label", label.toString() );
				obj.put( "id", i );
				array.put( obj );
			}
		}
		return array;
	}

	public JsonHelper getAvailableGroups( )
	{
		// Lists cached writable groups in title order under INIT_GROUPS; an object is appended
		// even if filling it failed.
		JSONArray array = new JSONArray();
		Set<String> keys = groupFullMap.keySet();
		for( String group : keys )
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put( "id", group );
				obj.put( "name", groupFullMap.get( group ) );
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			array.put( obj );
		}
		return wrapJson( Events.INIT_GROUPS, array );
	}

	/**
	 * Loads every data row of one raw contact and sorts it by MIMETYPE. Name, note, organisation,
	 * website and identity each go under a fixed top-level key through setSimpleRow, while phones,
	 * emails, addresses, relations, SIP addresses and groups collect into arrays. Any exception
	 * other than a per-row JSONException makes the method return null.
	 */
	public JsonHelper getContactEditJson( String rawId )
	{
		JsonHelper json = new JsonHelper();
		Cursor cur = null;
		try
		{
			cur = resolver.query( ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.RAW_CONTACT_ID + " = ?",
					new String[] { rawId }, null );
			JSONArray groups = new JSONArray();
			JSONArray phones = new JSONArray();
			JSONArray emails = new JSONArray();
			JSONArray addresses = new JSONArray();
			JSONArray releations = new JSONArray();
			JSONArray sips = new JSONArray();
			while (cur.moveToNext())
			{
				try
				{
					// Phone.MIMETYPE and Phone._ID are the generic Data columns, so these indexes
					// are valid for rows of every kind.
					int mime = cur
							.getColumnIndex( ContactsContract.CommonDataKinds.Phone.MIMETYPE );
					int id = cur.getColumnIndex( ContactsContract.CommonDataKinds.Phone._ID );
					if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ) )
					{
						int keyName = cur.getColumnIndex( StructuredName.DISPLAY_NAME );
						setSimpleRow( json, cur, "name", cur.getString( id ),
								cur.getString( keyName ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE ) )
					{
						int keyName = cur.getColumnIndex( Note.NOTE );
						setSimpleRow( json, cur, "note", cur.getString( id ),
								cur.getString( keyName ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ) )
					{
						int phoneNo = cur.getColumnIndex( Phone.NUMBER );
						int type = cur.getColumnIndex( Phone.TYPE );
						int label = cur.getColumnIndex( Phone.LABEL );
						CharSequence displayName = Phone.getTypeLabel( resources,
								cur.getInt( type ), cur.getString( label ) );
						// Example: a phone row with TYPE 2 yields the localised label for that
						// code, labelid "2", value the number and id the data row id.
						phones.put( createContactJson( displayName.toString(),
								cur.getString( type ), cur.getString( phoneNo ),
								cur.getString( id ) ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE ) )
					{
						int addressNo = cur.getColumnIndex( StructuredPostal.STREET );
						int type = cur.getColumnIndex( StructuredPostal.TYPE );
						int label = cur.getColumnIndex( StructuredPostal.LABEL );
						CharSequence displayName = StructuredPostal.getTypeLabel( resources,
								cur.getInt( type ), cur.getString( label ) );
						addresses.put( createContactJson( displayName.toString(),
								cur.getString( type ), cur.getString( addressNo ),
								cur.getString( id ) ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ) )
					{
						int emailNo = cur.getColumnIndex( Email.ADDRESS );
						int type = cur.getColumnIndex( Email.TYPE );
						int label = cur.getColumnIndex( Email.LABEL );
						CharSequence displayName = Email.getTypeLabel( resources,
								cur.getInt( type ), cur.getString( label ) );
						emails.put( createContactJson( displayName.toString(),
								cur.getString( type ), cur.getString( emailNo ),
								cur.getString( id ) ) );
					} else if(
							cur.getString( mime ).equals(
									ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE ) )
					{
						int groupNo = cur.getColumnIndex( GroupMembership.GROUP_ROW_ID );
						String g = cur.getString( groupNo );
						// only groups that can be selected
						if( groupFullMap.containsKey( g ) )
						{
							// Falls back to the bare group id when the summary table has no label
							// for it.
							String groupLabel = groupAllMap.get( g ) != null ? groupAllMap.get( g )
									: g;
							groups.put( createContactJson( groupLabel,
									cur.getString( groupNo ), cur.getString( id ) ) );
						}
					} else if(
							cur.getString( mime ).equals(
									ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ) )
					{
						// Organization.DATA is the company column; company and job title are sent
						// as two separate keys built from the same row.
						int keyNameOrga = cur
								.getColumnIndex( ContactsContract.CommonDataKinds.Organization.DATA );
						int keyTitleOrga = cur
								.getColumnIndex( ContactsContract.CommonDataKinds.Organization.TITLE );
						setSimpleRow( json, cur, "organisation", cur.getString( id ),
								cur.getString( keyNameOrga ) );
						setSimpleRow( json, cur, "organisation-title", cur.getString( id ),
								cur.getString( keyTitleOrga ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE ) )
					{
						int keyUrl = cur.getColumnIndex( ContactsContract.CommonDataKinds.Website.URL );
						setSimpleRow( json, cur, "website", cur.getString( id ),
								cur.getString( keyUrl ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE ) )
					{
						int keyIdentity = cur.getColumnIndex( Identity.IDENTITY );
						setSimpleRow( json, cur, "identity", cur.getString( id ),
								cur.getString( keyIdentity ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE ) )
					{
						int nameNo = cur.getColumnIndex( Relation.NAME );
						int type = cur.getColumnIndex( Relation.TYPE );
						int label = cur.getColumnIndex( Relation.LABEL );
						CharSequence displayName = Relation.getTypeLabel( resources,
								cur.getInt( type ), cur.getString( label ) );
						releations.put( createContactJson( displayName.toString(),
								cur.getString( type ), cur.getString( nameNo ),
								cur.getString( id ) ) );
					} else if( cur.getString( mime ).equals(
							ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE ) )
					{
						int sipNo = cur.getColumnIndex( SipAddress.SIP_ADDRESS );
						int type = cur.getColumnIndex( SipAddress.TYPE );
						int label = cur.getColumnIndex( SipAddress.LABEL );
						CharSequence displayName = SipAddress.getTypeLabel( resources,
								cur.getInt( type ), cur.getString( label ) );
						// SIP entries go through the three-argument builder, so unlike phones and
						// emails they carry no labelid.
						sips.put( createContactJson( displayName.toString(),
								cur.getString( sipNo ), cur.getString( id ) ) );
					}
				} catch (JSONException e)
				{
					// A JSON failure on one row is logged and the loop moves on, so the other rows
					// still reach the result.
					Log.e( TAG, e.getMessage(), e );
				}
			}
			cur.close();
			// The arrays are attached even when empty, so every list key is always present in a
			// successful result.
			json.put( "groups", groups );
			json.put( "phones", phones );
			json.put( "emails", emails );
			json.put( "addresses", addresses );
			json.put( "sips", sips );
			json.put( "releations", releations );
			json.setEvent( Events.CONTACT );
			json.setId( rawId );
		} catch (Exception e)
		{
			e.getMessage();
			return null;
		}
		return json;
	}

	/**
	 * Create JSON for Contacts
	 * 
	 * @param groupIds comma separated group ids, empty for all contacts
	 * @return
	 */
	public JsonHelper getContactJson( String groupIds )
	{
		Map<String, String> noteMap = getNotes();
		// An empty groupIds still splits into one element, but that case never reaches the split
		// array because the else branch handles it.
		String[] groups = groupIds.split( "," );
		Cursor cur = null;
		JSONArray array;
		StringBuilder groupStr = new StringBuilder();
		String[] from = { ContactsContract.CommonDataKinds.GroupMembership._ID,
				ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME,
				RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME };
		Preferences pref = new Preferences( activity );
		// Group filter path: first collects the raw contact ids of members of any listed group,
		// then loads those raw contacts.
		if( groupIds.length() > 0 )
		{
			StringBuilder query = new StringBuilder();
			String[] replacement = groups;
			for( String g : groups )
			{
				// Adds one bound comparison per id; the replace below removes the trailing " OR "
				// (4 characters), so "3,7" becomes two comparisons with arguments {"3", "7"}.
				query.append( GroupMembership.GROUP_ROW_ID + " = ? OR " );
			}
			query.replace( query.length() - 4, query.length(), "" );
			cur = resolver.query( ContactsContract.Data.CONTENT_URI, new String[] {
					ContactsContract.Data.RAW_CONTACT_ID,
					ContactsContract.Data.DISPLAY_NAME }, query.toString(),
					replacement, null );
			while (cur.moveToNext())
			{
				// A contact in several of the groups is appended more than once; the duplicates
				// are harmless inside the IN list built below.
				groupStr.append( cur.getString( 0 ) + "," );
			}
			cur.close();
			// With no members, a single placeholder entry (id 1, empty name and number) is
			// returned under "selectContacts" instead of the AVAILABLECONTACTS event.
			if( groupStr.length() == 0 )
			{
				JSONObject obj = new JSONObject();
				JSONArray arr = new JSONArray();
				try
				{
					obj.put( "id", 1 );
					obj.put( "name", "" );
					obj.put( "number", "" );
					arr.put( obj );
				} catch (JSONException e)
				{
					Log.e( TAG, e.getMessage(), e );
				}
				return wrapJson( "selectContacts", arr );
			}
			groupStr.replace( groupStr.length() - 1, groupStr.length(), "" );
			String account = pref.getString( "account", "" );
			// An empty account preference means all accounts; otherwise rows must match
			// ACCOUNT_TYPE with LIKE, so % and _ in the stored value act as wildcards.
			if( account.equals( "" ) )
			{
				// The raw contact ids are written into the SQL text directly, while only the
				// account type is bound as an argument.
				query = new StringBuilder( RawContacts._ID + " IN ("
						+ groupStr.toString() + ") AND " + RawContacts.DELETED
						+ " = 0 AND " + RawContacts.DISPLAY_NAME_PRIMARY + " NOT LIKE ''" );
				replacement = null;
			} else
			{
				query = new StringBuilder( RawContacts._ID + " IN ("
						+ groupStr.toString() + ") AND " + RawContacts.DELETED
						+ " = 0 AND " + RawContacts.DISPLAY_NAME_PRIMARY
						+ " NOT LIKE '' AND " + RawContacts.ACCOUNT_TYPE + " LIKE ?" );
				replacement = new String[] { account };
			}
			array = new JSONArray();
			// NOT LIKE '' excludes empty names, and SQL also excludes NULL names because the
			// comparison is not true; results are sorted by primary display name, ignoring case.
			cur = resolver.query( ContactsContract.RawContacts.CONTENT_URI, from,
					query.toString(), replacement, RawContacts.DISPLAY_NAME_PRIMARY
							+ " COLLATE NOCASE ASC" );
		} else
		{
			String account = pref.getString( "account", "" );
			String query;
			String[] replacement = null;
			if( account.equals( "" ) )
			{
				query = RawContacts.DELETED + " = 0 AND "
						+ RawContacts.DISPLAY_NAME_PRIMARY + " NOT LIKE ''";
			} else
			{
				query = RawContacts.DELETED + " = 0 AND "
						+ RawContacts.DISPLAY_NAME_PRIMARY + " NOT LIKE '' AND "
						+ RawContacts.ACCOUNT_TYPE + " LIKE ?";
				replacement = new String[] { account };
			}
			array = new JSONArray();
			cur = resolver.query( ContactsContract.RawContacts.CONTENT_URI, from,
					query, replacement, RawContacts.DISPLAY_NAME_PRIMARY
							+ " COLLATE NOCASE ASC" );
		}
		// Each raw contact becomes {id, name, accountType, accountName}; column 0 is "_id", which
		// on the RawContacts URI is the raw contact id.
		while (cur.moveToNext())
		{
			try
			{
				JSONObject contact = new JSONObject();
				int id = cur.getInt( 0 );
				contact.put( "id", id );
				String name = cur.getString( 1 );
				contact.put( "name", name );
				String type = cur.getString( 2 );
				contact.put( "accountType", type );
				contact.put( "accountName", cur.getString( 3 ) );
				array.put( contact );
			} catch (JSONException e)
			{
			}
		}
		cur.close();
		return wrapJson( Events.AVAILABLECONTACTS, array );
	}

	private JSONArray getEmailTypeJsonArray( ) throws JSONException
	{
		JSONArray array = new JSONArray();
		for( int i = 1; i <= 4; i++ )
		{
			CharSequence label = Email.getTypeLabel( resources, i, "" );
			if( !label.equals( "" ) )
			{
				JSONObject obj = new JSONObject();
				obj.put( "label", label.toString() );
				obj.put( "id", i );
				array.put( obj );
			}
		}
		return array;
	}

	/**
	 * Create JSON for Groups
	 * 
	 * @return
	 */
	public JsonHelper getGroupJson( )
	{
		// Same data as getAvailableGroups but under "selectGroups", and entries whose JSON failed
		// are omitted rather than appended empty.
		JSONArray array = new JSONArray();
		Set<String> keys = groupFullMap.keySet();
		for( String key : keys )
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put( "id", key );
				obj.put( "name", groupFullMap.get( key ) );
				array.put( obj );
			} catch (JSONException e)
			{
				Log.e( TAG, e.getMessage(), e );
			}
		}
		return wrapJson( "selectGroups", array );
	}

	public JsonHelper getHistoryJson( )
	{
		JsonHelper json = new JsonHelper();
		// Selects calls whose number has no cached contact name; "LIMIT 100" rides on the sort
		// order string, so only the 100 highest call ids are scanned.
		Cursor cur = resolver.query( CallLog.Calls.CONTENT_URI, new String[] {
				CallLog.Calls.CACHED_NORMALIZED_NUMBER, CallLog.Calls.DATE,
				CallLog.Calls.TYPE }, CallLog.Calls.CACHED_NAME + " IS NULL", null,
				CallLog.Calls._ID + " DESC LIMIT 100" );
		try
		{
			ArrayList<String> numbers = new ArrayList<String>();
			json.setEvent( Events.CALLLOGS );
			JSONArray array = new JSONArray();
			while (cur.moveToNext())
			{
				String num = cur.getString( 0 );
				// each number only once
				if( numbers.contains( num ) || cur.getString( 0 ) == null )
					continue;
				numbers.add( num );
				JSONObject obj = new JSONObject();
				obj.put( "number", cur.getString( 0 ) );
				obj.put( "type", cur.getInt( 2 ) );
				// The call date, in milliseconds since the epoch, is sent as a double.
				obj.put( "date", cur.getDouble( 1 ) );
				array.put( obj );
			}
			cur.close();
			json.setList( array );
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns received SMS bodies for one number: the first inbox message whose address matches
	 * exactly supplies a thread id, then every inbox message in that thread is listed as {id,
	 * body}.
	 */
	public JsonHelper getHistoryJson( String number )
	{
		String threadQuery = "content://sms/inbox";
		String messageQuery = "content://sms/inbox";
		String where = "address = ?";
		JSONArray array = new JSONArray();
		try
		{
			Cursor cursor = resolver.query(
					Uri.parse( threadQuery ), new String[] { "thread_id" }, where,
					new String[] { number }, null );
			// If the number has no inbox message, "0" is used as the thread id for the second
			// query.
			String thread_id = "0";
			while (cursor.moveToNext())
			{
				thread_id = cursor.getString( 0 );
				break;
			}
			cursor.close();
			cursor = resolver.query(
					Uri.parse( messageQuery ), new String[] { "_id", "body", "date",
							"date_sent" }, "thread_id = ?",
					new String[] { thread_id }, null );
			while (cursor.moveToNext())
			{
				try
				{
					JSONObject message = new JSONObject();
					message.put( "id", cursor.getInt( 0 ) );
					message.put( "body", cursor.getString( 1 ) );
					array.put( message );
				} catch (JSONException e)
				{
					Log.e( TAG, e.getMessage(), e );
				}
			}
			cursor.close();
		} catch (Exception e)
		{
			// On failure, whatever messages were collected so far are still wrapped and returned
			// under SMS.
			e.getMessage();
		}
		return wrapJson( Events.SMS, array );
	}

	/**
	 * Maps raw contact id to note text over all note rows; a second note for the same raw contact
	 * replaces the first.
	 */
	private Map<String, String> getNotes( )
	{
		Map<String, String> noteMap = new HashMap<String, String>();
		Cursor cur = resolver.query( ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Note.NOTE,
				ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.Note.DISPLAY_NAME_PRIMARY },
				ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE },
				null );
		while (cur.moveToNext())
		{
			String note = cur.getString( 0 );
			String c = cur.getString( 1 );
			String name = cur.getString( 2 );
			noteMap.put( c, note );
			Log.d( TAG, name + " " + c + " " + note );
		}
		cur.close();
		return noteMap;
	}

	private JSONArray getPhoneTypeJsonArray( ) throws JSONException
	{
		JSONArray array = new JSONArray();
		// Codes 1 to 20 cover the predefined phone types; each code with a non-empty label becomes
		// {label, id}.
		for( int i = 1; i <= 20; i++ )
		{
			CharSequence label = Phone.getTypeLabel( resources, i, "" );
			if( !label.equals( "" ) )
			{
				JSONObject obj = new JSONObject();
				obj.put( "label", label.toString() );
				obj.put( "id", i );
				array.put( obj );
			}
		}
		return array;
	}

	private JSONArray getReleationTypeJsonArray( ) throws JSONException
	{
		JSONArray array = new JSONArray();
		// Probes relation type codes 1 to 14 in the same way as the phone types.
		for( int i = 1; i <= 14; i++ )
		{
			CharSequence label = Relation.getTypeLabel( resources, i, "" );
			if( !label.equals( "" ) )
			{
				JSONObject obj = new JSONObject();
				obj.put( "label", label.toString() );
				obj.put( "id", i );
				array.put( obj );
			}
		}
		return array;
	}

	private JSONArray getSipTypeJsonArray( ) throws JSONException
	{
		JSONArray array = new JSONArray();
		// Probes SIP type codes 1 to 3, skipping the custom code 0.
		for( int i = 1; i <= 3; i++ )
		{
			CharSequence label = SipAddress.getTypeLabel( resources, i, "" );
			if( !label.equals( "" ) )
			{
				JSONObject obj = new JSONObject();
				obj.put( "label", label.toString() );
				obj.put( "id", i );
				array.put( obj );
			}
		}
		return array;
	}

	/**
	 * Get type label lists
	 * 
	 * @return
	 */
	public JsonHelper getTypes( )
	{
		// Collects the five type lists into one "types" object; a JSON failure partway through
		// leaves the remaining lists out but still returns the helper.
		JsonHelper json = new JsonHelper();
		try
		{
			json.setEvent( Events.TYPES );
			JSONObject object = new JSONObject();
			object.put( "phones-types", getPhoneTypeJsonArray() );
			object.put( "addresses-types", getAddressTypeJsonArray() );
			object.put( "emails-types", getEmailTypeJsonArray() );
			object.put( "sips-types", getSipTypeJsonArray() );
			object.put( "releations-types", getReleationTypeJsonArray() );
			json.put( "types", object );
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}

	private void setSimpleRow( JsonHelper json, Cursor cur, String entity,
			String id, String value ) throws JSONException
	{
		// Writes {id, value} under the given key of the helper; the cursor argument is not read.
		JSONObject object = new JSONObject();
		object.put( "id", id );
		object.put( "value", value );
		json.put( entity, object );
	}

	public JsonHelper wrapJson( String event, JSONArray list )
	{
		// Pairs an event name with a list; on a JSON failure the error is logged and the partly
		// filled helper is still returned.
		JsonHelper json = new JsonHelper();
		try
		{
			json.setEvent( event );
			json.setList( list );
		} catch (JSONException e)
		{
			Log.e( TAG, e.getMessage(), e );
		}
		return json;
	}
}
