/*
 * Replacement of the base library's MoveDirectEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Stock move directions sent to the lot and serial services: from the source bill "1".
 */
public enum MoveDirectEnum {
	MOVEDIRECT_SRC("1");

	private final String value;

	MoveDirectEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
