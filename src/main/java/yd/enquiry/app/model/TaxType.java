/*
 * A tax type. createEmptyObject makes an entry with an empty name, so wherever toString is used it
 * shows as blank.
 */
package yd.enquiry.app.model;

public class TaxType extends BaseModel {
	private String name;

	public static TaxType createEmptyObject() {
		TaxType t = new TaxType();
		t.setName("");
		return t;
	}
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
