/*
 * A choice of expiry period: name is the label that toString shows, and value is the number read
 * back with getValue.
 */
package yd.enquiry.app.model;

public class ExpiryPeriod extends BaseModel {
	private String name;
	private int value;

	public void setName(String name) {
		this.name = name;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public String toString() {
		return name;
	}
}
