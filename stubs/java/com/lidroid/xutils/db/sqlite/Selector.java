// Stand-in for xUtils 2 Selector: one where condition, read by DbUtils.findFirst.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	public final Class<?> type;
	public String column, op;
	public Object value;

	private Selector(Class<?> type) {
		this.type = type;
	}

	public static Selector from(Class<?> type) {
		return new Selector(type);
	}

	public Selector where(String column, String op, Object value) {
		this.column = column;
		this.op = op;
		this.value = value;
		return this;
	}
}
