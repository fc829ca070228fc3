/*
 * Decodes server replies shaped as an object with success, result and msg keys into a Response.
 * The two forms differ only in whether result is read as an object or as an array. The static
 * setStr, setLong, setInt, setJSONObj and setJSONArr helpers each read one key and substitute a
 * default (an empty string, 0, or a new empty object or array) when the key is absent or JSON
 * null, so callers never get JSON null from them.
 */
package yd.enquiry.app.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id = 0;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Any failure, including text that is not JSON at all, goes through reset, so success ends
	 * false even if it was set before a later field failed. reset leaves obj untouched, so obj
	 * stays null when the failure came before it was assigned.
	 */
	public static Response parseJSONObject(String str) {
		Response result = new Response();
		
		try {
			JSONObject json = new JSONObject(str);

			// Only an integer value of exactly 1 counts as success; 0, 2 or a missing key all give
			// false.
			result.success = (setInt(json, "success") == 1);
			result.obj = setJSONObj(json, "result");
			result.msg = setStr(json, "msg");
		} catch(JSONException e) {
			e.printStackTrace();
			result.reset();
		} catch(Exception e) {
			e.printStackTrace();
			result.reset();
		}
		
		return result;
	}
	
	public static Response parseJSONArray(String str) {
		Response result = new Response();
		
		try {
			JSONObject json = new JSONObject(str);

			result.success = (setInt(json, "success") == 1);
			result.arr = setJSONArr(json, "result");
			result.msg = setStr(json, "msg");
		} catch(JSONException e) {
			e.printStackTrace();
			result.reset();
		} catch(Exception e) {
			e.printStackTrace();
			result.reset();
		}
		
		return result;
	}
	
	public static String setStr(JSONObject json, String key) throws JSONException, Exception {
		if(!json.has(key)) {
			return "";
		}
		else {
			if(json.isNull(key)) {
				return "";
			}
			else {
				return new StringBuilder().append(json.getString(key)).toString();
			}
		}
	}
	
	public static long setLong(JSONObject json, String key) throws JSONException, Exception {
		if(!json.has(key)) {
			return 0;
		}
		else {
			if(json.isNull(key)) {
				return 0;
			}
			else {
				return json.getLong(key);
			}
		}
	}
	
	public static int setInt(JSONObject json, String key) throws JSONException, Exception {
		if(!json.has(key)) {
			return 0;
		}
		else {
			if(json.isNull(key)) {
				return 0;
			}
			else {
				return json.getInt(key);
			}
		}
	}
	
	public static JSONObject setJSONObj(JSONObject json, String key) throws JSONException, Exception {
		if(!json.has(key)) {
			return new JSONObject();
		}
		else {
			if(json.isNull(key)) {
				return new JSONObject();
			}
			else {
				return json.getJSONObject(key);
			}
		}
	}
	
	public static JSONArray setJSONArr(JSONObject json, String key) throws JSONException, Exception {
		if(!json.has(key)) {
			return new JSONArray();
		}
		else {
			if(json.isNull(key)) {
				return new JSONArray();
			}
			else {
				return json.getJSONArray(key);
			}
		}
	}
	
	public static class Response {
		public boolean success;
		public JSONObject obj;
		public JSONArray arr;
		public String msg;
		
		public void reset() {
			success = false;
			msg = "";
			
			arr = new JSONArray();
		}
	}
}
