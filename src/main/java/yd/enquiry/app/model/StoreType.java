/*
 * A store type whose toString returns its name for display in lists.
 */
package yd.enquiry.app.model;

public class StoreType extends BaseModel {
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String toString() {
		return name;
	}
}
