/*
 * A company store as the server sends it. It holds contact and registration strings, ids for its
 * type, category, country, market, store category, province and city next to the matching embedded
 * objects, its rank, and its active and unactivated users. Each embedded object starts non-null
 * and its setter ignores null, so nested reads such as getCity().getRegion_name() need no guard.
 * The two user lists have no such check.
 */
package yd.enquiry.app.model;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;

/**
 * Keys match the setters exactly: /company/edit sends this object with the form's store_category
 * list, which fastjson would otherwise match to storeCategory.
 */
@JSONType(parseFeatures = Feature.DisableFieldSmartMatch)
public class Store extends BaseModel {
	private String name;
	private String manager_name;
	private String address;
	private String desc;
	private String national_no;
	private String country_no;
	private String user_gender;
	/**
	 * user_name, tel, user_mobile, user_qq and website start as empty strings and read "" when
	 * never set, while name, address and the other strings stay null.
	 */
	private String user_name = "";
	private String tel = "";
	private String user_mobile = "";
	private String user_qq = "";
	private String website = "";
	/**
	 * Each *_id sits next to the embedded object of the same stem, and the two are set
	 * independently; nothing here keeps them in step.
	 */
	private long type_id;
	private long category_id;
	private long country_id;
	private long market_id;
	private long store_category_id;
	private long province_id;
	private long city_id;
	/**
	 * The store's picture; setPic keeps the current one when passed null.
	 */
	private GoodsImage pic = new GoodsImage();
	private Region country = new Region();
	private StoreType type = new StoreType();
	private Category category = new Category();
	private Market market = new Market();
	/**
	 * Camel-cased unlike its id field, so with exact key matching only a storeCategory key binds
	 * here.
	 */
	private StoreCategory storeCategory = new StoreCategory();
	private Region province = new Region();
	private Region city = new Region();
	private Rank rank = new Rank();
	/**
	 * Both lists start empty.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	private ArrayList<User> unactiveUsers = new ArrayList<User>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getManager_name() {
		return manager_name;
	}
	public void setManager_name(String manager_name) {
		this.manager_name = manager_name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getNational_no() {
		return national_no;
	}
	public void setNational_no(String national_no) {
		this.national_no = national_no;
	}
	public String getCountry_no() {
		return country_no;
	}
	public void setCountry_no(String country_no) {
		this.country_no = country_no;
	}
	public String getUser_gender() {
		return user_gender;
	}
	public void setUser_gender(String user_gender) {
		this.user_gender = user_gender;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getUser_mobile() {
		return user_mobile;
	}
	public void setUser_mobile(String user_mobile) {
		this.user_mobile = user_mobile;
	}
	public String getUser_qq() {
		return user_qq;
	}
	public void setUser_qq(String user_qq) {
		this.user_qq = user_qq;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public long getType_id() {
		return type_id;
	}
	public void setType_id(long type_id) {
		this.type_id = type_id;
	}
	public long getCategory_id() {
		return category_id;
	}
	public void setCategory_id(long category_id) {
		this.category_id = category_id;
	}
	public long getCountry_id() {
		return country_id;
	}
	public void setCountry_id(long country_id) {
		this.country_id = country_id;
	}
	public long getMarket_id() {
		return market_id;
	}
	public void setMarket_id(long market_id) {
		this.market_id = market_id;
	}
	public long getStore_category_id() {
		return store_category_id;
	}
	public void setStore_category_id(long store_category_id) {
		this.store_category_id = store_category_id;
	}
	public long getProvince_id() {
		return province_id;
	}
	public void setProvince_id(long province_id) {
		this.province_id = province_id;
	}
	public long getCity_id() {
		return city_id;
	}
	public void setCity_id(long city_id) {
		this.city_id = city_id;
	}
	public GoodsImage getPic() {
		return pic;
	}
	public void setPic(GoodsImage pic) {
		// A null argument leaves the current object in place; the same holds for every
		// embedded-object setter below.
		if(pic != null) {
			this.pic = pic;
		}
	}
	public Region getCountry() {
		return country;
	}
	public void setCountry(Region country) {
		if(country != null) {
			this.country = country;
		}
	}
	public StoreType getType() {
		return type;
	}
	public void setType(StoreType type) {
		if(type != null) {
			this.type = type;
		}
	}
	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) {
		if(category != null) {
			this.category = category;
		}
	}
	public Market getMarket() {
		return market;
	}
	public void setMarket(Market market) {
		if(market != null) {
			this.market = market;
		}
	}
	public StoreCategory getStoreCategory() {
		return storeCategory;
	}
	public void setStoreCategory(StoreCategory storeCategory) {
		if(storeCategory != null) {
			this.storeCategory = storeCategory;
		}
	}
	public Region getProvince() {
		return province;
	}
	public void setProvince(Region province) {
		if(province != null) {
			this.province = province;
		}
	}
	public Region getCity() {
		return city;
	}
	public void setCity(Region city) {
		if(city != null) {
			this.city = city;
		}
	}
	public Rank getRank() {
		return rank;
	}
	public void setRank(Rank rank) {
		if(rank != null) {
			this.rank = rank;
		}
	}
	public ArrayList<User> getUsers() {
		// Returns the live list, so adding to it changes this store.
		return users;
	}
	public void setUsers(ArrayList<User> users) {
		// Stores the reference as given, null included; the caller's list is used, not copied.
		this.users = users;
	}
	public ArrayList<User> getUnactiveUsers() {
		return unactiveUsers;
	}
	public void setUnactiveUsers(ArrayList<User> unactiveUsers) {
		this.unactiveUsers = unactiveUsers;
	}
}
