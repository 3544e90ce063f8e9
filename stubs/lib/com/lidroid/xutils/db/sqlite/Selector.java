/*
 * Stand-in for the xUtils 2 library's Selector, written for this project from its callers:
 * a query on one entity class with a WHERE clause and an ORDER BY, run by DbUtils.findAll.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder whereBuilder;
	private String orderBy;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		whereBuilder = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return whereBuilder;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
