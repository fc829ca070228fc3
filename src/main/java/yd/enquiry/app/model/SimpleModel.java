/*
 * A label/value pair fixed at construction: lists show the label through toString, and code reads
 * back the value.
 */
package yd.enquiry.app.model;

public class SimpleModel {
	private String label;
	private String value;

	public SimpleModel(String label, String value) {
		this.label = label;
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public String toString() {
		return label;
	}
}
