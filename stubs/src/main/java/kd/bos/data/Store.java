/*
 * Stand-in of the host platform's database of business data: one in-memory map per entity
 * number. Ids are global (DB.genLongId), so a reference id finds its object in whichever entity
 * holds it. Saving assigns ids to new bills and entry rows and keeps a deep copy with references
 * as ids; every read gives a fresh copy whose references resolve when they are read.
 */
package kd.bos.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

	private static final AtomicLong NEXT_ID = new AtomicLong(100000L);
	private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new ConcurrentHashMap<>();
	private static final Map<Long, String> ENTITY_OF_ID = new ConcurrentHashMap<>();
	private static final Map<String, AtomicLong> BILLNO_SEQ = new ConcurrentHashMap<>();

	private Store() {
	}

	/** Empties the store and starts its ids afresh. */
	public static void clear() {
		NEXT_ID.set(100000L);
		ENTITIES.clear();
		ENTITY_OF_ID.clear();
		BILLNO_SEQ.clear();
	}

	/** The stored objects of every entity as they stand now, for {@link #restore}. */
	public static Map<String, Map<Long, DynamicObject>> snapshot() {
		Map<String, Map<Long, DynamicObject>> snapshot = new HashMap<>();
		ENTITIES.forEach((entity, objs) -> snapshot.put(entity, new LinkedHashMap<>(objs)));
		return snapshot;
	}

	/** Puts back the stored objects of a snapshot; ids and bill numbers issued since stay used. */
	public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
		ENTITIES.clear();
		ENTITY_OF_ID.clear();
		snapshot.forEach((entity, objs) -> {
			ENTITIES.put(entity, new LinkedHashMap<>(objs));
			objs.keySet().forEach(id -> ENTITY_OF_ID.put(id, entity));
		});
	}

	public static long genLongId() {
		return NEXT_ID.incrementAndGet();
	}

	/** The long form of a pk that comes as a Long, another number or its String form; null otherwise. */
	public static Long toLongId(Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		if (pk instanceof String) {
			try {
				return Long.valueOf(((String) pk).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** The next bill number of an entity: its code rule's prefix (or the entity number) and a sequence. */
	public static String nextBillNo(String entityNumber) {
		String prefix = entityNumber.toUpperCase();
		for (DynamicObject rule : loadAll("bos_coderule")) {
			if (entityNumber.equals(rule.getString("bizobject"))) {
				prefix = rule.getString("prefix");
			}
		}
		long seq = BILLNO_SEQ.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
		return prefix + String.format("%05d", seq);
	}

	/** Assigns ids to the object and its entry rows where they have none. */
	public static void assignIds(DynamicObject obj) {
		if (toLongId(obj.getPkValue()) == null || toLongId(obj.getPkValue()) == 0L) {
			obj.set("id", genLongId());
		}
		for (Object value : obj.getValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(Store::assignIds);
			}
		}
	}

	/**
	 * Saves the object (ids assigned) under its entity number, replacing the stored one. As the
	 * platform writes only changed properties, a property that the object still holds as it was
	 * loaded (or last saved) keeps the value stored since, for example by SQL.
	 */
	public static void save(DynamicObject obj) {
		assignIds(obj);
		String entity = obj.getDynamicObjectType().getName();
		Long id = toLongId(obj.getPkValue());
		Map<Long, DynamicObject> objs = ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
		DynamicObject stored = copy(obj, null);
		if (objs.get(id) != null) {
			keepStored(stored, obj, objs.get(id));
		}
		objs.put(id, stored);
		ENTITY_OF_ID.put(id, entity);
		markOrigin(obj, stored);
	}

	private static void keepStored(DynamicObject target, DynamicObject saved, DynamicObject current) {
		DynamicObject origin = saved.getOrigin();
		if (origin == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : current.getValues().entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			Object rows = target.getValues().get(name);
			if (value instanceof DynamicObjectCollection && rows instanceof DynamicObjectCollection) {
				Map<Long, DynamicObject> currentRows = new HashMap<>();
				((DynamicObjectCollection) value).forEach(row -> currentRows.put(toLongId(row.getPkValue()), row));
				List<DynamicObject> savedRows = (DynamicObjectCollection) saved.getValues().get(name);
				for (int i = 0; i < savedRows.size(); i++) {
					DynamicObject currentRow = currentRows.get(toLongId(savedRows.get(i).getPkValue()));
					if (currentRow != null) {
						keepStored(((DynamicObjectCollection) rows).get(i), savedRows.get(i), currentRow);
					}
				}
			} else if (!(value instanceof DynamicObjectCollection) && (!saved.getValues().containsKey(name)
					|| sameValue(saved.getValues().get(name), origin.getValues().get(name)))) {
				target.getValues().put(name, value);
			}
		}
	}

	private static boolean sameValue(Object a, Object b) {
		a = a instanceof DynamicObject || a instanceof DynamicObject.Ref ? refId(a) : a;
		b = b instanceof DynamicObject || b instanceof DynamicObject.Ref ? refId(b) : b;
		return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
	}

	private static Long refId(Object ref) {
		return toLongId(ref instanceof DynamicObject.Ref ? ((DynamicObject.Ref) ref).getId() : ref);
	}

	/** Records on the object and its rows the stored state they now hold. */
	private static DynamicObject markOrigin(DynamicObject obj, DynamicObject stored) {
		obj.setOrigin(stored);
		for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
			if (entry.getValue() instanceof DynamicObjectCollection) {
				List<DynamicObject> storedRows = (DynamicObjectCollection) entry.getValue();
				List<DynamicObject> rows = obj.getDynamicObjectCollection(entry.getKey());
				for (int i = 0; i < storedRows.size() && i < rows.size(); i++) {
					markOrigin(rows.get(i), storedRows.get(i));
				}
			}
		}
		return obj;
	}

	public static void delete(String entityNumber, Object pk) {
		Long id = toLongId(pk);
		Map<Long, DynamicObject> objs = ENTITIES.get(entityNumber);
		if (objs != null && id != null && objs.remove(id) != null) {
			ENTITY_OF_ID.remove(id);
		}
	}

	/** A fresh copy of the stored object of an entity, or null. */
	public static DynamicObject load(String entityNumber, Object pk) {
		Long id = toLongId(pk);
		Map<Long, DynamicObject> objs = ENTITIES.get(entityNumber);
		DynamicObject stored = objs == null || id == null ? null : objs.get(id);
		return stored == null ? null : markOrigin(copy(stored, null), stored);
	}

	/** A fresh copy of the stored object of that id in whichever entity holds it, or null. */
	public static DynamicObject find(Object pk) {
		Long id = toLongId(pk);
		String entity = id == null ? null : ENTITY_OF_ID.get(id);
		return entity == null ? null : load(entity, id);
	}

	/** Fresh copies of every stored object of an entity, in the order they were first saved. */
	public static List<DynamicObject> loadAll(String entityNumber) {
		Map<Long, DynamicObject> objs = ENTITIES.get(entityNumber);
		List<DynamicObject> result = new ArrayList<>();
		if (objs != null) {
			objs.values().forEach(stored -> result.add(markOrigin(copy(stored, null), stored)));
		}
		return result;
	}

	/**
	 * The combinations of a bill with one row of each entry path that the given property paths
	 * cross (a bill with an empty entry gives one combination without a row there), kept where
	 * every filter holds. Each combination maps "" to the bill and each entry path to its row.
	 */
	public static List<Map<String, DynamicObject>> select(String entityNumber, List<String> paths, QFilter[] filters) {
		List<String> allPaths = new ArrayList<>(paths);
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					allPaths.addAll(filter.getProperties());
				}
			}
		}
		List<Map<String, DynamicObject>> result = new ArrayList<>();
		for (DynamicObject bill : loadAll(entityNumber)) {
			List<Map<String, DynamicObject>> contexts = new ArrayList<>();
			Map<String, DynamicObject> start = new LinkedHashMap<>();
			start.put("", bill);
			contexts.add(start);
			for (String entryPath : entryPaths(bill, allPaths)) {
				List<Map<String, DynamicObject>> expanded = new ArrayList<>();
				int dot = entryPath.lastIndexOf('.');
				String parentPath = dot < 0 ? "" : entryPath.substring(0, dot);
				for (Map<String, DynamicObject> context : contexts) {
					DynamicObject parent = context.get(parentPath);
					Object rows = parent == null ? null : parent.getValues().get(entryPath.substring(dot + 1));
					if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
						for (DynamicObject row : (DynamicObjectCollection) rows) {
							Map<String, DynamicObject> next = new LinkedHashMap<>(context);
							next.put(entryPath, row);
							expanded.add(next);
						}
					} else {
						Map<String, DynamicObject> next = new LinkedHashMap<>(context);
						next.put(entryPath, null);
						expanded.add(next);
					}
				}
				contexts = expanded;
			}
			for (Map<String, DynamicObject> context : contexts) {
				boolean match = true;
				for (int i = 0; filters != null && i < filters.length && match; i++) {
					match = filters[i] == null || filters[i].test(path -> valueOf(context, path));
				}
				if (match) {
					result.add(context);
				}
			}
		}
		return result;
	}

	/** The entry paths, parents first, that the property paths cross on this bill. */
	private static List<String> entryPaths(DynamicObject bill, List<String> paths) {
		List<String> entryPaths = new ArrayList<>();
		for (String path : paths) {
			String[] segments = path.trim().split("\\.");
			List<DynamicObject> level = new ArrayList<>();
			level.add(bill);
			String prefix = "";
			for (String segment : segments) {
				List<DynamicObject> rows = new ArrayList<>();
				for (DynamicObject obj : level) {
					Object value = obj.getValues().get(segment);
					if (value instanceof DynamicObjectCollection) {
						rows.addAll((DynamicObjectCollection) value);
					}
				}
				boolean isEntry = level.stream().anyMatch(obj -> obj.getValues().get(segment) instanceof DynamicObjectCollection);
				if (!isEntry) {
					break;
				}
				prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
				if (!entryPaths.contains(prefix)) {
					entryPaths.add(prefix);
				}
				level = rows;
			}
		}
		entryPaths.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
		return entryPaths;
	}

	/**
	 * The value of a property path in a combination: entry segments take the combination's row,
	 * reference segments walk to the referenced object, and a reference at the end gives its id.
	 */
	public static Object valueOf(Map<String, DynamicObject> context, String path) {
		String[] segments = path.trim().split("\\.");
		DynamicObject current = context.get("");
		String prefix = "";
		for (int i = 0; i < segments.length; i++) {
			String entryPath = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
			if (context.containsKey(entryPath)) {
				current = context.get(entryPath);
				prefix = entryPath;
				if (i == segments.length - 1) {
					return current == null ? null : current.getPkValue();
				}
				continue;
			}
			if (current == null) {
				return null;
			}
			if (i == segments.length - 2 && "id".equals(segments[i + 1])) {
				return current.get(segments[i] + "_id");
			}
			Object raw = current.getValues().get(segments[i]);
			if (i == segments.length - 1 && raw instanceof DynamicObject.Ref) {
				return ((DynamicObject.Ref) raw).getId();
			}
			Object value = current.get(segments[i]);
			if (i == segments.length - 1) {
				return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
			}
			current = value instanceof DynamicObject ? (DynamicObject) value : null;
		}
		return null;
	}

	/**
	 * A deep copy of an object with its entry rows; references are kept as ids, so the copy
	 * resolves them against the store when they are read.
	 */
	public static DynamicObject copy(DynamicObject src, Object parent) {
		DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
		copy.setParent(parent);
		for (Map.Entry<String, Object> entry : src.getValues().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				DynamicObjectType rowType = rows.getDynamicObjectType();
				DynamicObjectCollection copyRows = new DynamicObjectCollection(rowType, copy);
				rows.forEach(row -> copyRows.add(copy(row, copy)));
				copy.getValues().put(entry.getKey(), copyRows);
			} else if (value instanceof DynamicObject) {
				copy.getValues().put(entry.getKey(), new DynamicObject.Ref(((DynamicObject) value).getPkValue()));
			} else {
				copy.getValues().put(entry.getKey(), value);
			}
		}
		return copy;
	}
}
