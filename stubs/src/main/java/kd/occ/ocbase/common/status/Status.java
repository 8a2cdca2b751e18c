/*
 * Replacement of the base library's Status, written from its callers.
 */
package kd.occ.ocbase.common.status;

/**
 * Data status values ({@code billstatus} of bills, {@code status} of base data): audited "C".
 * {@link #toString()} gives the value.
 */
public enum Status {
	AUDITED("C");

	private final String value;

	Status(String value) {
		this.value = value;
	}

	/** The stored value. */
	@Override
	public String toString() {
		return value;
	}
}
