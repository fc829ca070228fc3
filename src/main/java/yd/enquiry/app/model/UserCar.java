/*
 * Describes a user's car: its owner, type and plate ids, load, plate text and letter, plus three
 * images that each have a full image and a thumbnail path. Image getters prefix a non-empty path
 * with AppUrl.base. Thumbnail getters do the same but turn null into "", so their callers never
 * get null, while image getters can. The nested CarType and CarPlate start non-null, but their
 * setters accept null.
 */
package yd.enquiry.app.model;

import yd.enquiry.app.global.AppUrl;

public class UserCar extends BaseModel{

	private static final long serialVersionUID = 1L;
	private long id;
	private long user_id;
	private long car_type_id;
	private int load;
	private long car_plate_id;
	private String car_plate;
	private String letter;
	private String driver_img;
	private String driver_thumb;
	private String car_cert_img;
	private String car_cert_thumb;
	private String car_plate_img;
	private String car_plate_thumb;
	
	private CarType type   = new CarType(); 
	private CarPlate plate  = new CarPlate(); 
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public long getCar_type_id() {
		return car_type_id;
	}
	public void setCar_type_id(long car_type_id) {
		this.car_type_id = car_type_id;
	}
	public int getLoad() {
		return load;
	}
	public void setLoad(int load) {
		this.load = load;
	}
	public long getCar_plate_id() {
		return car_plate_id;
	}
	public void setCar_plate_id(long car_plate_id) {
		this.car_plate_id = car_plate_id;
	}
	public String getCar_plate() {
		return car_plate;
	}
	public void setCar_plate(String car_plate) {
		this.car_plate = car_plate;
	}
	public String getLetter() {
		return letter;
	}
	public void setLetter(String letter) {
		this.letter = letter;
	}
	public String getDriver_img() {
		// Null and "" both pass through unchanged; only a non-empty path such as "d.jpg" becomes
		// AppUrl.base + "d.jpg".
		if(driver_img != null && !driver_img.isEmpty())
			return AppUrl.base + driver_img;
		return driver_img;
	}
	public void setDriver_img(String driver_img) {
		this.driver_img = driver_img;
	}
	public String getCar_cert_img() {
		if(car_cert_img != null && !car_cert_img.isEmpty())
			return AppUrl.base + car_cert_img;
		return car_cert_img;
	}
	public void setCar_cert_img(String car_cert_img) {
		this.car_cert_img = car_cert_img;
	}
	public String getCar_plate_img() {
		if(car_plate_img != null && !car_plate_img.isEmpty())
			return AppUrl.base + car_plate_img;
		return car_plate_img;
	}
	public void setCar_plate_img(String car_plate_img) {
		this.car_plate_img = car_plate_img;
	}
	
	/**
	 * Null becomes "", "" stays "", and a non-empty path gets the AppUrl.base prefix. This differs
	 * from getDriver_img, which returns null for a null path.
	 */
	public String getDriver_thumb() {
		if(driver_thumb==null)
			return "";
		else if(driver_thumb.isEmpty())
			return driver_thumb;
		else return AppUrl.base + driver_thumb;
	}
	public void setDriver_thumb(String driver_thumb) {
		this.driver_thumb = driver_thumb;
	}
	public String getCar_cert_thumb() {
		// Follows the same three cases as getDriver_thumb: null gives "", empty stays empty, and
		// any other path is prefixed with AppUrl.base.
		if(car_cert_thumb == null)
			return "";
		else if(car_cert_thumb.isEmpty())
			return car_cert_thumb;
		else return AppUrl.base + car_cert_thumb;
	}
	public void setCar_cert_thumb(String car_cert_thumb) {
		this.car_cert_thumb = car_cert_thumb;
	}
	public String getCar_plate_thumb() {
		if(car_plate_thumb==null)
			return "";
		else if(car_plate_thumb.isEmpty())
			return car_plate_thumb;
		else return AppUrl.base + car_plate_thumb;
	}
	public void setCar_plate_thumb(String car_plate_thumb) {
		this.car_plate_thumb = car_plate_thumb;
	}
	public CarType getType() {
		return type;
	}
	/**
	 * Unlike the null-guarded setters in the other models, this one stores null, after which
	 * getType returns null.
	 */
	public void setType(CarType type) {
		this.type = type;
	}
	public CarPlate getPlate() {
		return plate;
	}
	/**
	 * Stores null as given, so getPlate can return null after this call even though the field
	 * starts with a new CarPlate.
	 */
	public void setPlate(CarPlate plate) {
		this.plate = plate;
	}
	
	
}
