/*
 * Reads and writes rows of dw_rdbms_tables, which holds display settings for each table, keyed by
 * table_name. get fetches the rows for a list of names through CommonDao.select. The generateSQL
 * overloads return an insert or an update statement with the values inlined by quote, without
 * running it.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRdbmsTablesDao {
	/**
	 * Adds one table_name = ? per list entry, joined with OR, and binds the names in order; three
	 * names give three placeholders inside the brackets.
	 */
	public static List<Map<String, Object>> get(List<String> tableNames) throws SQLException {
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select table_name, table_display_name, table_description, delete_constraint, ")
				.append("hint_field from dw_rdbms_tables where 1=1 and (");
		boolean firstLoop = true;
		for (String tableName : tableNames) {
			if (firstLoop) {
				sql.append("table_name = ? ");
				firstLoop = false;
			} else {
				sql.append("OR table_name = ? ");
			}
			params.add(tableName);
		}
		sql.append(")");
		return CommonDao.select(sql.toString(), params.toArray());
	}

	public static String generateSQL(Map<String,Object> dwRdbmsTables) {
		return generateSQL(dwRdbmsTables,null);
	}

	/**
	 * A non-null tableName selects an update of that row, which leaves table_name unchanged. A
	 * null tableName selects an insert that takes table_name from the map.
	 */
	public static String generateSQL(Map<String,Object> dwRdbmsTables, String tableName) {
		StringBuilder result = new StringBuilder();
		if (tableName != null) {
			result.append("update dw_rdbms_tables set");
			// The first set clause has no leading comma, so table_display_name must stay first in
			// the update.
			if (StringUtil.isEmpty(dwRdbmsTables.get("table_display_name"))) {
				result.append(" table_display_name = null");
			} else {
				result.append(" table_display_name = " + quote(dwRdbmsTables.get("table_display_name")));
			}
			if (StringUtil.isEmpty(dwRdbmsTables.get("table_description"))) {
				result.append(", table_description = null");
			} else {
				result.append(", table_description = " + quote(dwRdbmsTables.get("table_description")));
			}
			// delete_constraint has no emptiness check, so a missing value is written as the text
			// 'null'.
			result.append(", delete_constraint = " + quote(dwRdbmsTables.get("delete_constraint")));
			if (StringUtil.isEmpty(dwRdbmsTables.get("hint_field"))) {
				result.append(", hint_field = null");
			} else {
				result.append(", hint_field = " + quote(dwRdbmsTables.get("hint_field")));
			}
			result.append(" where table_name = " + quote(tableName));
			result.append(";");
		} else {
			result.append("insert into dw_rdbms_tables (table_name, table_display_name, table_description, delete_constraint, ")
					.append("hint_field) values(");
			result.append(quote(dwRdbmsTables.get("table_name")));
			if (StringUtil.isEmpty(dwRdbmsTables.get("table_display_name"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsTables.get("table_display_name")));
			}
			if (StringUtil.isEmpty(dwRdbmsTables.get("table_description"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsTables.get("table_description")));
			}
			result.append(", " + quote(dwRdbmsTables.get("delete_constraint")));
			if (StringUtil.isEmpty(dwRdbmsTables.get("hint_field"))) {
				result.append(", null");
			} else {
				result.append(", " + quote(dwRdbmsTables.get("hint_field")));
			}
			result.append(");");
		}
		return result.toString();
	}

	/**
	 * Quotes the same way as the other DAOs: each backslash and each single quote is doubled
	 * inside the surrounding quotes.
	 */
	private static String quote(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}
}
