/*
 * One saved search keyword; toString returns the text so lists show it directly, and id has no
 * accessor here.
 */
package yd.enquiry.app.model;

/**
 * A search keyword kept in the local database; id is its primary key.
 */
public class SearchText {
	private int id;
	private String text;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String toString() {
		return text;
	}
}
