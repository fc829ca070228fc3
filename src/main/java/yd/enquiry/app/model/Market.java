/*
 * A market with a name. createSelectAllOption makes an entry named by the all_market string, which
 * toString shows in lists.
 */
package yd.enquiry.app.model;

import android.content.Context;

import yd.enquiry.app.R;

public class Market extends BaseModel {
	private String name;

	public static Market createSelectAllOption(Context c) {
		Market m = new Market();
		m.setName(c.getString(R.string.all_market));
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
