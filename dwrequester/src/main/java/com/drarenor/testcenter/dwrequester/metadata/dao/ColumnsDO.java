/*
 * A mutable bean with no logic: each setter stores its value and each getter returns it. Fields
 * that are never set keep Java defaults: null for text, 0 for numbers, false for flags.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

/**
 * One column as CommonDao.getColumns describes it.
 */
public class ColumnsDO {
	private String columnName;
	/**
	 * Stays 0 until set, so an unfilled column cannot be told apart from position 0.
	 */
	private int ordinalPosition;
	private String typeName;
	private String columnDefault;
	private boolean autoIncrement;
	/**
	 * Defaults to false, so a column is reported as not nullable unless the setter is called.
	 */
	private boolean nullable;
	/**
	 * Both size fields stay 0 when the source gives no value.
	 */
	private int columnSize;
	private int decimalDigits;
	/**
	 * Also false by default; only an explicit setPrimaryKey(true) marks the key.
	 */
	private boolean primaryKey;
	private String remarks;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getOrdinalPosition() {
		return ordinalPosition;
	}

	public void setOrdinalPosition(int ordinalPosition) {
		this.ordinalPosition = ordinalPosition;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getColumnDefault() {
		return columnDefault;
	}

	public void setColumnDefault(String columnDefault) {
		this.columnDefault = columnDefault;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
