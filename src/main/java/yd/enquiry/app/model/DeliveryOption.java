/*
 * Carries car type and car region lists and adds builders that hand out copies of them.
 */
package yd.enquiry.app.model;

import java.util.ArrayList;
import java.util.Collection;

public class DeliveryOption extends BaseModel {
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
	
	/**
	 * Copies the element references in index order into a new ArrayList, so adding to or removing
	 * from the result leaves carType unchanged while the elements themselves stay shared. An empty
	 * list yields an empty collection.
	 */
	public Collection<CarType> buildCarTypeList() {
    	Collection<CarType> dataList = new ArrayList<CarType>();
    	
    	for(int i = 0; i < carType.size(); ++i) {
    		CarType model = carType.get(i);
    		dataList.add(model);
    	}
    	
    	return dataList;
    }
    
    /**
     * Same copying as buildCarTypeList, over carRegion.
     */
    public Collection<CarRegion> buildCarRegionList() {
    	Collection<CarRegion> dataList = new ArrayList<CarRegion>();
    	
    	for(int i = 0; i < carRegion.size(); ++i) {
    		CarRegion model = carRegion.get(i);
    		dataList.add(model);
    	}
    	
    	return dataList;
    }
}
