/*
 * Tests the metadata layer against a live MySQL-protocol database. Before each test it drops and
 * recreates the three dw_rdbms metadata tables and two sample tables, then points CommonDao at the
 * same schema, so every test starts from empty tables. The server, started once for the class,
 * serves the connect and execute routes, which take JSON and answer with JSON. The other tests
 * call the DAOs directly, building SQL with generateSQL and running it through CommonDao.execute,
 * then reading it back with each DAO's get.
 */
package com.drarenor.testcenter.dwrequester.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;
import com.drarenor.testcenter.dwrequester.TestHttp;
import com.drarenor.testcenter.dwrequester.metadata.dao.ColumnsDO;
import com.drarenor.testcenter.dwrequester.metadata.dao.CommonDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsFieldsDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsRelationsDao;
import com.drarenor.testcenter.dwrequester.metadata.dao.DWRdbmsTablesDao;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Needs the MariaDB database and user that .ci/run creates (DB_HOST, DB_SCHEMA, DB_USER, DB_PASSWORD;
 * localhost:3306, dwtest, dwtest, dwtest by default).
 */
public class MetadataDatabaseTest {
	/**
	 * Each setting comes from the environment and falls back to the given default when the
	 * variable is unset.
	 */
	private static final String HOST = System.getenv().getOrDefault("DB_HOST", "localhost:3306");
	private static final String SCHEMA = System.getenv().getOrDefault("DB_SCHEMA", "dwtest");
	private static final String USER = System.getenv().getOrDefault("DB_USER", "dwtest");
	private static final String PASSWORD = System.getenv().getOrDefault("DB_PASSWORD", "dwtest");
	/**
	 * Only host and schema go into the JDBC URL; user and password are passed to DriverManager
	 * separately.
	 */
	private static final String URL = "jdbc:mysql://" + HOST + "/" + SCHEMA;
	/**
	 * In Java source the two backslashes are one, so the value holds one apostrophe and one
	 * backslash, the two characters that SQL string literals treat specially; every DAO test
	 * writes it and reads it back unchanged.
	 */
	private static final String TRICKY = "it's a \\ test";

	private final Gson gson = new Gson();

	@BeforeAll
	static void start() throws Exception {
		DWRequesterServer.serverStart();
	}

	@AfterAll
	static void stop() {
		DWRequesterServer.serverStop();
	}

	@BeforeEach
	void createTables() throws Exception {
		// Dropping first makes the setup repeatable after a failed run. columns_sample covers the
		// column kinds getColumns must describe: an unsigned auto-increment key, a bit default, a
		// not-null default with a comment, decimal scale and bigint. tx_sample holds only a key,
		// for the transaction test.
		run("drop table if exists dw_rdbms_tables, dw_rdbms_fields, dw_rdbms_relations, columns_sample, tx_sample",
				"create table dw_rdbms_tables (table_name varchar(50) primary key, table_display_name varchar(50), "
						+ "table_description varchar(200), delete_constraint varchar(10), hint_field varchar(50))",
				"create table dw_rdbms_fields (table_name varchar(50), seq int, field_name varchar(50), is_key varchar(5), "
						+ "field_type varchar(20), status_code varchar(5), field_display_name varchar(50), scale varchar(5), "
						+ "default_value varchar(50), nullable varchar(5), is_version varchar(5), size varchar(5), "
						+ "is_auto_increment varchar(5), primary key (table_name, field_name))",
				"create table dw_rdbms_relations (primary_table_no varchar(50), primary_table_pk varchar(50), "
						+ "reference_table_no varchar(50), reference_table_pk varchar(50), type varchar(10))",
				"create table columns_sample (id int unsigned auto_increment primary key, flag bit(1) default b'1', "
						+ "name varchar(20) not null default 'abc' comment 'the name', amount decimal(8,2), big bigint) "
						+ "comment 'sample table'",
				"create table tx_sample (id int primary key)");
		// Runs after the tables exist and before each test body, which then uses CommonDao
		// directly.
		CommonDao.setConnection(URL, SCHEMA, USER, PASSWORD);
	}

