/*
 * Replacement of the base library's RecCheckStatusEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Result of a sale order's receipt check: paid (the balance covers the order) or not paid.
 */
public enum RecCheckStatusEnum {
	PAYMENT, UNPAYMENT;
}
