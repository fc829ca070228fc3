/*
 * A place name kept as region_name, used for country, province and city in Store and User;
 * toString shows it.
 */
package yd.enquiry.app.model;

public class Region extends BaseModel {
	private String region_name;

	public String getRegion_name() {
		return region_name;
	}
	public void setRegion_name(String region_name) {
		this.region_name = region_name;
	}
	public String toString() {
		return region_name;
	}
}
