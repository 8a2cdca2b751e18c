/*
 * Replacement of the base library's Checked, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Checked flag values, such as the {@code enable} property of warehouses and locations: yes "1".
 * {@link #toString()} gives the value.
 */
public enum Checked {
	YES("1");

	private final String value;

	Checked(String value) {
		this.value = value;
	}

	/** The stored value. */
	@Override
	public String toString() {
		return value;
	}
}
