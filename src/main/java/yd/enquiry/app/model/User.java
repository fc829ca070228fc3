/*
 * A user account as the server sends it: identity, ranks, market and store links, an optional car,
 * yes/no flags, login and contact fields, and province and city. The flags are kept as the
 * server's ints and exposed as booleans that are true only for 1; is_manager also has a raw int
 * getter. identity, rank, auth_rank, province and city start non-null and their setters ignore
 * null. App keeps one instance as the logged-in user and swaps in a fresh one on logout.
 */
package yd.enquiry.app.model;

/**
 * store and car stay null when the server sends none; callers test for that.
 */
public class User extends BaseModel {
	/**
	 * An int, unlike the long ids in this class.
	 */
	private int identity_id;
	private Identity identity = new Identity();
	private long market_id;
	private Rank rank = new Rank();
	private Rank auth_rank = new Rank();
	private long store_id;
	/**
	 * Neither has a default object, so both read null until set.
	 */
	private Store store;
	private UserCar car;
	private int is_manager;
	private int is_active;
	private int is_email_auth;
	private int is_auth;
	private int is_blocked;
	private int is_favor;
	private String username;
	private String password;
	private String name;
	/**
	 * sex, tel, mobile and qq start as empty strings, while the other strings stay null until set.
	 */
	private String sex = "";
	private String email;
	private String national_no;
	private String country_no;
	private String tel = "";
	private String mobile = "";
	private String qq = "";
	private Region province = new Region();
	private Region city = new Region();
	/**
	 * Set independently of the province and city objects above.
	 */
	private long province_id;
	private long city_id;
	/**
	 * Kept as the server's string and not parsed here.
	 */
	private String last_login;

	public int getIdentity_id() {
		return identity_id;
	}
	public void setIdentity_id(int identity_id) {
		this.identity_id = identity_id;
	}
	public Identity getIdentity() {
		return identity;
	}
	public void setIdentity(Identity identity) {
		if(identity != null) {
			this.identity = identity;
		}
	}
	public long getMarket_id() {
		return market_id;
	}
	public void setMarket_id(long market_id) {
		this.market_id = market_id;
	}
	public Rank getRank() {
		return rank;
	}
	public void setRank(Rank rank) {
		if(rank != null) {
			this.rank = rank;
		}
	}
	public Rank getAuth_rank() {
		return auth_rank;
	}
	public void setAuth_rank(Rank auth_rank) {
		if(auth_rank != null) {
			this.auth_rank = auth_rank;
		}
	}
	public long getStore_id() {
		return store_id;
	}
	public void setStore_id(long store_id) {
		this.store_id = store_id;
	}
	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		// Stores null as given, unlike the setters that guard embedded objects.
		this.store = store;
	}
	public UserCar getCar() {
		return car;
	}
	public void setCar(UserCar car) {
		this.car = car;
	}
	public boolean getIs_manager() {
		// Only 1 means true; 0, -1 or any other value reads as false, as for the other flags.
		return is_manager == 1;
	}
	public int getIs_manager_int() {
		// The raw value exactly as set through setIs_manager.
		return is_manager;
	}
	public void setIs_manager(int is_manager) {
		this.is_manager = is_manager;
	}
	public boolean getIs_active() {
		return is_active == 1;
	}
	public void setIs_active(int is_active) {
		this.is_active = is_active;
	}
	public boolean getIs_email_auth() {
		return is_email_auth == 1;
	}
	public void setIs_email_auth(int is_email_auth) {
		this.is_email_auth = is_email_auth;
	}
	public boolean getIs_auth() {
		return is_auth == 1;
	}
	public void setIs_auth(int is_auth) {
		this.is_auth = is_auth;
	}
	public boolean getIs_blocked() {
		return is_blocked == 1;
	}
	public void setIs_blocked(int is_blocked) {
		this.is_blocked = is_blocked;
	}
	public boolean getIs_favor() {
		return is_favor == 1;
	}
	public void setIs_favor(int is_favor) {
		this.is_favor = is_favor;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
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
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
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
	public String getLast_login() {
		return last_login;
	}
	public void setLast_login(String last_login) {
		this.last_login = last_login;
	}
}
