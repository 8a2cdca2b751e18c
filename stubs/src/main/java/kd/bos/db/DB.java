/*
 * Stand-in of the host platform's database access. Ids come from the stand-in store's global
 * sequence. SQL runs for real on an in-process H2 database in MSSQLServer mode: before a
 * statement, each mapped table that it names is filled from the stand-in store; after it, the
 * changed values are written back to the store.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Unlike the host, which runs each statement on the database of its route, this stub ignores the
 * route, shares one H2 connection and lets only one executeBatch run at a time. Only the mapped
 * tables whose names appear in the SQL are touched: each is dropped and rebuilt from the store,
 * with column types guessed from sample values or column names. The SQL then runs once per
 * parameter array. Afterwards only changed values of rows that were already in the store go back,
 * so rows the SQL inserts are not kept.
 */
public class DB {

	/** Table name, entity number, row path ("" for the bill), row id column, parent id column. */
	private static final String[][] TABLES = {
			{ "T_OCBSOC_ADVANCEENTRY", "ocbsoc_advanceorder", "itementry", "FENTRYID", "FID" },
			{ "T_OCBSOC_DELIVERYRECORD", "ocbsoc_delivery_record", "", "FRECORDID", null },
			{ "T_OCBSOC_DELIVERYSERIAL", "ocbsoc_delivery_record", "deliverydetail.subentryentity", "FDETAILID", "FENTRYID" },
			{ "T_OCBSOC_DELYRECENTRY", "ocbsoc_saleorder", "itementry.deliverysubentity", "FDETAILID", "FENTRYID" },
			{ "T_OCBSOC_ORDER", "ocbsoc_saleorder", "", "FID", null },
			{ "T_OCBSOC_ORDERENTRY", "ocbsoc_saleorder", "itementry", "FENTRYID", "FID" },
			{ "T_OCBSOC_ORDERENTRY_R", "ocbsoc_saleorder", "itementry", "FENTRYID", "FID" } };

	private static final Pattern COLUMN = Pattern.compile("\\bF[A-Z][A-Z0-9_]*\\b", Pattern.CASE_INSENSITIVE);
	private static final Set<String> KEYWORDS = new LinkedHashSet<>(java.util.Arrays.asList("FROM", "FOR", "FALSE", "FULL", "FIRST", "FETCH", "FOREIGN"));

	private static Connection connection;

	public static long genLongId(String tableName) {
		return Store.genLongId();
	}

	public static boolean execute(DBRoute dbRoute, String sql) {
		return execute(dbRoute, sql, new Object[0]);
	}

