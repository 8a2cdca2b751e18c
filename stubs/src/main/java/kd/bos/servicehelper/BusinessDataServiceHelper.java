/*
 * Stand-in of the host platform's business data service over the stand-in store. The field list
 * of a load is ignored: every load gives whole fresh copies whose references resolve when read.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		DynamicObject obj = new DynamicObject(DynamicObjectType.of(entityName));
		obj.set("id", 0L);
		return obj;
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> bills = new LinkedHashMap<>();
		for (Map<String, DynamicObject> context : Store.select(entityName, new ArrayList<>(), filters)) {
			DynamicObject bill = context.get("");
			bills.putIfAbsent(bill.getPkValue(), bill);
		}
		List<DynamicObject> result = new ArrayList<>(bills.values());
		QueryServiceHelper.sort(result, orderBy);
		return result.toArray(new DynamicObject[0]);
	}

	/** The stored objects of the given pks, each once, as the host reads them with one query. */
	public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (Object pk : pkArray) {
			DynamicObject obj = Store.load(type.getName(), pk);
			if (obj != null) {
				result.putIfAbsent(obj.getPkValue(), obj);
			}
		}
		return result.values().toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objs = load(entityName, selectProperties, filters);
		return objs.length == 0 ? null : objs[0];
	}

	public static void loadRefence(Object[] objs, IDataEntityType type) {
		BusinessDataReader.loadRefence(objs, type);
	}
}
