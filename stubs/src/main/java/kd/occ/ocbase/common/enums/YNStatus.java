/*
 * Replacement of the base library's YNStatus, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Yes/no status values, such as an advance order row's {@code entrystatus}: no "N". {@link
 * #toString()} gives the value.
 */
public enum YNStatus {
	NO("N");

	private final String value;

	YNStatus(String value) {
		this.value = value;
	}

	/** The stored value. */
	@Override
	public String toString() {
		return value;
	}
}
