/*
 * Replacement of the base library's Enable, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Enabled flag values, such as the {@code enabled} property of a conversion rule ({@code
 * botp_crlist}): enabled "1". {@link #toString()} gives the value.
 */
public enum Enable {
	ENABLE("1");

	private final String value;

	Enable(String value) {
		this.value = value;
	}

	/** The stored value. */
	@Override
	public String toString() {
		return value;
	}
}
