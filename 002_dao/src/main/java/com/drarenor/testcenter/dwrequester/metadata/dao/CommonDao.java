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

/**
 * Static JDBC helper: every method opens its own connection from the settings stored by
 * setConnection and closes it before returning, so no connection is shared between calls.
 */
public class CommonDao {

    private static String dbConnectionUrl = null;

    /**
     * Must be called before any other method; until then the URL, credentials and schema are null
     * and DriverManager.getConnection fails.
     */
    public static void setConnection(String dbConnectionUrl, String schema, String id, String password) {
        CommonDao.dbConnectionUrl = dbConnectionUrl;
        CommonDao.schema = schema;
        CommonDao.id = id;
        CommonDao.password = password;
    }

    private static String schema = null;
    private static String id = null;
    private static String password = null;

    public static List<String> getTableNames() throws SQLException {
        List<String> tableNames = new ArrayList<String>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();
            // A null schema matches tables in any schema; "%" matches every table name.
            ResultSet rs = databaseMetadata.getTables(null, schema, "%", null);
            while (rs.next()) {
                tableNames.add(rs.getString("TABLE_NAME"));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }
        return tableNames;
    }

    public static List<Map<String, Object>> select(String sql, Object[] params) throws SQLException {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            PreparedStatement statement = connection.prepareStatement(sql);
            // JDBC parameters are 1-based, so params[0] binds the first "?". params must not be
            // null; pass an empty array when the query has no placeholders.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Map<String, Object> rsWithMap = new HashMap<String, Object>();
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int count = resultSetMetaData.getColumnCount();
                for(int i = 1; i <= count; i++) {
                    String fieldName = resultSetMetaData.getColumnName(i);
                    Object value = rs.getObject(i);
                    // Keys are lower-cased column names, so columns whose names differ only in
                    // case, or duplicate names in a join, overwrite each other and the last one
                    // wins.
                    rsWithMap.put(fieldName.toLowerCase(), value);
                }
                result.add(rsWithMap);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }
        return result;
    }

    public static List<ColumnsDO> getColumns(String tableName) throws SQLException {
        List<ColumnsDO> columns = new ArrayList<ColumnsDO>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();
            // Primary key names are collected first so each column can be flagged in a single pass
            // over getColumns.
            ResultSet rsPk = databaseMetadata.getPrimaryKeys(null, schema, tableName);
            List<String> pkColumns = new ArrayList<String>();
            while (rsPk.next()) {
                pkColumns.add(rsPk.getString("COLUMN_NAME").toString());
            }
            ResultSet rs = databaseMetadata.getColumns(null, schema, tableName, null);
            while (rs.next()) {
                ColumnsDO column = new ColumnsDO();
                String columnName = rs.getString("COLUMN_NAME");
                column.setColumnName(columnName);
                column.setOrdinalPosition(rs.getInt("ORDINAL_POSITION"));
                String columnDef = rs.getString("COLUMN_DEF");
                // A null default (no default) is kept as null. A default of 'abc' is stored as
                // abc, but an inner quote in 'it''s' is left as it is.
                if (columnDef != null) {
                    // 去除单引号
                    if(columnDef.startsWith("'") && columnDef.endsWith("'")) {
                        columnDef = columnDef.substring(1, columnDef.length()-1);
                    }

                }
                column.setColumnDefault(columnDef);
                String isNullable = rs.getString("IS_NULLABLE");
                // IS_NULLABLE may also be an empty string when the driver cannot tell. In that
                // case neither branch runs and the column keeps its ColumnsDO default.
                if (isNullable.toLowerCase().equals("yes")) {
                    column.setNullable(true);
                }
                if (isNullable.toLowerCase().equals("no")) {
                    column.setNullable(false);
                }
                String typeName = rs.getString("TYPE_NAME");
                column.setTypeName(rs.getString("TYPE_NAME"));
                // bigint时columnsize+1
                if (typeName.toString().toLowerCase().equals("bigint")) {
                    column.setColumnSize(rs.getInt("COLUMN_SIZE") + 1);
                } else {
                    column.setColumnSize(rs.getInt("COLUMN_SIZE"));
                }
                // getInt returns 0 when DECIMAL_DIGITS is SQL NULL, so inapplicable and zero scale
                // look the same.
                column.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
                if (pkColumns.contains(columnName)) {
                    column.setPrimaryKey(true);
                } else {
                    column.setPrimaryKey(false);
                }
                column.setRemarks(rs.getString("REMARKS"));
                columns.add(column);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }
        return columns;
    }

    public static List<String> getColumnNames(String tableName) throws SQLException {
        List<String> columnNames = new ArrayList<String>();
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();
            ResultSet rs = databaseMetadata.getColumns(null, schema, tableName, null);
            while (rs.next()) {
                columnNames.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }
        return columnNames;
    }

    public static void execute(String sqls) throws Exception {
        try (Connection con = DriverManager.getConnection(dbConnectionUrl, id, password);) {
            // Autocommit is switched off so the whole batch commits together or is rolled back
            // together.
            con.setAutoCommit(false);
            try (Statement st = con.createStatement();) {
                // The input is split into separate statements by parsing it. Each statement is
                // re-rendered by the parser's toString, so the SQL sent may differ in text from
                // the input, and a parse error aborts before anything runs.
                List<net.sf.jsqlparser.statement.Statement> sqlStatements = CCJSqlParserUtil.parseStatements(sqls).getStatements();
                for(net.sf.jsqlparser.statement.Statement sqlStatement: sqlStatements) {
                    st.addBatch(sqlStatement.toString());
                }
                st.executeBatch();
                con.commit();
            } catch (Exception e) {
                con.rollback();
                // Autocommit is restored only on failure, just before the connection is closed by
                // try-with-resources.
                con.setAutoCommit(true);
                throw e;
            }
        }
    }

    public static String getTableComment(String tableName) throws SQLException {
        String result = null;
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(dbConnectionUrl, id, password);
            DatabaseMetaData databaseMetadata = connection.getMetaData();
            ResultSet rs = databaseMetadata.getTables(null, schema, tableName, null);
            // If the pattern matches several tables, for example through "_" or "%" wildcards, the
            // last row's comment is returned. If nothing matches, the result is null.
            while (rs.next()) {
                result = rs.getString("TABLE_COMMENT");
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (connection != null)
                connection.close();
        }
        return result;
    }

}
