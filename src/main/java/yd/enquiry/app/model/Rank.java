/*
 * A named level with a user_number. toString returns the name for lists, and user_number is only
 * stored and returned.
 */
package yd.enquiry.app.model;

/**
 * The rank of a user or a store, and a user's auth_rank.
 */
public class Rank extends BaseModel {
	private String name;
	private int user_number;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getUser_number() {
		return user_number;
	}
	public void setUser_number(int user_number) {
		this.user_number = user_number;
	}
	public String toString() {
		return name;
	}
}
