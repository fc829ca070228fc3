/*
 * Parses lists of user-to-store entries from server replies and holds each entry's owner user_id,
 * target_store_id and the embedded user and store.
 */
package yd.enquiry.app.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A favourite or blacklist entry: the owner user_id and the target user and store.
 */
public class UserStore extends BaseModel {
	private long user_id;
	private long target_store_id;
	/**
	 * Both embedded objects start empty and their setters ignore null, so getUser and getStore
	 * never return null.
	 */
	private User user = new User();
	private Store store = new Store();

	public static ArrayList<UserStore> buildDataList(String data) {
		ArrayList<UserStore> dataList = new ArrayList<UserStore>();
		// parseJSONArray, inherited from BaseModel, unwraps the reply; on failure the list comes
		// back empty.
		Response response = parseJSONArray(data);
		if(response.success) {
			JSONArray arr = response.arr;
			for(int i = 0; i < arr.length(); ++i) {
				try {
					// Each element is written back to text for fastjson. Elements that are not
					// JSON objects are skipped silently, so the result can be shorter than the
					// array.
					dataList.add(JSON.parseObject(arr.getJSONObject(i).toString(), UserStore.class));
				}
				catch (JSONException e) {
				}
			}
		}
		return dataList;
	}
	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public long getTarget_store_id() {
		return target_store_id;
	}
	public void setTarget_store_id(long target_store_id) {
		this.target_store_id = target_store_id;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		if(user != null) {
			this.user = user;
		}
	}
	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		if(store != null) {
			this.store = store;
		}
	}
}
