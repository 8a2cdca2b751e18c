/*
 * Replacement of the base library's ReturnOrderHelper, written from its callers.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;

/**
 * Return order bill type parameters. They are records of entity {@code ocbsoc_returnbilltypeparam}
 * with {@code billtype} (bill type id or reference), {@code customerowner} (a
 * {@link CustomerOwner} value) and the entry {@code entryentity} of allowed business types
 * ({@code isenable}, {@code biztypenumber}).
 */
public class ReturnOrderHelper {

	/**
	 * The customer owner of a return order bill type.
	 *
	 * @param billTypeId bill type
	 * @return the owner, null when the bill type has no parameter or no known owner
	 */
	public static CustomerOwner getCustomerOwner(long billTypeId) {
		Object owner = getReturnOrderBillTypeParameter(billTypeId, "customerowner");
		for (CustomerOwner customerOwner : CustomerOwner.values()) {
			if (customerOwner.getValue().equals(owner)) {
				return customerOwner;
			}
		}
		return null;
	}

	/**
	 * One value of a return order bill type's parameter.
	 *
	 * @param billTypeId bill type
	 * @param key        property or entry key, such as entryentity
	 * @return its value (an entry as its DynamicObjectCollection), null without a parameter
	 */
	public static Object getReturnOrderBillTypeParameter(long billTypeId, String key) {
		DynamicObject parameter = BusinessDataServiceHelper.loadSingle("ocbsoc_returnbilltypeparam", key, new QFilter("billtype", "=", billTypeId).toArray());
		return parameter == null ? null : parameter.get(key);
	}
}
