/*
 * Holds one goods entry of an enquiry, with its nested Qtn, parent Enquiry, Qtn list and image
 * list, filled and read through plain getters and setters. Integer flags for cancel, approval and
 * spot offers are kept raw and also exposed as booleans where only the value 1 counts as true. Two
 * display methods derive a status text from those flags and the Enquiry's expiry, always testing
 * them in the same order. Relative thumbnail paths are returned prefixed with AppUrl.base.
 */
package yd.enquiry.app.model;

import android.content.Context;

import java.util.ArrayList;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;

public class Goods extends BaseModel{
	
	private static final long serialVersionUID = -5756177095134946646L;
	
	private long id = 0;
	private long enquiry_id = 0;
	private long new_goods_id= 0;
	private long from_store_goods_id= 0;
	
	private String goods_name;
	private String desc;
	private int qty;
	private String unit;
	private int qtn_amount;
	private int spot_offers;
	private String created_at;
	private String updated_at;
	/**
	 * Starts non-null, and setQtn ignores null, so getQtn never returns null.
	 */
	private Qtn qtn = new Qtn();
	/**
	 * Starts non-null and setEnquiry ignores null, which lets getTimeRemain and getTimeLeft call
	 * getEnquiry() without a null check.
	 */
	private Enquiry enquiry = new Enquiry();
	private String user_name;
	private ArrayList<Qtn> qtns = new ArrayList<Qtn>();
	private ArrayList<GoodsImage> images = new ArrayList<GoodsImage>();
	private String thumb_url;
	private int view_count;
	private int is_show;
	private int is_approved;

	private float price;
	private int is_cancel;
	private String reason;
	

	/**
	 * Picks the first state that matches: cancelled, then approval value 2, then any approval
	 * value other than 1, then an expired enquiry, else the enquiry's remaining time as text. The
	 * value-2 test must come before the not-approved test, because 2 also fails the ==1 check and
	 * would otherwise show the in-approval text. Example: is_cancel 0 and is_approved 2 gives the
	 * not_approved string even when the enquiry has expired.
	 */
	public String getTimeRemain(Context c){
		return getIs_cancel()?c.getString(R.string.cancelled):((getIs_approved_int() == 2) ? c.getString(R.string.not_approved):((!getIs_approved())?c.getString(R.string.in_approval):(getEnquiry().getIs_expired() ? c.getString(R.string.expired):(getEnquiry().getTime_remain()+""))));
	}
	/**
	 * Uses the same branch order as getTimeRemain, but every cancelled, unapproved or expired case
	 * returns the enquiry's created_at. Only an approved, uncancelled, unexpired entry returns the
	 * enquiry's time_left as a string.
	 */
	public String getTimeLeft(Context c){
		return getIs_cancel() ? getEnquiry().getCreated_at()+"" : ((getIs_approved_int() == 2) ? getEnquiry().getCreated_at()+"":((!getIs_approved())? getEnquiry().getCreated_at()+"":(getEnquiry().getIs_expired() ? getEnquiry().getCreated_at():(getEnquiry().getTime_left()+""))));
	}
	
	/**
	 * Returns null when the list is empty, so callers must check before use.
	 */
	public GoodsImage getFirstImage(){
		GoodsImage image = null;
		if(images.size() > 0 ){
			image = images.get(0);
		}
		return image;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getEnquiry_id() {
		return enquiry_id;
	}

	/**
	 * Takes an int that widens into the long field, so ids outside the int range cannot be set
	 * here.
	 */
	public void setEnquiry_id(int enquiry_id) {
		this.enquiry_id = enquiry_id;
	}

	public long getNew_goods_id() {
		return new_goods_id;
	}

	public void setNew_goods_id(int new_goods_id) {
		this.new_goods_id = new_goods_id;
	}

	public long getFrom_store_goods_id() {
		return from_store_goods_id;
	}

	public void setFrom_store_goods_id(long from_store_goods_id) {
		this.from_store_goods_id = from_store_goods_id;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getQtn_amount() {
		return qtn_amount;
	}

	public void setQtn_amount(int qtn_amount) {
		this.qtn_amount = qtn_amount;
	}

	/**
	 * True only when the stored value is exactly 1; 0 or any other number reads as false.
	 */
	public boolean getSpot_offers() {
		return spot_offers == 1;
	}

	public void setSpot_offers(int spot_offers) {
		this.spot_offers = spot_offers;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public Qtn getQtn() {
		return qtn;
	}

	public void setQtn(Qtn qtn) {
		if(qtn != null){
			this.qtn = qtn;
		}
	}

	public Enquiry getEnquiry() {
		return enquiry;
	}

	public void setEnquiry(Enquiry enquiry) {
		if(enquiry != null){
			this.enquiry = enquiry;
		}
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public ArrayList<Qtn> getQtns() {
		return qtns;
	}

	/**
	 * Accepts null; a null images list passed to setImages would make getFirstImage throw a
	 * NullPointerException on size().
	 */
	public void setQtns(ArrayList<Qtn> qtns) {
		this.qtns = qtns;
	}

	public ArrayList<GoodsImage> getImages() {
		return images;
	}

	public void setImages(ArrayList<GoodsImage> images) {
		this.images = images;
	}

	public String getThumb_url() {
		// A non-empty path such as "a.jpg" comes back as AppUrl.base + "a.jpg". Null and the empty
		// string are returned unchanged.
		if(thumb_url != null && !thumb_url.isEmpty())
			return AppUrl.base + thumb_url;
		return thumb_url;
	}

	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}

	public int getView_count() {
		return view_count;
	}

	public void setView_count(int view_count) {
		this.view_count = view_count;
	}

	public int getIs_show() {
		return is_show;
	}

	public void setIs_show(int is_show) {
		this.is_show = is_show;
	}

	/**
	 * Raw value that keeps the state 2, which the boolean getIs_approved folds into false together
	 * with 0.
	 */
	public int getIs_approved_int() {
		return is_approved;
	}
	public boolean getIs_approved() {
		return is_approved == 1;
	}
	
	public void setIs_approved(int is_approved) {
		this.is_approved = is_approved;
	}
	/**
	 * Only 1 reads as cancelled; getIs_cancel_int gives the raw value.
	 */
	public boolean getIs_cancel() {
		return is_cancel == 1;
	}
	public int getIs_cancel_int() {
		return is_cancel;
	}

	public void setIs_cancel(int is_cancel) {
		this.is_cancel = is_cancel;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	
}
