/*
 * Replacement of the base library's AccountPoolTypeEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Rebate account pool types of an account record: the sale channel's pool "1", the pool of
 * settlement org and customer "2".
 */
public enum AccountPoolTypeEnum {
	CHANNEL("1"), BRANDS("2");

	private final String value;

	AccountPoolTypeEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
