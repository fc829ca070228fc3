/*
 * Carries the option lists for a purchaser company form: store categories and province regions.
 * Both lists start empty.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;

public class PurchaserCompanyForm extends BaseModel{
	
	private ArrayList<StoreCategory> store_category = new ArrayList<StoreCategory>();
	private ArrayList<Region> store_province = new ArrayList<Region>();
	
	public ArrayList<StoreCategory> getStore_category() {
		return store_category;
	}
	/**
	 * Stores whatever list is passed, including null, replacing the empty default.
	 */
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
