/*
 * Replacement of the base library's CloseStatus, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Close status values of bills and rows ({@code closestatus}, {@code rowclosestatus}, {@code
 * entryclosestatus}): normal "A", closed "B". {@link #toString()} gives the value.
 */
public enum CloseStatus {
	NORMAL("A"), CLOSED("B");

	private final String value;

	CloseStatus(String value) {
		this.value = value;
	}

	/** The stored value. */
	@Override
	public String toString() {
		return value;
	}
}
