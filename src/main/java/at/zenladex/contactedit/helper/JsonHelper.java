/*
 * Wraps one org.json JSONObject and gives typed access to the keys that messages use, such as
 * "category", "event", "value", "success", "id" and "list", plus generic get, has and put calls.
 * Most methods forward to the wrapped object and let JSONException reach the caller, while
 * isSuccess and setSuccess catch and print it instead. The object is held by reference: the
 * JSONObject constructor keeps the caller's instance and getJsonObject() hands it back, so changes
 * made on either side show up on both.
 */
package at.zenladex.contactedit.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	public static final String CATEGORY = "category";
	public static final String EVENT = "event";
	private JSONObject jsonObject;

	public JsonHelper(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public JsonHelper(String jsonString) throws JSONException {
		this.jsonObject = new JSONObject(jsonString);
	}

	public JsonHelper() {
		this.jsonObject = new JSONObject();
	}

	public boolean getBoolean(String key) throws JSONException {
		return this.jsonObject.getBoolean(key);
	}

	public String getCategory() throws JSONException {
		return this.jsonObject.getString(JsonHelper.CATEGORY);
	}

	public String getEvent() throws JSONException {
		return this.jsonObject.getString(JsonHelper.EVENT);
	}

	public String getValue() throws JSONException {
		return this.jsonObject.getString("value");
	}

	public void setValue(String value) throws JSONException {
		this.jsonObject.put("value", value);
	}

	public void setValue(StringBuilder value) throws JSONException {
		this.jsonObject.put("value", value.toString());
	}

	/**
	 * True only when the key is present and its value is not JSON null, because org.json's isNull
	 * reports true both for a missing key and for JSONObject.NULL.
	 */
	public boolean isExisting(String key) {
		return !this.jsonObject.isNull(key);
	}

	/**
	 * Returns false, after printing the stack trace, when "success" is absent or cannot be read as
	 * a boolean, so a missing flag reads as failure.
	 */
	public boolean isSuccess() {
		boolean success = false;
		try {
			success = jsonObject.getBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	public void setSuccess(boolean isSuccess) {
		try {
			jsonObject.put("success", isSuccess);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() throws JSONException {
		return jsonObject.getString("id");
	}

	public void setId(String id) throws JSONException {
		jsonObject.put("id", id);
	}

	/**
	 * An absent key gives null instead of an exception, but a present key holding a non-array
	 * value still throws JSONException.
	 */
	public JSONArray getJsonArray(String key) throws JSONException {
		if(!this.has(key)) return null;
		return jsonObject.getJSONArray(key);
	}

	public JSONObject getJsonObject(String key) throws JSONException {
		if(!jsonObject.has(key)) return null;
		return jsonObject.getJSONObject(key);
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}


	public JSONArray getList() throws JSONException {
		// The cast throws ClassCastException, not JSONException, when "list" holds something other
		// than an array.
		return (JSONArray)jsonObject.get("list");
	}

	public void setList(JSONArray list) throws JSONException {
		jsonObject.put("list", list);
	}

	public String getString(String key) throws JSONException {
		return jsonObject.getString(key);
	}

	public boolean isArray(String key) throws JSONException {
		if(!jsonObject.has(key)) return false;
		return jsonObject.get(key) instanceof JSONArray;
	}

	public boolean has(String string) {
		return jsonObject.has(string);
	}

	public boolean isCategory(String category) throws JSONException {
		// Compares the stored value with equals, so only an equal String matches, and a missing
		// "category" throws JSONException.
		return jsonObject.get(CATEGORY).equals(category);
	}

	public boolean isEvent(String event) throws JSONException {
		return jsonObject.get(EVENT).equals(event);
	}

	public void put(String key, String value) throws JSONException {
		jsonObject.put(key, value);
	}

	public void put(String key, JSONObject value) throws JSONException {
		jsonObject.put(key, value);
	}

	public void put(String key, JSONArray value) throws JSONException {
		jsonObject.put(key, value);
	}
	public void put(String key, Boolean value) throws JSONException {
		jsonObject.put(key, value);
	}

	public void setCategory(String categroy) throws JSONException {
		jsonObject.put(CATEGORY, categroy);
	}

	public void setEvent(String event) throws JSONException {
		jsonObject.put(EVENT, event);
	}

	@Override
	public String toString() {
		return jsonObject.toString();
	}

}
