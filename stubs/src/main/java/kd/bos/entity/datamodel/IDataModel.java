/*
 * Stand-in of the host platform's form data model: the bill or base data shown by a form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	/** Replaces the data of the model with the given object. */
	void createNewData(DynamicObject data);

	Object getValue(String name);

	/** The value of a field on the row of that index of the entry whose rows have the field. */
	Object getValue(String name, int rowIndex);
}
