/*
 * Stand-in of the host platform's entry collection: the rows of one entry of a bill or of a row,
 * or the plain rows of a query. Each row knows the row or bill it belongs to.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	void setParent(Object parent) {
		this.parent = parent;
		forEach(row -> row.setParent(parent));
	}

	/** Adds a new row with the next seq and, as on the host until it is saved, the id 0. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		row.set("id", 0L);
		row.set("seq", size() + 1);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		if (parent != null) {
			row.setParent(parent);
		}
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(this::add);
		return !rows.isEmpty();
	}
}
