/*
 * Stand-in of the host platform's data reader: fills each reference of the given objects, and of
 * their entry rows, with the stored object of its id.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

	public static void loadRefence(Object[] objs, IDataEntityType type) {
		for (Object obj : objs) {
			if (obj instanceof DynamicObject) {
				fill((DynamicObject) obj);
			}
		}
	}

	private static void fill(DynamicObject obj) {
		for (Map.Entry<String, Object> value : new ArrayList<>(obj.getValues().entrySet())) {
			if (value.getValue() instanceof DynamicObject.Ref) {
				obj.get(value.getKey());
			} else if (value.getValue() instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value.getValue()).forEach(BusinessDataReader::fill);
			}
		}
	}
}
