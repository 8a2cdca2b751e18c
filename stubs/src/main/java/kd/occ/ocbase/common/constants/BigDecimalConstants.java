/*
 * Replacement of the base library's BigDecimalConstants, written from its callers.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * BigDecimal constants.
 */
public class BigDecimalConstants {

	/** One hundred, the divisor of a percent. */
	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
