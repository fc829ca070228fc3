/*
 * Carries the option lists for a registration form: markets, store categories and province
 * regions. Each list starts empty, and each setter replaces it with the list it is given, null
 * included.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;

public class RegForm extends BaseModel{

	private static final long serialVersionUID = 1L;
	
	private ArrayList<Market> markets = new ArrayList<Market>();
	private ArrayList<StoreCategory> store_category = new ArrayList<StoreCategory>();
	private ArrayList<Region> store_province = new ArrayList<Region>();
	
	public ArrayList<Market> getMarkets() {
		return markets;
	}
	public void setMarkets(ArrayList<Market> markets) {
		this.markets = markets;
	}
	public ArrayList<StoreCategory> getStore_category() {
		return store_category;
	}
	public void setStore_category(ArrayList<StoreCategory> store_category) {
		this.store_category = store_category;
	}
	public ArrayList<Region> getStore_province() {
		return store_province;
	}
	public void setStore_province(ArrayList<Region> store_province) {
		this.store_province = store_province;
	}
	
}
