/*
 * Reads and writes rows of dw_rdbms_relations, each of which links a primary table and key to a
 * reference table and key, with an optional type. get selects, through CommonDao.select, the rows
 * whose primary_table_no matches any of the given table names. The generateSQL overloads return
 * insert or update text with the values inlined by quote.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import com.drarenor.testcenter.dwrequester.metadata.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRdbmsRelationsDao {
	/**
	 * One placeholder is added per name, joined with OR. Two names give (primary_table_no = ? OR
	 * primary_table_no = ? ), with the names bound in list order.
	 */
	public static List<Map<String, Object>> get(List<String> tableNames) throws SQLException {
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select primary_table_no, primary_table_pk, reference_table_no, reference_table_pk, ")
				.append("`type` from dw_rdbms_relations where 1=1 and (");
		boolean firstLoop = true;
		for (String tableName : tableNames) {
			if (firstLoop) {
				sql.append("primary_table_no = ? ");
				firstLoop = false;
			} else {
				sql.append("OR primary_table_no = ? ");
			}
			params.add(tableName);
		}
		sql.append(")");
		return CommonDao.select(sql.toString(), params.toArray());
	}

	public static String generateSQL(Map<String,Object> dwRdbmsRelations) {
		return generateSQL(dwRdbmsRelations,null);
	}

	/**
	 * A non-null oldPk selects an update. It must hold at least four values, read in the order
	 * primary_table_no, primary_table_pk, reference_table_no, reference_table_pk, which name the
	 * row to change. All four key columns are rewritten from the map, so an update can move the
	 * row to a new key.
	 */
	public static String generateSQL(Map<String,Object> dwRdbmsRelations, List<String> oldPk) {
		StringBuilder result = new StringBuilder();
		if (oldPk != null) {
			result.append("update dw_rdbms_relations set");
			result.append(" primary_table_no = " + quote(dwRdbmsRelations.get("primary_table_no")));
			result.append(", primary_table_pk = " + quote(dwRdbmsRelations.get("primary_table_pk")));
			result.append(", reference_table_no = " + quote(dwRdbmsRelations.get("reference_table_no")));
			result.append(", reference_table_pk = " + quote(dwRdbmsRelations.get("reference_table_pk")));
			// Only type is checked for emptiness; the key columns always go through quote.
			if (StringUtil.isEmpty(dwRdbmsRelations.get("type"))) {
				result.append(", type = null");
			} else {
				result.append(", type = " + quote(dwRdbmsRelations.get("type")));
			}
			result.append(" where primary_table_no = " + quote(oldPk.get(0)));
			result.append(" and primary_table_pk = " + quote(oldPk.get(1)));
			result.append(" and reference_table_no = " + quote(oldPk.get(2)));
			result.append(" and reference_table_pk = " + quote(oldPk.get(3)));
			result.append(";");
		} else {
			result.append("insert into dw_rdbms_relations (primary_table_no, primary_table_pk, reference_table_no, reference_table_pk, ")
					.append("type) values(");
			result.append(quote(dwRdbmsRelations.get("primary_table_no")));
			result.append(", " + quote(dwRdbmsRelations.get("primary_table_pk")));
			result.append(", " + quote(dwRdbmsRelations.get("reference_table_no")));
			result.append(", " + quote(dwRdbmsRelations.get("reference_table_pk")));
			if (StringUtil.isEmpty(dwRdbmsRelations.get("type"))) {
				result.append(",  null");
			} else {
				result.append(", " + quote(dwRdbmsRelations.get("type")));
			}
			result.append(");");
		}
		return result.toString();
	}

	private static String quote(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}
}
