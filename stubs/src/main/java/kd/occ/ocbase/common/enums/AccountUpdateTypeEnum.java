/*
 * Replacement of the base library's AccountUpdateTypeEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Account update types of an account record: occupy "1", release the occupation "2", use "3",
 * release the use "4", bill close "5", bill unclose "6".
 */
public enum AccountUpdateTypeEnum {
	amountOccupy("1"), amountRelease("2"), useAmount("3"), useAmountRelease("4"), billClose("5"), billUnClose("6");

	private final String value;

	AccountUpdateTypeEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
