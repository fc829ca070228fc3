/*
 * A goods category with the markets that belong to it. buildDataList turns a server reply into a
 * list of categories.
 */
package yd.enquiry.app.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class Category extends BaseModel {
	private String name;
	/**
	 * Starts empty so getMarkets gives an empty list until markets are set.
	 */
	private ArrayList<Market> markets = new ArrayList<Market>();

	public static Collection<Category> buildDataList(String data) {
		Collection<Category> dataList = new ArrayList<Category>();
		// parseJSONArray, inherited from BaseModel, unwraps the reply. When it reports failure, an
		// empty list is returned.
		Response response = parseJSONArray(data);
		if(response.success) {
			JSONArray arr = response.arr;
			for(int i = 0; i < arr.length(); ++i) {
				try {
					// Each element is written back to text so fastjson can bind it to Category. An
					// element that is not a JSON object is skipped, so the result can be shorter
					// than the array.
					dataList.add(JSON.parseObject(arr.getJSONObject(i).toString(), Category.class));
				}
				catch (JSONException e) {
				}
			}
		}
		return dataList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<Market> getMarkets() {
		return markets;
	}
	public void setMarkets(ArrayList<Market> markets) {
		this.markets = markets;
	}
	public String toString() {
		return name;
	}
}
