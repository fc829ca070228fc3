/*
 * A plate prefix with its region and its letters. letters starts as an empty array and region as
 * an empty Region, so both can be read without a null check, and toString gives the name for
 * display.
 */
package yd.enquiry.app.model;

public class CarPlate extends BaseModel {
	private String name;
	private long region_id;
	private String[] letters = new String[0];
	private Region region = new Region();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getRegion_id() {
		return region_id;
	}
	public void setRegion_id(long region_id) {
		this.region_id = region_id;
	}
	/**
	 * Returns the stored array itself, so changes to it show in this object.
	 */
	public String[] getLetterArrayList() {
		return letters;
	}
	public void setLetters(String[] letters) {
		this.letters = letters;
	}
	public Region getRegion() {
		return region;
	}
	public void setRegion(Region region) {
		// A null argument keeps the current region.
		if(region != null) {
			this.region = region;
		}
	}
	public String toString() {
		return name;
	}
}
