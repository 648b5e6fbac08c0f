/*
 * Reads schema metadata and row data from one JDBC database, and runs multi-statement scripts
 * against it. setConnection stores the URL, schema and credentials in static fields that every
 * other method reads, so it must be called first, and a later call moves all callers to the new
 * target. Each read method opens its own connection through DriverManager, copies a metadata or
 * query result into plain lists, maps or ColumnsDO objects, and closes the connection in a finally
 * block. execute instead splits a script with JSqlParser and runs all its statements as one batch
 * in a single transaction.
 */
package com.drarenor.testcenter.dwrequester.metadata.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;

public class CommonDao {
	/**
	 * Connection settings are held statically, so there is one target for the whole process; each
	 * setConnection call overwrites them and every connection open reads them.
	 */
	private static String dbConnectionUrl = null;
	private static String schema = null;
	private static String id = null;
	private static String password = null;
	public static void setConnection(String dbConnectionUrl, String schema, String id, String password) {
		CommonDao.dbConnectionUrl = dbConnectionUrl;
		CommonDao.schema = schema;
		CommonDao.id = id;
		CommonDao.password = password;
	}
	public static List<String> getTableNames() throws SQLException {
		List<String> tableNames = new ArrayList<String>();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(CommonDao.dbConnectionUrl, CommonDao.id, CommonDao.password);
			DatabaseMetaData databaseMetadata = connection.getMetaData();
			// A null catalog, the pattern % and a null type list ask for every table of every type
			// that the driver reports in the stored schema.
			ResultSet rs = databaseMetadata.getTables(null, CommonDao.schema, "%", null);
			while (rs.next()) {
				tableNames.add(rs.getString("TABLE_NAME"));
			}
		} catch (SQLException e) {
			// The exception is rethrown unchanged, and the finally block still closes the
			// connection.
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return tableNames;
	}

