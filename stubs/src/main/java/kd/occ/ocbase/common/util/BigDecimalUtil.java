/*
 * Replacement of the base library's BigDecimalUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BigDecimal helpers.
 */
public class BigDecimalUtil {

	/**
	 * The decimal value of a property, zero when the object or the value is absent.
	 *
	 * @param dynObj   the object, may be null
	 * @param property the property name
	 * @return the value or zero
	 */
	public static BigDecimal getNullToZero(DynamicObject dynObj, String property) {
		return dynObj == null ? BigDecimal.ZERO : dynObj.getBigDecimal(property);
	}
}
