/*
 * Replacement of the base library's StatusEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Bill status values (property {@code billstatus}): draft "A", submitted "B", audited "C", and
 * pre-submitted "G", a value outside the "A".."F" range that sale orders use.
 */
public enum StatusEnum {
	DRAFT("A"), SUBMIT("B"), AUDIT("C"), PRESUBMIT("G");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
