/*
 * Stand-in of the host platform's form data model: holds one DynamicObject. Without field
 * metadata, the entry of a field named with a row index is the first entry of the data whose row
 * of that index has the field.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModel implements IDataModel {

	private DynamicObject data;

	public DataModel(DynamicObject data) {
		this.data = data;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public void createNewData(DynamicObject data) {
		this.data = data;
	}

	@Override
	public Object getValue(String name) {
		return data.get(name);
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		for (Object value : data.getValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				if (rowIndex >= 0 && rowIndex < rows.size() && rows.get(rowIndex).containsProperty(name)) {
					return rows.get(rowIndex).get(name);
				}
			}
		}
		return null;
	}
}
