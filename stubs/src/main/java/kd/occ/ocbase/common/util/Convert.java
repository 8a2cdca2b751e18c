/*
 * Replacement of the base library's Convert, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

/**
 * Value conversions.
 */
public class Convert {

	/**
	 * A value as a BigDecimal: a BigDecimal as it is, a number or numeric text converted, null or
	 * empty text as zero.
	 *
	 * @param value the value
	 * @return the decimal
	 */
	public static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String text = value == null ? "" : value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}
}
