/*
 * Holds one delivery listing, with nested user, car type, car region and quotation objects that
 * start non-null. Status integers are exposed both raw and as booleans. getTimeRemain and
 * getTimeLeft combine the cancel, approval and expiry flags, checked in a fixed priority order,
 * into the text shown for the listing. Object setters other than setQtns ignore null, so a missing
 * nested value keeps its empty default instance.
 */
package yd.enquiry.app.model;

import android.content.Context;

import java.util.ArrayList;

import yd.enquiry.app.R;

public class Delivery extends BaseModel {
	private static final long serialVersionUID = 1235266616140219138L;
	
	/**
	 * Declares its own id, which getId and setId below use, so the id field inherited from
	 * BaseModel is hidden and is not read or written by these accessors.
	 */
	private long id;
	private String sn;
	private long user_id;
	private long car_type_id;
	private long car_region_id;
	private String goods_weight;
	private String start_date;
	private String start_time;
	private int start_hour;
	private int start_min;
	private String delivery_from;
	private String delivery_to;
	private String time_left;
	private String time_remain;
	private String contact_name;
	private String contact_sex;
	private String contact_tel;
	private int qtn_count;
	private int view_count;
	private int is_show;
	/**
	 * is_cancel and is_approved count as true only at exactly 1, and is_approved also uses 2 for a
	 * separate state shown with the not_approved string; is_expired counts as true at any value
	 * above 0.
	 */
	private int is_cancel;
	private int is_approved;
	private String created_at;
	private String updated_at;
	private int is_expired = 0;

	private User user = new User();
	private CarType car_type = new CarType();
	private CarRegion car_region = new CarRegion();
	private DeliveryQtn qtn = new DeliveryQtn();
	private ArrayList<DeliveryQtn> qtns = new ArrayList<DeliveryQtn>();
	
	/**
	 * Checks cancel, then approval value 2, then approval not equal to 1, then expiry, and returns
	 * the first matching status string. The value-2 check must come before the not-1 check, or 2
	 * would be shown as in approval. Example: is_cancel 0 with is_approved 2 gives not_approved;
	 * is_cancel 0, is_approved 1 and is_expired 3 gives expired. Only a live listing shows
	 * time_remain, and a null time_remain comes back as the text "null" through StringBuilder.
	 */
	public String getTimeRemain(Context c) {
		return (getIs_cancel()) ? c.getString(R.string.cancelled) : (getIs_approved_int() == 2) ? c.getString(R.string.not_approved) : (!getIs_approved()) ? c.getString(R.string.in_approval) : (getIs_expired()) ? c.getString(R.string.expired) : new StringBuilder().append(getTime_remain()).toString();
	}
	
	/**
	 * Uses the same conditions as getTimeRemain, returning created_at for every cancelled,
	 * unapproved or expired listing and time_left only for a live one. The Context is not read.
	 * Null values become the text "null" in the StringBuilder branches, but the expired branch
	 * returns created_at as is, so it can return null.
	 */
	public String getTimeLeft(Context c) {
		return (getIs_cancel()) ? new StringBuilder().append(getCreated_at()).toString() : (getIs_approved_int() == 2) ? new StringBuilder().append(getCreated_at()).toString() : (!getIs_approved()) ? new StringBuilder().append(getCreated_at()).toString() : (getIs_expired()) ? getCreated_at() : new StringBuilder().append(getTime_left()).toString();
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public long getCar_type_id() {
		return car_type_id;
	}
	public void setCar_type_id(long car_type_id) {
		this.car_type_id = car_type_id;
	}
	public long getCar_region_id() {
		return car_region_id;
	}
	public void setCar_region_id(long car_region_id) {
		this.car_region_id = car_region_id;
	}
	public String getGoods_weight() {
		return goods_weight;
	}
	public void setGoods_weight(String goods_weight) {
		this.goods_weight = goods_weight;
	}
	public String getStart_date() {
		return start_date;
	}
	public String getStart_time() {
		return start_time;
	}
	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}
	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}
	public int getStart_hour() {
		return start_hour;
	}
	public void setStart_hour(int start_hour) {
		this.start_hour = start_hour;
	}
	public int getStart_min() {
		return start_min;
	}
	public void setStart_min(int start_min) {
		this.start_min = start_min;
	}
	public String getDelivery_from() {
		return delivery_from;
	}
	public void setDelivery_from(String delivery_from) {
		this.delivery_from = delivery_from;
	}
	public String getDelivery_to() {
		return delivery_to;
	}
	public void setDelivery_to(String delivery_to) {
		this.delivery_to = delivery_to;
	}
	public String getTime_left() {
		return time_left;
	}
	public void setTime_left(String time_left) {
		this.time_left = time_left;
	}
	public String getTime_remain() {
		return time_remain;
	}
	public void setTime_remain(String time_remain) {
		this.time_remain = time_remain;
	}
	public String getContact_name() {
		return contact_name;
	}
	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}
	public String getContact_sex() {
		return contact_sex;
	}
	public void setContact_sex(String contact_sex) {
		this.contact_sex = contact_sex;
	}
	public String getContact_tel() {
		return contact_tel;
	}
	public void setContact_tel(String contact_tel) {
		this.contact_tel = contact_tel;
	}
	public int getQtn_count() {
		return qtn_count;
	}
	public void setQtn_count(int qtn_count) {
		this.qtn_count = qtn_count;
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
	public int getIs_cancel_int() {
		return is_cancel;
	}
	public boolean getIs_cancel() {
		return (is_cancel == 1);
	}
	public void setIs_cancel(int is_cancel) {
		this.is_cancel = is_cancel;
	}
	public int getIs_approved_int() {
		return is_approved;
	}
	public boolean getIs_approved() {
		return (is_approved == 1);
	}
	public void setIs_approved(int is_approved) {
		this.is_approved = is_approved;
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
	public boolean getIs_expired() {
		return (is_expired > 0);
	}
	public void setIs_expired(int is_expired) {
		this.is_expired = is_expired;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		if(user != null) {
			this.user = user;
		}
	}
	public CarType getCar_type() {
		return car_type;
	}
	public void setCar_type(CarType car_type) {
		if(car_type != null) {
			this.car_type = car_type;
		}
	}
	public CarRegion getCar_region() {
		return car_region;
	}
	public void setCar_region(CarRegion car_region) {
		if(car_region != null) {
			this.car_region = car_region;
		}
	}
	public DeliveryQtn getQtn() {
		return qtn;
	}
	public void setQtn(DeliveryQtn qtn) {
		if(qtn != null) {
			this.qtn = qtn;
		}
	}
	public ArrayList<DeliveryQtn> getQtns() {
		return qtns;
	}
	/**
	 * Unlike the other object setters this stores null as given, after which getQtns returns null.
	 */
	public void setQtns(ArrayList<DeliveryQtn> qtns) {
		this.qtns = qtns;
	}
}
