/*
 * A car region with a name. createEmptyObject makes a placeholder whose only field set is the
 * name, taken from the please_select_car_region string, and toString shows it.
 */
package yd.enquiry.app.model;

import android.content.Context;

import yd.enquiry.app.R;

public class CarRegion extends BaseModel {
	private String name;

	public static CarRegion createEmptyObject(Context c) {
		CarRegion m = new CarRegion();
		m.setName(c.getString(R.string.please_select_car_region));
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
