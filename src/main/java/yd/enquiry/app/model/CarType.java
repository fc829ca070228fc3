/*
 * A car type with a name. createEmptyObject makes a placeholder whose only field set is the name,
 * taken from the please_select_car_type string, and toString shows it.
 */
package yd.enquiry.app.model;

import android.content.Context;

import yd.enquiry.app.R;

public class CarType extends BaseModel {
	private String name;

	public static CarType createEmptyObject(Context c) {
		CarType m = new CarType();
		m.setName(c.getString(R.string.please_select_car_type));
		return m;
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