	/**
	 * Runs a parameterised query and returns each row as a map. params must not be null, and its
	 * elements bind to the placeholders in order, so params[0] fills the first ?. Keys are the
	 * lower-cased column names, so a column ID is read back as id. If two columns differ only in
	 * case, the later one overwrites the earlier in the same row map.
	 */
	public static List<Map<String, Object>> select(String sql, Object[] params) throws SQLException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(CommonDao.dbConnectionUrl, CommonDao.id, CommonDao.password);
			PreparedStatement statement = connection.prepareStatement(sql);
			for(int i = 0; i < params.length; i++) {
				// JDBC parameter indexes start at 1, hence i+1.
				statement.setObject(i+1, params[i]);
			}
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				Map<String, Object> rsWithMap = new HashMap<String, Object>();
				ResultSetMetaData resultSetMetaData = rs.getMetaData();
				int count = resultSetMetaData.getColumnCount();
				for (int i = 1; i <= count; i++) {
					String fieldName = resultSetMetaData.getColumnName(i);
					Object value = rs.getObject(i);
					rsWithMap.put(fieldName.toLowerCase(), value);
				}
				result.add(rsWithMap);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return result;
	}
	/**
	 * Builds one ColumnsDO per column of tableName in the stored schema. It merges the getColumns
	 * rows with the primary key names read first, and normalises the type names and default values
	 * as described below.
	 */
	public static List<ColumnsDO> getColumns(String tableName) throws SQLException {
		List<ColumnsDO> columns = new ArrayList<ColumnsDO>();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(CommonDao.dbConnectionUrl, CommonDao.id, CommonDao.password);
			DatabaseMetaData databaseMetadata = connection.getMetaData();
			//存储当前表的主键
			ResultSet rsPk = databaseMetadata.getPrimaryKeys(null, CommonDao.schema, tableName);
			// The key names are collected before the column loop so that each column can be
			// checked with contains. A table with no primary key leaves the list empty, and every
			// column then gets primaryKey false.
			List<String> pkColumns = new ArrayList<String>();
			while(rsPk.next()) {
				pkColumns.add(rsPk.getString("COLUMN_NAME"));
			}
			ResultSet rs = databaseMetadata.getColumns(null, CommonDao.schema, tableName, null);

			while (rs.next()) {
				ColumnsDO column = new ColumnsDO();
				//获取字段名称
				String columnName = rs.getString("COLUMN_NAME");
				column.setColumnName(columnName);
				//获取字段位置
				column.setOrdinalPosition(rs.getInt("ORDINAL_POSITION"));
				String columnDef = rs.getString("COLUMN_DEF");
				//获取字段类型
				String typeName = rs.getString("TYPE_NAME");
				// Only the exact type int unsigned, in any case, is cut to its first three
				// characters, so INT UNSIGNED becomes INT; int and integer pass through as they
				// are.
				if (typeName.toLowerCase().startsWith("int") && typeName.toLowerCase().equals("int unsigned")) {
					typeName = typeName.substring(0, 3);
				}
				column.setTypeName(typeName);
				if (typeName.toLowerCase().equals("bit")) {
					// For a bit column, a default written as b'1' loses the b' prefix and the
					// closing quote, giving 1.
					if (columnDef != null && columnDef.startsWith("b'") && columnDef.endsWith("'")) {
						columnDef = columnDef.substring(2,columnDef.length()-1);
					}
				}
				// Any default wrapped in single quotes is then unwrapped, so 'abc' becomes abc.
				// This step runs after the bit step, so b'1' has already become 1 and is not cut
				// again.
				if (columnDef != null && columnDef.startsWith("'") && columnDef.endsWith("'")) {
					columnDef = columnDef.substring(1,columnDef.length()-1);
				}
				//获取字段默认值
				column.setColumnDefault(columnDef);
				//获取字段是否自增
				String isAutoincrement = rs.getString("is_autoincrement");
				// Any value other than yes, ignoring case, sets false.
				if (isAutoincrement.equalsIgnoreCase("yes")) {
					column.setAutoIncrement(true);
				} else {
					column.setAutoIncrement(false);
				}
				//获取字段是否允许为空
				String isNullable = rs.getString("IS_NULLABLE");
				if(isNullable.toLowerCase().equals("yes")) {
					column.setNullable(true);
				}
				// A value that is neither yes nor no leaves nullable as the ColumnsDO object
				// already holds it.
				if (isNullable.toLowerCase().equals("no")) {
					column.setNullable(false);
				}
                //获取字段长度
                if (typeName.toLowerCase().equals("bigint")) {
					// A bigint size is stored one larger than reported, so a COLUMN_SIZE of 19 is
					// kept as 20.
					column.setColumnSize(rs.getInt("COLUMN_SIZE") + 1);
				} else {
					column.setColumnSize(rs.getInt("COLUMN_SIZE"));
				}
				//获取字段精度
				column.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
				//获取字段是否为主键
				if (pkColumns.contains(columnName)) {
					column.setPrimaryKey(true);
				} else {
					column.setPrimaryKey(false);
				}
				//获取字段注释
				column.setRemarks(rs.getString("REMARKS"));
				columns.add(column);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return columns;
	}
	/**
	 * Uses the same schema lookup as getColumns but returns only the names, in the order the
	 * driver reports them.
	 */
	public static List<String> getColumnNames(String tableName) throws SQLException {
		List<String> columnNames = new ArrayList<String>();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(CommonDao.dbConnectionUrl, CommonDao.id, CommonDao.password);
			DatabaseMetaData databaseMetadata = connection.getMetaData();
			ResultSet rs = databaseMetadata.getColumns(null, schema, tableName, null);
			while (rs.next()) {
				columnNames.add(rs.getString("COLUMN_NAME"));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return columnNames;
	}
	/**
	 * Runs a script of one or more SQL statements as one transaction. JSqlParser splits the text,
	 * and each parsed statement is re-rendered with toString before it is batched, so the text
	 * sent is the parser's form, not the input's. A parse error, batch failure or commit failure
	 * rolls back, restores auto-commit and rethrows. Try-with-resources closes the connection in
	 * every case.
	 */
	public static void execute(String sqls) throws Exception {
		try (Connection con = DriverManager.getConnection(CommonDao.dbConnectionUrl, CommonDao.id, CommonDao.password)) {
			con.setAutoCommit(false);
			try (Statement st = con.createStatement()) {
				List<net.sf.jsqlparser.statement.Statement> sqlStatements = CCJSqlParserUtil.parseStatements(sqls).getStatements();
				for (net.sf.jsqlparser.statement.Statement sqlStatement : sqlStatements) {
					st.addBatch(sqlStatement.toString());
				}
				st.executeBatch();
				con.commit();
			} catch (Exception e) {
				con.rollback();
				con.setAutoCommit(true);
				throw e;
			}
		}
	}
	/**
	 * Returns the TABLE_COMMENT value for tableName in the stored schema, or null when no row
	 * matches. If the name pattern matches several tables, the loop keeps the last row's value.
	 */
	public static String getTableComment(String tableName) throws SQLException {
		String result = null;
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(CommonDao.dbConnectionUrl, CommonDao.id, CommonDao.password);
			DatabaseMetaData databaseMetadata = connection.getMetaData();
			ResultSet rs = databaseMetadata.getTables(null, schema, tableName, null);
			while (rs.next()) {
				result = rs.getString("TABLE_COMMENT");
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return result;
	}
}
