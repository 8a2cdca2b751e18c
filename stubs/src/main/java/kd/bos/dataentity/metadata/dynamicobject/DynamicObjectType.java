/*
 * Stand-in of the host platform's dynamic object type: a name (the entity number of a bill or
 * base data, the entry key of an entry row) and, for an entry type, its parent type. Types are
 * made on demand by name, no metadata is needed.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	private final String name;
	private final DynamicObjectType parent;
	private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

	protected DynamicObjectType(String name, DynamicObjectType parent) {
		this.name = name;
		this.parent = parent;
	}

	/** The type of a bill or base data of the given entity number. */
	public static DynamicObjectType of(String entityNumber) {
		return TYPES.computeIfAbsent(entityNumber, n -> new kd.bos.entity.MainEntityType(n));
	}

	/** The type of the rows of the given entry of this type. */
	public DynamicObjectType getEntryType(String entryKey) {
		return entryTypes.computeIfAbsent(entryKey, k -> new DynamicObjectType(k, this));
	}

	public String getName() {
		return name;
	}

	/** The table name of the type, used to ask for new ids. */
	public String getAlias() {
		return "T_" + getEntityNumber().toUpperCase();
	}

	/** The entity number of the bill this type belongs to. */
	public String getEntityNumber() {
		return parent == null ? name : parent.getEntityNumber();
	}
}
