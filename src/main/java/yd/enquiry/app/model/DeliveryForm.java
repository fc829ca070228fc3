/*
 * Carries two lists, car types and car regions, that start empty; each setter replaces the list
 * reference as given, including null.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;

public class DeliveryForm extends BaseModel {
	private ArrayList<CarType> carType = new ArrayList<CarType>();
	private ArrayList<CarRegion> carRegion = new ArrayList<CarRegion>();
	
	public ArrayList<CarType> getCarType() {
		return carType;
	}
	public void setCarType(ArrayList<CarType> carType) {
		this.carType = carType;
	}
	public ArrayList<CarRegion> getCarRegion() {
		return carRegion;
	}
	public void setCarRegion(ArrayList<CarRegion> carRegion) {
		this.carRegion = carRegion;
	}
}
