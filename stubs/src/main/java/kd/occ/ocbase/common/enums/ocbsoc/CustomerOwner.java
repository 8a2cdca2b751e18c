/*
 * Replacement of the base library's CustomerOwner, written from its callers.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * Customer owner of a return order bill type: the enterprise (group) "A".
 */
public enum CustomerOwner {
	ENTERPRISE("A");

	private final String value;

	CustomerOwner(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
