/*
 * Carries car type and car plate lists that start empty; each setter replaces the list reference
 * as given, including null.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;

public class DriverForm extends BaseModel {
	private ArrayList<CarType> carType = new ArrayList<CarType>();
	private ArrayList<CarPlate> carPlate = new ArrayList<CarPlate>();
	
	public ArrayList<CarType> getCarType() {
		return carType;
	}
	public void setCarType(ArrayList<CarType> carType) {
		this.carType = carType;
	}
	public ArrayList<CarPlate> getCarPlate() {
		return carPlate;
	}
	public void setCarPlate(ArrayList<CarPlate> carPlate) {
		this.carPlate = carPlate;
	}
}
