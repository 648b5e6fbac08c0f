/*
 * Reads and writes rows of dw_rdbms_fields, which holds settings for each column, keyed by
 * table_name and field_name. get reads the rows of one table through CommonDao.select, with the
 * name bound as a parameter. The generateSQL overloads never touch the database. They return
 * insert, update or delete text with the values inlined as literals, and each statement ends in a
 * semicolon so several can be joined into one script of the kind CommonDao.execute splits.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRdbmsFieldsDao {
	/**
	 * Rows come back as maps keyed by lower-cased column names, ordered by seq ascending; a table
	 * with no rows gives an empty list.
	 */
	public static List<Map<String, Object>> get(String tableName) throws SQLException {
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select table_name, seq, field_name, is_key, field_type, status_code, field_display_name, scale, ")
				.append("default_value, nullable, is_version, size, is_auto_increment from dw_rdbms_fields where ")
				.append("table_name = ? order by seq asc");
		params.add(tableName);
		return CommonDao.select(sql.toString(), params.toArray());
	}

	public static String generateSQL(Map<String,Object> dwRdbmsFields) {
		// Passing no table name and no field name selects the insert branch.
		return generateSQL(dwRdbmsFields,null,null);
	}

	/**
	 * When tableName and fieldName are both non-null, builds an update of the row they name; if
	 * either is null, builds an insert that takes table_name and field_name from the map. The
	 * update never changes table_name or field_name themselves.
	 */
	public static String generateSQL(Map<String,Object> dwRdbmsFields, String tableName, String fieldName) {
		StringBuilder result = new StringBuilder();
		if (tableName != null && fieldName != null) {
			result.append("update dw_rdbms_fields set");
			// seq goes through number, so an Integer 3 stays an unquoted 3 and a missing value is
			// written as SQL null.
			result.append(" seq = " + number(dwRdbmsFields.get("seq")));
			result.append(", is_key = " + quote(dwRdbmsFields.get("is_key")));
			// A field checked with StringUtil.isEmpty becomes SQL null when empty. The other
			// fields always pass through quote, which turns a missing value into the text 'null'.
			if (StringUtil.isEmpty(dwRdbmsFields.get("field_type"))) {
				result.append(", field_type = null");
			} else {
				result.append(", field_type = " + quote(dwRdbmsFields.get("field_type")));
			}
			result.append(", status_code = " + quote(dwRdbmsFields.get("status_code")));
			if (StringUtil.isEmpty(dwRdbmsFields.get("field_display_name"))) {
				result.append(", field_display_name = null");
			} else {
				result.append(", field_display_name = " + quote(dwRdbmsFields.get("field_display_name")));
			}
			if (StringUtil.isEmpty(dwRdbmsFields.get("scale"))) {
				result.append(", scale = null");
			} else {
				result.append(", scale = " + quote(dwRdbmsFields.get("scale")));
			}
			if (StringUtil.isEmpty(dwRdbmsFields.get("default_value"))) {
				result.append(", default_value = null");
			} else {
				result.append(", default_value = " + quote(dwRdbmsFields.get("default_value")));
			}
			result.append(", nullable = " + quote(dwRdbmsFields.get("nullable")));
			result.append(", is_version = " + quote(dwRdbmsFields.get("is_version")));
			if (StringUtil.isEmpty(dwRdbmsFields.get("size"))) {
				result.append(", size = null");
			} else {
				result.append(", size = " + quote(dwRdbmsFields.get("size")));
			}
			result.append(", is_auto_increment = " + quote(dwRdbmsFields.get("is_auto_increment")));
			result.append(" where table_name = " + quote(tableName));
			result.append(" and field_name = " + quote(fieldName));
			result.append(";");
		} else {
			result.append("insert into dw_rdbms_fields (table_name, seq, field_name, is_key, field_type, status_code, ")
					.append("field_display_name, scale, default_value, nullable, is_version, size, is_auto_increment) values(");
			result.append(quote(dwRdbmsFields.get("table_name")));
			result.append(", " + number(dwRdbmsFields.get("seq")));
			result.append(", " + quote(dwRdbmsFields.get("field_name")));
			result.append(", " + quote(dwRdbmsFields.get("is_key")));
			if (StringUtil.isEmpty(dwRdbmsFields.get("field_type"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsFields.get("field_type")));
			}
			result.append(", " + quote(dwRdbmsFields.get("status_code")));
			if (StringUtil.isEmpty(dwRdbmsFields.get("field_display_name"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsFields.get("field_display_name")));
			}
			if (StringUtil.isEmpty(dwRdbmsFields.get("scale"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsFields.get("scale")));
			}
			if (StringUtil.isEmpty(dwRdbmsFields.get("default_value"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsFields.get("default_value")));
			}
			result.append(", " + quote(dwRdbmsFields.get("nullable")));
			result.append(", " + quote(dwRdbmsFields.get("is_version")));
			if (StringUtil.isEmpty(dwRdbmsFields.get("size"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsFields.get("size")));
			}
			result.append(", " + quote(dwRdbmsFields.get("is_auto_increment")));
			result.append(");");
		}
		return result.toString();
	}

	/**
	 * Builds a delete of the single row keyed by tableName and fieldName; for example t and f give
	 * delete from dw_rdbms_fields where table_name = 't' and field_name = 'f';
	 */
	public static String generateSQL(String tableName, String fieldName) {
		StringBuilder result = new StringBuilder();
		result.append("delete from dw_rdbms_fields");
		result.append(" where table_name = " + quote(tableName));
		result.append(" and field_name = " + quote(fieldName));
		result.append(";");
		return result.toString();
	}

	/**
	 * Wraps the value in single quotes after doubling each backslash and each single quote, so
	 * O'Brien becomes 'O''Brien'.
	 */
	private static String quote(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Null gives an unquoted null, and a Number gives its plain digits, so 5 stays 5. Anything
	 * else, such as the string "5", is quoted as '5'.
	 */
	private static String number(Object value) {
		return value == null || value instanceof Number ? String.valueOf(value) : quote(value);
	}
}
