/*
 * Holds one enquiry with its contact fields, counters and nested tax type, target store, category,
 * markets, user and goods, all starting non-null. buildDataList turns a reply envelope into a
 * collection of enquiries by mapping each array element with fastjson. addGoodsList appends goods
 * from a JSON array the same way. Integer flags are exposed as booleans with differing tests, and
 * getTime_remain_int reduces the remaining-time text to 1 or 0.
 */
package yd.enquiry.app.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enquiry extends BaseModel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shadows the id in BaseModel; getId and setId below use this field.
	 */
	private long id = 0;
	private long user_id = 0;
	private long store_id = 0;
	private long target_store_id = 0;
	private String enquiry_sn;
	private String desc;
	private int delivery_time = 0;
	private int spot_offers = 0;
	private int tax_type_id = 0;
	private int goods_count = 0;
	private int qtn_amount = 0;
	private String target;
	private String contact_company;
	private String contact_name;
	private String contact_sex;
	private String national_no;
	private String country_no;
	private String contact_tel;
	private String contact_mobile;
	private String contact_email;
	private int expiry_period = 0;
	private String created_at;
	private String end_time;
	private String updated_at;
	private String user_name;
	private String time_left;
	private String time_remain;
	/**
	 * Kept as text, unlike the integer flags below, so it has no boolean accessor.
	 */
	private String is_submit_qtn;
	private int is_expired = 0;
	private int is_allow_qtn = 0;
	
	private TaxType taxType = new TaxType();
	private Store targetStore = new Store();
	private Category category = new Category();
	private ArrayList<Market> markets = new ArrayList<Market>();
	private User user = new User();
	private ArrayList<Goods> goods = new ArrayList<Goods>();
	
	/**
	 * Appends rather than replaces, so callers that refresh the list call clearGoodsList first. An
	 * element that is not a JSON object makes getJSONObject throw and is skipped without stopping
	 * the loop. The goods list must be non-null, which setGoods does not ensure.
	 */
	public void addGoodsList(JSONArray arr) {
		for(int i = 0; i < arr.length(); ++i) {
			try {
				JSONObject obj = arr.getJSONObject(i);
				
				Goods model = JSON.parseObject(obj.toString(), Goods.class);
				
				getGoods().add(model);
			}
			catch (JSONException e) {
			}
		}
	}
	
	/**
	 * Empties the current goods list in place, so any reference obtained earlier from getGoods
	 * sees the change.
	 */
	public void clearGoodsList() {
		getGoods().clear();
	}
	
	/**
	 * Returns an empty collection when the reply fails to parse, success is not 1, or the array is
	 * empty. Each element is turned back into text with toString and mapped by fastjson onto an
	 * Enquiry. Elements that are not objects are skipped, so the result can be shorter than the
	 * array. Example: a result array of three objects and one number yields three enquiries.
	 */
	public static Collection<Enquiry> buildDataList(String data) {
		Collection<Enquiry> dataList = new ArrayList<Enquiry>();
		
		Response response = Goods.parseJSONArray(data);
		
		if(response.success && response.arr != null) {
			// 添加列表元素
			JSONArray arr = response.arr;
			
			for(int i = 0; i < arr.length(); ++i) {
				try {
					JSONObject obj = arr.getJSONObject(i);
					
					Enquiry model = JSON.parseObject(obj.toString(), Enquiry.class);
					
					dataList.add(model);
				}
				catch (JSONException e) {
				}
			}
		}
		
		return dataList;
	}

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
	public long getStore_id() {
		return store_id;
	}
	public void setStore_id(long store_id) {
		this.store_id = store_id;
	}
	public long getTarget_store_id() {
		return target_store_id;
	}
	public void setTarget_store_id(long target_store_id) {
		this.target_store_id = target_store_id;
	}
	public String getEnquiry_sn() {
		return enquiry_sn;
	}
	public void setEnquiry_sn(String enquiry_sn) {
		this.enquiry_sn = enquiry_sn;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getDelivery_time() {
		return delivery_time;
	}
	public void setDelivery_time(int delivery_time) {
		this.delivery_time = delivery_time;
	}
	/**
	 * True only for exactly 1; any other value, including 2, reads as false.
	 */
	public boolean getSpot_offers() {
		return (spot_offers == 1);
	}
	public void setSpot_offers(int spot_offers) {
		this.spot_offers = spot_offers;
	}
	public int getTax_type_id() {
		return tax_type_id;
	}
	public void setTax_type_id(int tax_type_id) {
		this.tax_type_id = tax_type_id;
	}
	public int getGoods_count() {
		return goods_count;
	}
	public void setGoods_count(int goods_count) {
		this.goods_count = goods_count;
	}
	public int getQtn_amount() {
		return qtn_amount;
	}
	public void setQtn_amount(int qtn_amount) {
		this.qtn_amount = qtn_amount;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getContact_company() {
		return contact_company;
	}
	public void setContact_company(String contact_company) {
		this.contact_company = contact_company;
	}
	public String getContact_name() {
		return contact_name;
	}
	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}
	public String getContact_sex() {
		return contact_sex;
	}
	public void setContact_sex(String contact_sex) {
		this.contact_sex = contact_sex;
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
	public String getContact_tel() {
		return contact_tel;
	}
	public void setContact_tel(String contact_tel) {
		this.contact_tel = contact_tel;
	}
	public String getContact_mobile() {
		return contact_mobile;
	}
	public void setContact_mobile(String contact_mobile) {
		this.contact_mobile = contact_mobile;
	}
	public String getContact_email() {
		return contact_email;
	}
	public void setContact_email(String contact_email) {
		this.contact_email = contact_email;
	}
	public int getExpiry_period() {
		return expiry_period;
	}
	public void setExpiry_period(int expiry_period) {
		this.expiry_period = expiry_period;
	}
	public String getCreated_at() {
		return created_at;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public String getUpdated_at() {
		return updated_at;
	}
	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getTime_left() {
		return time_left;
	}
	public void setTime_left(String time_left) {
		this.time_left = time_left;
	}
	public String getTime_remain() {
		return time_remain;
	}
	/**
	 * Returns 0 only when time_remain equals the fixed literal exactly, and 1 for every other
	 * text, including an empty one. compareTo is called on time_remain, so a null value throws
	 * NullPointerException.
	 */
	public int getTime_remain_int() {
		return (time_remain.compareTo("已截止") != 0) ? 1 : 0;
	}
	public void setTime_remain(String time_remain) {
		this.time_remain = time_remain;
	}
	public String getIs_submit_qtn() {
		return is_submit_qtn;
	}
	public void setIs_submit_qtn(String is_submit_qtn) {
		this.is_submit_qtn = is_submit_qtn;
	}
	public TaxType getTaxType() {
		return taxType;
	}
	public void setTaxType(TaxType taxType) {
		if(taxType != null) {
			this.taxType = taxType;
		}
	}
	public Store getTargetStore() {
		return targetStore;
	}
	/**
	 * Stores the argument as given, unlike setTaxType, setCategory and setUser, which ignore null
	 * to keep their default instances.
	 */
	public void setTargetStore(Store targetStore) {
		this.targetStore = targetStore;
	}
	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) {
		if(category != null) {
			this.category = category;
		}
	}
	public ArrayList<Market> getMarkets() {
		return markets;	
	}
	public void setMarkets(ArrayList<Market> markets) {
		this.markets = markets;	
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		if(user != null) {
			this.user = user;
		}
	}
	public ArrayList<Goods> getGoods() {
		return goods;
	}
	/**
	 * Replaces the list reference; addGoodsList and clearGoodsList then work on the new list, and
	 * null here makes both throw.
	 */
	public void setGoods(ArrayList<Goods> goods) {
		this.goods = goods;
	}
	/**
	 * Any value above 0 reads as expired; the same test applies to is_allow_qtn below, unlike
	 * spot_offers, which needs exactly 1.
	 */
	public boolean getIs_expired() {
		return (is_expired > 0);
	}
	public void setIs_expired(int is_expired) {
		this.is_expired = is_expired;
	}
	public boolean getIs_allow_qtn() {
		return (is_allow_qtn > 0);
	}
	public void setIs_allow_qtn(int is_allow_qtn) {
		this.is_allow_qtn = is_allow_qtn;
	}
}
