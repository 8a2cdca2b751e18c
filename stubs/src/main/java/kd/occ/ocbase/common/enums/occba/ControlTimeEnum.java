/*
 * Replacement of the base library's ControlTimeEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * When money is controlled ({@code updatemoneytime} of a sale order, and the third part of a
 * money-use setting): at submit "1", at audit "2".
 */
public enum ControlTimeEnum {
	SUBMIT("1"), AUDIT("2");

	private final String value;

	ControlTimeEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
