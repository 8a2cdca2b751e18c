/*
 * Stand-in of the host platform's query service over the stand-in store: plain rows whose keys
 * are the selected names as written, one per bill, entry row and sub-entry row combination that
 * the select list and the filters cross and where the filters hold.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).collect(Collectors.toList());
		List<String> paths = fields.stream().map(f -> f.split("\\s+")[0]).collect(Collectors.toList());
		DynamicObjectType rowType = DynamicObjectType.of(entityName + "#query");
		List<DynamicObject> rows = new ArrayList<>();
		for (Map<String, DynamicObject> context : Store.select(entityName, paths, filters)) {
			DynamicObject row = new DynamicObject(rowType);
			for (String field : fields) {
				String[] parts = field.split("\\s+");
				row.set(parts[parts.length - 1], Store.valueOf(context, parts[0]));
			}
			rows.add(row);
		}
		sort(rows, orderBys);
		return new DynamicObjectCollection(rowType, null, rows);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Store.select(entityName, new ArrayList<>(), filters).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		DynamicObjectCollection rows = query(entityName, "id", filters, orderBys);
		return rows.stream().map(r -> r.get("id")).distinct().limit(top < 0 ? Long.MAX_VALUE : top).collect(Collectors.toList());
	}

	/** Sorts rows by an order list such as "id desc, billno". */
	static void sort(List<DynamicObject> rows, String orderBys) {
		if (orderBys == null || orderBys.trim().isEmpty()) {
			return;
		}
		Comparator<DynamicObject> comparator = null;
		for (String orderBy : orderBys.split(",")) {
			String[] parts = orderBy.trim().split("\\s+");
			Comparator<DynamicObject> next = Comparator.comparing(r -> {
				Object value = r.get(parts[0]);
				if (value instanceof Number) {
					return (Comparable) new java.math.BigDecimal(value.toString());
				}
				return value instanceof Comparable ? (Comparable) value : (Comparable) String.valueOf(value);
			}, Comparator.nullsFirst(Comparator.naturalOrder()));
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				next = next.reversed();
			}
			comparator = comparator == null ? next : comparator.thenComparing(next);
		}
		rows.sort(comparator);
	}
}
