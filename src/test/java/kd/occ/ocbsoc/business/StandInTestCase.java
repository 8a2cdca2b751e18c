package kd.occ.ocbsoc.business;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base of the tests: empties the stand-in store and registrations before each test, and seeds
 * data through the platform's own API.
 */
public abstract class StandInTestCase {

	@Before
	public void resetStandIns() {
		Store.clear();
		OperationServiceHelper.clearValidators();
		PluginProxy.clearRegistered();
		RequestContext.get().setCurrUserId(1L);
	}

	/** A new object of the entity with the given property name and value pairs. */
	protected static DynamicObject newObject(String entityName, Object... nameValues) {
		return set(BusinessDataServiceHelper.newDynamicObject(entityName), nameValues);
	}

	/** Saves a new object of the entity with the given property name and value pairs. */
	protected static DynamicObject saveNew(String entityName, Object... nameValues) {
		return save(newObject(entityName, nameValues));
	}

	protected static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/** Adds a row to the entry of the object, with the given property name and value pairs. */
	protected static DynamicObject addRow(DynamicObject obj, String entryKey, Object... nameValues) {
		return set(obj.getDynamicObjectCollection(entryKey).addNew(), nameValues);
	}

	/** The stored copy of a saved bill. */
	protected static DynamicObject reload(DynamicObject obj) {
		return Store.load(obj.getDynamicObjectType().getName(), obj.getPkValue());
	}

	private static DynamicObject set(DynamicObject obj, Object... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2) {
			obj.set((String) nameValues[i], nameValues[i + 1]);
		}
		return obj;
	}
}
