/*
 * Reads and writes the activity's default SharedPreferences, with fixed keys for username,
 * password, export format and tasks, and commits every write synchronously.
 */
package at.zenladex.contactedit.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

	private Activity activity;

	public static final String PREF_USERNAME = "username";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_EXPORFORMAT = "exportFormat";
	public static final String PREF_TASKS = "tasks";

	private SharedPreferences sharedPreferences;

	public Preferences(Activity activity) {
		this.activity = activity;
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
	}

	public void clear() {
		sharedPreferences.edit().clear().commit();
	}

	public void setUsername(String user) {
		save(PREF_USERNAME, user);
	}

	public void setPassword(String password) {
		save(PREF_PASSWORD, password);
	}

	public boolean contains(String key) {
		return sharedPreferences.contains(key);
	}

	public String getUsername() {
		// An unset username reads as the empty string, and getPassword behaves the same way.
		return getString(PREF_USERNAME, "");
	}

	public String getPassword() {
		return getString(PREF_PASSWORD, "");
	}

	public void save(String key, Object value) {
		SharedPreferences.Editor prefEditor = sharedPreferences.edit();

		if (value instanceof String) {
			String stringValue = (String) value;
			// Exactly "true" or "false" (case-sensitive) is stored as a boolean, so such a key
			// must be read back with getBoolean, while "True" stays a string.
			if (value.equals("true") || value.equals("false")) {
				Boolean aBoolean = Boolean.valueOf(stringValue);
				prefEditor.putBoolean(key, aBoolean);
			} else {
				prefEditor.putString(key, stringValue);
			}
		} else if (value instanceof Boolean) {
			prefEditor.putBoolean(key, (Boolean) value);
		}

		// Values that are neither String nor Boolean add nothing, so this commit then writes an
		// empty edit.
		prefEditor.commit();
	}

	public String getString(String key, String value) {
		return sharedPreferences.getString(key, value);
	}

	public Boolean getBoolean(String key, Boolean value) {
		return sharedPreferences.getBoolean(key, value);
	}

}
