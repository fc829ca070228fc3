/*
 * A delivery quotation: price, edit_count and remarks from the quoting user, identified by user_id
 * and embedded as user.
 */
package yd.enquiry.app.model;

public class DeliveryQtn extends BaseModel {
	private long user_id;
	private double price;
	private int edit_count;
	private String remarks;
	/**
	 * Never null: it starts as an empty User and setUser ignores null.
	 */
	private User user = new User();

	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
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
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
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
