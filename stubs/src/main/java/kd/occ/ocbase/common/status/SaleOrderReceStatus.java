/*
 * Replacement of the base library's SaleOrderReceStatus, written from its callers.
 */
package kd.occ.ocbase.common.status;

/**
 * Pay status values of a sale order ({@code paystatus}): not received "A", received "B".
 */
public enum SaleOrderReceStatus {
	NO_RECE("A"), ALREADY_RECE("B");

	private final String value;

	SaleOrderReceStatus(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getFlagStr() {
		return value;
	}
}