	/**
	 * Uses its own JDBC connection, separate from CommonDao, and runs the statements in order; a
	 * failing statement throws and the rest are skipped.
	 */
	private static void run(String... sqls) throws Exception {
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD); Statement statement = connection.createStatement()) {
			for (String sql : sqls) {
				statement.execute(sql);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> post(String path, String body) throws Exception {
		TestHttp response = TestHttp.send("POST", "/testcenter/rs/metadata/" + path, body);
		assertEquals(200, response.status);
		return gson.fromJson(response.body, Map.class);
	}

	@Test
	void connectRouteListsTheSchemaTablesOrTellsWhy() throws Exception {
		Map<String, String> connection = new HashMap<>();
		// The route takes host:port under url, not a JDBC URL, and takes the user under id.
		connection.put("url", HOST);
		connection.put("schema", SCHEMA);
		connection.put("id", USER);
		connection.put("password", PASSWORD);
		Map<String, Object> result = post("connect", gson.toJson(connection));
		assertEquals(true, result.get("success"));
		assertTrue(((List<?>) result.get("tableNames")).containsAll(Arrays.asList("dw_rdbms_tables", "columns_sample")));
		// user is a table of the mysql system schema, so its absence shows that only the named
		// schema's tables are listed.
		assertFalse(((List<?>) result.get("tableNames")).contains("user"));

		connection.put("password", "wrong");
		result = post("connect", gson.toJson(connection));
		assertEquals(false, result.get("success"));
		// A wrong password still gets a 200 reply, and its message carries the server's
		// access-denied text.
		assertTrue(((String) result.get("message")).contains("Access denied"));
	}

	@Test
	void executeRouteRunsTheStatementsInOneTransaction() throws Exception {
		// The body is a single JSON string holding two statements separated by semicolons.
		Map<String, Object> result = post("execute", gson.toJson("insert into tx_sample values (1); insert into tx_sample values (2);"));
		assertEquals(true, result.get("success"));
		assertEquals(2, CommonDao.select("select id from tx_sample", new Object[0]).size());

		// The second statement fails and the count stays at 2, so the insert of 3 is rolled back
		// together with it.
		result = post("execute", gson.toJson("insert into tx_sample values (3); insert into no_such_table values (4);"));
		assertEquals(false, result.get("success"));
		assertTrue(((String) result.get("message")).contains("no_such_table"));
		assertEquals(2, CommonDao.select("select id from tx_sample", new Object[0]).size());

		// An empty script still counts as success.
		assertEquals(true, post("execute", gson.toJson("")).get("success"));
	}

	@Test
	void getColumnsDescribesEachColumn() throws Exception {
		Map<String, ColumnsDO> columns = new HashMap<>();
		// Columns are keyed by name so these checks do not depend on order; getColumnNames checks
		// the order separately below.
		for (ColumnsDO column : CommonDao.getColumns("columns_sample")) {
			columns.put(column.getColumnName(), column);
		}
		ColumnsDO id = columns.get("id");
		// The type name is lowercased before the comparison, so its case is not tested.
		assertEquals("int", id.getTypeName().toLowerCase());
		assertTrue(id.isAutoIncrement());
		assertTrue(id.isPrimaryKey());
		assertFalse(id.isNullable());
		// The bit(1) default b'1' is expected back as the text 1.
		assertEquals("1", columns.get("flag").getColumnDefault());
		ColumnsDO name = columns.get("name");
		assertEquals("abc", name.getColumnDefault());
		assertEquals("the name", name.getRemarks());
		assertFalse(name.isPrimaryKey());
		assertEquals(20, name.getColumnSize());
		assertEquals(2, columns.get("amount").getDecimalDigits());
		assertTrue(columns.get("amount").isNullable());
		// bigint is expected to report a column size of 20 even though no size was declared.
		assertEquals(20, columns.get("big").getColumnSize());

		// Expected in the order the create statement declares the columns.
		assertEquals(Arrays.asList("id", "flag", "name", "amount", "big"), CommonDao.getColumnNames("columns_sample"));
		assertEquals("sample table", CommonDao.getTableComment("columns_sample"));
	}

	@Test
	void tablesDaoInsertsAndUpdatesRows() throws Exception {
		Map<String, Object> table = new HashMap<>();
		// Only some columns are set; the others must come back as SQL null.
		table.put("table_name", "customer");
		table.put("table_display_name", TRICKY);
		table.put("delete_constraint", "Y");
		CommonDao.execute(DWRdbmsTablesDao.generateSQL(table));
		// get takes a list of table names; with the absent name other also asked for, index 0 is
		// still the customer row.
		Map<String, Object> row = DWRdbmsTablesDao.get(Arrays.asList("customer", "other")).get(0);
		assertEquals(TRICKY, row.get("table_display_name"));
		assertNull(row.get("table_description"));

		// On update an empty string is stored as null, as the assertNull below shows; the second
		// argument names the row to change.
		table.put("table_display_name", "");
		table.put("hint_field", "name");
		CommonDao.execute(DWRdbmsTablesDao.generateSQL(table, "customer"));
		row = DWRdbmsTablesDao.get(Arrays.asList("customer")).get(0);
		assertNull(row.get("table_display_name"));
		assertEquals("name", row.get("hint_field"));
	}

	@Test
	void fieldsDaoInsertsUpdatesAndDeletesRows() throws Exception {
		Map<String, Object> field = new HashMap<>();
		field.put("table_name", "customer");
		field.put("field_name", "name");
		// seq is a Double here, as Gson would deliver it, and an Integer for the second row, so
		// generateSQL must accept both types.
		field.put("seq", 2.0);
		field.put("default_value", TRICKY);
		field.put("is_key", "N");
		Map<String, Object> second = new HashMap<>(field);
		second.put("field_name", "id");
		second.put("seq", 1);
		// Both inserts are joined into one script, so each generateSQL result must be a complete
		// statement that another can follow.
		CommonDao.execute(DWRdbmsFieldsDao.generateSQL(field) + DWRdbmsFieldsDao.generateSQL(second));
		List<Map<String, Object>> rows = DWRdbmsFieldsDao.get("customer");
		// Rows come back ordered by seq: id (seq 1) is first although name (seq 2) was inserted
		// first.
		assertEquals("id", rows.get(0).get("field_name"));
		assertEquals(TRICKY, rows.get(1).get("default_value"));
		assertNull(rows.get(1).get("field_type"));

		field.put("field_type", "varchar");
		// The update form is keyed by table and field name; index 1 is still name because seq is
		// unchanged.
		CommonDao.execute(DWRdbmsFieldsDao.generateSQL(field, "customer", "name"));
		assertEquals("varchar", DWRdbmsFieldsDao.get("customer").get(1).get("field_type"));

		// The overload taking two strings builds a delete of that field, which leaves one row.
		CommonDao.execute(DWRdbmsFieldsDao.generateSQL("customer", "id"));
		assertEquals(1, DWRdbmsFieldsDao.get("customer").size());
	}

	@Test
	void relationsDaoInsertsAndUpdatesRows() throws Exception {
		Map<String, Object> relation = new HashMap<>();
		relation.put("primary_table_no", "customer");
		relation.put("primary_table_pk", "id");
		relation.put("reference_table_no", "order");
		relation.put("reference_table_pk", TRICKY);
		CommonDao.execute(DWRdbmsRelationsDao.generateSQL(relation));
		Map<String, Object> row = DWRdbmsRelationsDao.get(Arrays.asList("customer")).get(0);
		assertEquals(TRICKY, row.get("reference_table_pk"));
		assertNull(row.get("type"));

		relation.put("reference_table_pk", "customer_id");
		relation.put("type", "1:n");
		// The list gives the old key as primary table, primary key, reference table and reference
		// key; TRICKY must match the stored value for the update to hit the row.
		CommonDao.execute(DWRdbmsRelationsDao.generateSQL(relation, Arrays.asList("customer", "id", "order", TRICKY)));
		List<Map<String, Object>> rows = DWRdbmsRelationsDao.get(Arrays.asList("customer"));
		// There is still one row, so the update changed the row instead of adding a new one.
		assertEquals(1, rows.size());
		assertEquals("customer_id", rows.get(0).get("reference_table_pk"));
		assertEquals("1:n", rows.get(0).get("type"));
	}
}