	public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
		executeBatch(dbRoute, sql, Collections.singletonList(params));
		return true;
	}

	public static synchronized int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		try {
			List<String[]> tables = namedTables(sql);
			Map<String, Map<Long, Map<String, Object>>> before = new HashMap<>();
			for (String[] table : tables) {
				before.put(table[0], fill(table, sql));
			}
			int[] counts = new int[paramsList.size()];
			try (PreparedStatement ps = connection().prepareStatement(sql)) {
				for (int i = 0; i < paramsList.size(); i++) {
					Object[] params = paramsList.get(i);
					for (int j = 0; params != null && j < params.length; j++) {
						ps.setObject(j + 1, toColumnValue(params[j]));
					}
					counts[i] = ps.executeUpdate();
				}
			}
			for (String[] table : tables) {
				writeBack(table, before.get(table[0]));
			}
			return counts;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
		}
	}

	private static Connection connection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:h2:mem:standin;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
		}
		return connection;
	}

	private static List<String[]> namedTables(String sql) {
		List<String[]> tables = new ArrayList<>();
		String upperSql = sql.toUpperCase(Locale.ROOT);
		for (String[] table : TABLES) {
			if (Pattern.compile("\\b" + table[0] + "\\b").matcher(upperSql).find()) {
				tables.add(table);
			}
		}
		return tables;
	}

	/** The rows of a table: row id -> column -> value, with each row's bill id under "#BILL". */
	private static Map<Long, Map<String, Object>> readStore(String[] table) {
		Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
		for (DynamicObject bill : Store.loadAll(table[1])) {
			collectRows(bill, bill, table[2].isEmpty() ? new String[0] : table[2].split("\\."), 0, null, table, rows);
		}
		return rows;
	}

	private static void collectRows(DynamicObject bill, DynamicObject obj, String[] path, int depth, Object parentId, String[] table, Map<Long, Map<String, Object>> rows) {
		if (depth < path.length) {
			Object entry = obj.getValues().get(path[depth]);
			if (entry instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) entry) {
					collectRows(bill, row, path, depth + 1, obj.getPkValue(), table, rows);
				}
			}
			return;
		}
		Map<String, Object> columns = new LinkedHashMap<>();
		for (Map.Entry<String, Object> value : obj.getValues().entrySet()) {
			if (!(value.getValue() instanceof DynamicObjectCollection) && !"id".equals(value.getKey())) {
				columns.put("F" + value.getKey().toUpperCase(Locale.ROOT), toColumnValue(value.getValue()));
			}
		}
		columns.put(table[3], Store.toLongId(obj.getPkValue()));
		if (table[4] != null) {
			columns.put(table[4], Store.toLongId(parentId));
		}
		columns.put("#BILL", bill.getPkValue());
		rows.put(Store.toLongId(obj.getPkValue()), columns);
	}

	private static Object toColumnValue(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof DynamicObject.Ref) {
			return ((DynamicObject.Ref) value).getId();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		if (value instanceof Date && !(value instanceof Timestamp)) {
			return new Timestamp(((Date) value).getTime());
		}
		return value;
	}

	private static String columnType(String column, List<Object> values) {
		Object sample = values.stream().filter(v -> v != null).findFirst().orElse(null);
		if (sample instanceof Number) {
			return "DECIMAL(38,10)";
		}
		if (sample instanceof Date) {
			return "TIMESTAMP";
		}
		if (sample != null) {
			return "VARCHAR(4000)";
		}
		if (column.endsWith("ID")) {
			return "BIGINT";
		}
		if (column.contains("TIME") || column.contains("DATE")) {
			return "TIMESTAMP";
		}
		return column.contains("QTY") || column.contains("AMOUNT") ? "DECIMAL(38,10)" : "VARCHAR(4000)";
	}

	/** Creates the table anew from the store, with every column that the rows or the SQL name. */
	private static Map<Long, Map<String, Object>> fill(String[] table, String sql) throws SQLException {
		Map<Long, Map<String, Object>> rows = readStore(table);
		Set<String> columns = new LinkedHashSet<>();
		columns.add(table[3]);
		if (table[4] != null) {
			columns.add(table[4]);
		}
		rows.values().forEach(row -> columns.addAll(row.keySet()));
		columns.remove("#BILL");
		Matcher matcher = COLUMN.matcher(sql);
		while (matcher.find()) {
			String column = matcher.group().toUpperCase(Locale.ROOT);
			if (!KEYWORDS.contains(column)) {
				columns.add(column);
			}
		}
		StringBuilder create = new StringBuilder("CREATE TABLE ").append(table[0]).append(" (");
		for (String column : columns) {
			List<Object> values = new ArrayList<>();
			rows.values().forEach(row -> values.add(row.get(column)));
			String type = column.equals(table[3]) || column.equals(table[4]) ? "BIGINT" : columnType(column, values);
			create.append(column).append(' ').append(type).append(',');
		}
		create.setLength(create.length() - 1);
		try (Statement st = connection().createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + table[0]);
			st.execute(create.append(')').toString());
		}
		List<String> columnList = new ArrayList<>(columns);
		String insert = "INSERT INTO " + table[0] + " (" + String.join(",", columnList) + ") VALUES ("
				+ String.join(",", Collections.nCopies(columnList.size(), "?")) + ")";
		try (PreparedStatement ps = connection().prepareStatement(insert)) {
			for (Map<String, Object> row : rows.values()) {
				for (int i = 0; i < columnList.size(); i++) {
					ps.setObject(i + 1, row.get(columnList.get(i)));
				}
				ps.executeUpdate();
			}
		}
		return rows;
	}

	/** Writes each changed column of each row back to the property of that row in the store. */
	private static void writeBack(String[] table, Map<Long, Map<String, Object>> before) throws SQLException {
		Map<Object, Map<Long, Map<String, Object>>> changesByBill = new LinkedHashMap<>();
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table[0])) {
			int count = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Long rowId = rs.getLong(table[3]);
				Map<String, Object> old = before.get(rowId);
				if (old == null) {
					continue;
				}
				for (int i = 1; i <= count; i++) {
					String column = rs.getMetaData().getColumnName(i).toUpperCase(Locale.ROOT);
					if (column.equals(table[3]) || column.equals(table[4])) {
						continue;
					}
					Object value = rs.getObject(i);
					if (!sameValue(old.get(column), value)) {
						changesByBill.computeIfAbsent(old.get("#BILL"), k -> new LinkedHashMap<>())
								.computeIfAbsent(rowId, k -> new LinkedHashMap<>()).put(column, value);
					}
				}
			}
		}
		for (Map.Entry<Object, Map<Long, Map<String, Object>>> billChanges : changesByBill.entrySet()) {
			DynamicObject bill = Store.load(table[1], billChanges.getKey());
			Map<Long, DynamicObject> rowsById = new HashMap<>();
			indexRows(bill, table[2].isEmpty() ? new String[0] : table[2].split("\\."), 0, rowsById);
			for (Map.Entry<Long, Map<String, Object>> rowChanges : billChanges.getValue().entrySet()) {
				DynamicObject row = rowsById.get(rowChanges.getKey());
				rowChanges.getValue().forEach((column, value) -> setColumn(row, column, value));
			}
			Store.save(bill);
		}
	}

	private static void indexRows(DynamicObject obj, String[] path, int depth, Map<Long, DynamicObject> rowsById) {
		if (depth == path.length) {
			rowsById.put(Store.toLongId(obj.getPkValue()), obj);
			return;
		}
		Object entry = obj.getValues().get(path[depth]);
		if (entry instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) entry).forEach(row -> indexRows(row, path, depth + 1, rowsById));
		}
	}

	private static boolean sameValue(Object old, Object value) {
		if (old instanceof Number && value instanceof Number) {
			return new BigDecimal(old.toString()).compareTo(new BigDecimal(value.toString())) == 0;
		}
		if (old instanceof Date && value instanceof Date) {
			return ((Date) old).getTime() == ((Date) value).getTime();
		}
		return old == null ? value == null : value != null && old.toString().equals(value.toString());
	}

	private static void setColumn(DynamicObject row, String column, Object value) {
		String name = column.substring(1).toLowerCase(Locale.ROOT);
		Object old = row.getValues().get(name);
		if (value instanceof Timestamp) {
			value = new Date(((Timestamp) value).getTime());
		} else if (value instanceof BigDecimal && (old instanceof Long || old instanceof DynamicObject || old instanceof DynamicObject.Ref)) {
			value = ((BigDecimal) value).longValue();
		} else if (value instanceof BigDecimal) {
			BigDecimal stripped = ((BigDecimal) value).stripTrailingZeros();
			value = stripped.scale() < 0 ? stripped.setScale(0) : stripped;
		}
		if (old instanceof Boolean) {
			value = "1".equals(String.valueOf(value));
		}
		if (old instanceof DynamicObject || old instanceof DynamicObject.Ref) {
			row.set(name + "_id", value);
		} else {
			row.set(name, value);
		}
	}
}
