/*
 * Stand-in of the host platform's dynamic object: a map of property name to value with a type.
 * A property that holds a DynamicObject is a reference; "x_id" reads its id, and setting "x_id"
 * records the id, which is resolved against the stand-in store when "x" is read. A property set
 * to a bare id and read with getDynamicObject is a reference by that id as well.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.data.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	/** A reference kept as the id of the referenced object until it is read. */
	public static final class Ref {
		private final Object id;

		public Ref(Object id) {
			this.id = id;
		}

		public Object getId() {
			return id;
		}
	}

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;
	private DynamicObject origin;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The stored state this object was loaded from or last saved as, null for a new one; for the stand-in store. */
	public DynamicObject getOrigin() {
		return origin;
	}

	public void setOrigin(DynamicObject origin) {
		this.origin = origin;
	}

	/** The raw values, references kept as {@link Ref} or objects; for the stand-in store. */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object getPkValue() {
		return get("id");
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			Object value = values.get(name);
			if (value instanceof Ref) {
				DynamicObject refObj = Store.find(((Ref) value).getId());
				if (refObj != null) {
					values.put(name, refObj);
				}
				return refObj;
			}
			return value;
		}
		if (name.endsWith("_id")) {
			String refName = name.substring(0, name.length() - 3);
			if (values.containsKey(refName)) {
				Object value = values.get(refName);
				if (value instanceof Ref) {
					return ((Ref) value).getId();
				}
				return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
			}
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(name.substring(dot + 1));
			}
		}
		return null;
	}

	public void set(String name, Object value) {
		if (name.endsWith("_id") && !values.containsKey(name)) {
			values.put(name.substring(0, name.length() - 3), value == null ? null : new Ref(value));
			return;
		}
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		values.put(name, value);
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		return Store.find(value);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = values.get(name);
		if (!(value instanceof DynamicObjectCollection)) {
			value = new DynamicObjectCollection(type.getEntryType(name), this);
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? "" : String.valueOf(value);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String text = value == null ? "" : String.valueOf(value).trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		String text = value == null ? "" : String.valueOf(value).trim();
		return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public Date getDate(String name) {
		Object value = get(name);
		return value instanceof Date ? (Date) value : null;
	}
}
