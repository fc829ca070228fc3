/*
 * Carries the option lists for a supplier company form: store types, categories, country regions
 * and markets. All four lists start empty, and each setter replaces its list with whatever it is
 * given.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;

public class SupplierCompanyForm extends BaseModel{

	
	private static final long serialVersionUID = 1L;
	
	private ArrayList<StoreType> store_type = new ArrayList<StoreType>();
	/**
	 * Holds Category items, whereas the purchaser and registration forms keep StoreCategory items
	 * under the same field name.
	 */
	private ArrayList<Category> store_category = new ArrayList<Category>();
	private ArrayList<Region> store_country = new ArrayList<Region>();
	private ArrayList<Market> store_market = new ArrayList<Market>();
	
	public ArrayList<StoreType> getStore_type() {
		return store_type;
	}
	public void setStore_type(ArrayList<StoreType> store_type) {
		this.store_type = store_type;
	}
	public ArrayList<Category> getStore_category() {
		return store_category;
	}
	public void setStore_category(ArrayList<Category> store_category) {
		this.store_category = store_category;
	}
	public ArrayList<Region> getStore_country() {
		return store_country;
	}
	public void setStore_country(ArrayList<Region> store_country) {
		this.store_country = store_country;
	}
	public ArrayList<Market> getStore_market() {
		return store_market;
	}
	public void setStore_market(ArrayList<Market> store_market) {
		this.store_market = store_market;
	}
	
	
}
