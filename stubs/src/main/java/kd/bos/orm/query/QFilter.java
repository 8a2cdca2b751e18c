/*
 * Stand-in of the host platform's query filter: a property path, a compare operator and a value,
 * joined with further filters by "and" or "or" from left to right. The stand-in store evaluates
 * it on each bill, entry row and sub-entry row combination.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "and", filter });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "or", filter });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Every property path that this filter and its nested filters name. */
	public List<String> getProperties() {
		List<String> properties = new ArrayList<>();
		properties.add(property);
		for (Object[] nest : nests) {
			properties.addAll(((QFilter) nest[1]).getProperties());
		}
		return properties;
	}

	/** Whether the filter holds, reading each property path's value with the given function. */
	public boolean test(Function<String, Object> valueOf) {
		boolean result = compare(valueOf.apply(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(valueOf);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private boolean compare(Object actual) {
		switch (cp) {
		case "=":
			return equal(actual, value);
		case "!=":
		case "<>":
			return !equal(actual, value);
		case "in":
			return values().stream().anyMatch(v -> equal(actual, v));
		case "not in":
			return values().stream().noneMatch(v -> equal(actual, v));
		case "like":
			return like(actual);
		default:
			Integer order = order(actual, value);
			if (order == null) {
				return false;
			}
			switch (cp) {
			case ">":
				return order > 0;
			case ">=":
				return order >= 0;
			case "<":
				return order < 0;
			case "<=":
				return order <= 0;
			default:
				throw new IllegalArgumentException("unknown compare operator " + cp);
			}
		}
	}

	private Collection<?> values() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof long[]) {
			List<Object> list = new ArrayList<>();
			for (long v : (long[]) value) {
				list.add(v);
			}
			return list;
		}
		return value == null ? Collections.emptyList() : Collections.singletonList(value);
	}

	private boolean like(Object actual) {
		if (actual == null || value == null) {
			return false;
		}
		String pattern = value.toString();
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return actual.toString().matches(regex.toString());
	}

	private static Object normalize(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Date) {
			return new BigDecimal(((Date) v).getTime());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String text = ((String) v).trim();
			if (text.matches("-?\\d+(\\.\\d+)?")) {
				return new BigDecimal(text);
			}
			if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
				return "true".equalsIgnoreCase(text) ? BigDecimal.ONE : BigDecimal.ZERO;
			}
		}
		return v;
	}

	private static boolean equal(Object actual, Object expected) {
		Integer order = order(actual, expected);
		return order != null && order == 0;
	}

	private static Integer order(Object actual, Object expected) {
		Object a = normalize(actual);
		Object b = normalize(expected);
		if (a == null || b == null) {
			if (a == null && b == null) {
				return 0;
			}
			// An absent value reads as empty text or zero.
			Object other = a == null ? b : a;
			Object empty = other instanceof BigDecimal ? BigDecimal.ZERO : "";
			return a == null ? order(empty, b) : order(a, empty);
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** The string form of the filter, read back by {@link #fromSerializedString(String)}. */
	public String toSerializedString() {
		return toJson().toJSONString();
	}

	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("p", property);
		json.put("cp", cp);
		json.put("v", value);
		JSONArray nestArray = new JSONArray();
		for (Object[] nest : nests) {
			JSONObject nestJson = new JSONObject();
			nestJson.put("op", nest[0]);
			nestJson.put("f", ((QFilter) nest[1]).toJson());
			nestArray.add(nestJson);
		}
		json.put("nests", nestArray);
		return json;
	}

	public static QFilter fromSerializedString(String text) {
		return fromJson(JSON.parseObject(text));
	}

	private static QFilter fromJson(JSONObject json) {
		QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
		JSONArray nestArray = json.getJSONArray("nests");
		for (int i = 0; nestArray != null && i < nestArray.size(); i++) {
			JSONObject nestJson = nestArray.getJSONObject(i);
			filter.nests.add(new Object[] { nestJson.getString("op"), fromJson(nestJson.getJSONObject("f")) });
		}
		return filter;
	}
}
