/*
 * Replacement of the base library's CustomerParamsUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Customer parameters per sale org. They are records of entity {@code ocbase_customerparam}
 * with the properties {@code saleorgid} (reference to the sale org), {@code isautosign}
 * (boolean: delivery records are signed automatically), {@code signovertime} (integer: hours
 * after creation before the automatic sign) and {@code isinventorymatch} (boolean: order lines
 * are matched against shared inventory).
 */
public class CustomerParamsUtil {

	/**
	 * The automatic sign settings: one row per record with {@code isautosign} set, holding
	 * {@code saleorgid} (the org's id) and {@code signovertime}.
	 *
	 * @return the rows
	 */
	public static DynamicObjectCollection getAutoSignOverTime() {
		return QueryServiceHelper.query("ocbase_customerparam", "saleorgid,signovertime",
				new QFilter("isautosign", "=", true).toArray());
	}

	/**
	 * Whether a sale org matches order lines against shared inventory.
	 *
	 * @param saleOrgId the sale org id
	 * @return true when a record of the org has {@code isinventorymatch} set
	 */
	public static boolean isInventoryMatch(long saleOrgId) {
		QFilter filter = new QFilter("saleorgid", "=", saleOrgId);
		filter.and("isinventorymatch", "=", true);
		return QueryServiceHelper.exists("ocbase_customerparam", filter.toArray());
	}
}
