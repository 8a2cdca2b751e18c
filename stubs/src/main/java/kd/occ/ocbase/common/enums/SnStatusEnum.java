/*
 * Replacement of the base library's SnStatusEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Serial number status values sent to the serial service: on the way "2".
 */
public enum SnStatusEnum {
	ONWAY("2");

	private final String value;

	SnStatusEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
