/*
 * Stand-in of the host platform's direct save: writes the objects to the stand-in store at once,
 * with no operation rules.
 */
package kd.bos.servicehelper.operation;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.save(obj);
		}
		return dataEntities;
	}

	public static void update(DynamicObject dataEntity) {
		Store.save(dataEntity);
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}
}
