/*
 * Replacement of the base library's CodeRuleUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.data.Store;

/**
 * Code rule helpers.
 */
public class CodeRuleUtil {

	/**
	 * Takes the next bill number of an entity's code rule, from the same sequence as the save
	 * operation, so numbers taken here and numbers given at save never repeat.
	 *
	 * @param entityNumber the entity number
	 * @return the bill number
	 */
	public static String readCodeRule(String entityNumber) {
		return Store.nextBillNo(entityNumber);
	}
}
