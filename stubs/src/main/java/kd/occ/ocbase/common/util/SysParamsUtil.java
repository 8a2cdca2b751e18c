/*
 * Replacement of the base library's SysParamsUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters of the channel applications. They are records of entity
 * {@code ocbase_sysparam} with the boolean properties {@code userebateamount} (use rebate
 * amounts) and {@code enablebalmodel} (balance model); a parameter is on when a record has it
 * set, and off when there is no such record.
 */
public class SysParamsUtil {

	/** Whether rebate amounts are used. */
	public static boolean isUseRebateAmount() {
		return isOn("userebateamount");
	}

	/** Whether the balance model is enabled. */
	public static boolean isEnableBalModel() {
		return isOn("enablebalmodel");
	}

	private static boolean isOn(String property) {
		return QueryServiceHelper.exists("ocbase_sysparam", new QFilter(property, "=", true).toArray());
	}
}
