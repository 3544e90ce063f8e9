/*
 * Stand-in for the xUtils 2 library's WhereBuilder, written for this project from its callers:
 * a WHERE clause of "column op ?" terms joined by AND; the values go to SQLite as bind
 * parameters (booleans as 1/0, dates as milliseconds).
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> bindArgs = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	private WhereBuilder append(String join, String columnName, String op, Object value) {
		if (join != null) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('"').append(columnName).append("\" ");
		if (value == null) {
			sql.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
		} else {
			sql.append(op).append(" ?");
			if (value instanceof Boolean) {
				bindArgs.add((Boolean) value ? "1" : "0");
			} else if (value instanceof Date) {
				bindArgs.add(String.valueOf(((Date) value).getTime()));
			} else {
				bindArgs.add(String.valueOf(value));
			}
		}
		return this;
	}

	/** The bind parameters, in the order of the '?' in {@link #toString()}. */
	public String[] getBindArgs() {
		return bindArgs.toArray(new String[bindArgs.size()]);
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
