/*
 * A quotation from a user, optionally tied to a store. It holds the price, a spot_offers flag, the
 * delivery time both as a number and as a ready-made string, remarks, a similarity value and
 * edit_count.
 */
package yd.enquiry.app.model;

public class Qtn extends BaseModel {
	private long user_id;
	private String user_name;
	private double price;
	private int edit_count;
	private int spot_offers;
	private int delivery_time;
	private String delivery_time_string;
	/**
	 * Empty string until set, unlike user_name and delivery_time_string.
	 */
	private String remarks = "";
	private int similarity;
	/**
	 * store and user are never null: both start empty and their setters ignore null.
	 */
	private Store store = new Store();
	private User user = new User();

	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public int getEdit_count() {
		return edit_count;
	}
	public void setEdit_count(int edit_count) {
		this.edit_count = edit_count;
	}
	public boolean getSpot_offers() {
		// Stored as the server's int; only 1 reads as true, and 0 or any other value reads as
		// false.
		return spot_offers == 1;
	}
	public void setSpot_offers(int spot_offers) {
		this.spot_offers = spot_offers;
	}
	public int getDelivery_time() {
		return delivery_time;
	}
	public void setDelivery_time(int delivery_time) {
		this.delivery_time = delivery_time;
	}
	public String getDelivery_time_string() {
		return delivery_time_string;
	}
	public void setDelivery_time_string(String delivery_time_string) {
		this.delivery_time_string = delivery_time_string;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public int getSimilarity() {
		return similarity;
	}
	/**
	 * Position in the similarity spinner 0, 10, ..., 100.
	 */
	public int getSimilarityToIndex() {
		// Integer division: 70 gives index 7, and a value between steps such as 75 also gives 7.
		return similarity / 10;
	}
	public void setSimilarity(int similarity) {
		this.similarity = similarity;
	}
	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		if(store != null) {
			this.store = store;
		}
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		if(user != null) {
			this.user = user;
		}
	}
}
