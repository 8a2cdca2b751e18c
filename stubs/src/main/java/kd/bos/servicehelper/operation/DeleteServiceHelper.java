/*
 * Stand-in of the host platform's direct delete: removes the bills that the filters select from
 * the stand-in store at once.
 */
package kd.bos.servicehelper.operation;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id", filters);
		for (DynamicObject bill : bills) {
			Store.delete(entityName, bill.getPkValue());
		}
		return bills.length;
	}
}
