/*
 * Bundles the choice lists for an enquiry form (expiry periods, tax types and categories) with the
 * Enquiry being edited.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;

public class EnquiryForm extends BaseModel {
	/**
	 * Snake_case names match the setters setExpiry_period and setTax_type, through which fastjson
	 * binds those keys.
	 */
	private ArrayList<ExpiryPeriod> expiry_period = new ArrayList<ExpiryPeriod>();
	private ArrayList<TaxType> tax_type = new ArrayList<TaxType>();
	private ArrayList<Category> category = new ArrayList<Category>();
	/**
	 * getEnquiry never returns null because setEnquiry ignores null; the list setters store
	 * whatever they are given.
	 */
	private Enquiry enquiry = new Enquiry();

	public ArrayList<ExpiryPeriod> getExpiry_period() {
		return expiry_period;
	}
	public void setExpiry_period(ArrayList<ExpiryPeriod> expiry_period) {
		this.expiry_period = expiry_period;
	}
	public ArrayList<TaxType> getTax_type() {
		return tax_type;
	}
	public void setTax_type(ArrayList<TaxType> tax_type) {
		this.tax_type = tax_type;
	}
	public ArrayList<Category> getCategory() {
		return category;
	}
	public void setCategory(ArrayList<Category> category) {
		this.category = category;
	}
	public Enquiry getEnquiry() {
		return enquiry;
	}
	public void setEnquiry(Enquiry enquiry) {
		if(enquiry != null) {
			this.enquiry = enquiry;
		}
	}
}
