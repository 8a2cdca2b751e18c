/*
 * Replacement of the base library's SaleOrderStatus, written from its callers.
 */
package kd.occ.ocbase.common.status;

/**
 * Sale order status values ({@code billstatus}): draft "A".
 */
public enum SaleOrderStatus {
	DRAFT("A");

	private final String value;

	SaleOrderStatus(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
