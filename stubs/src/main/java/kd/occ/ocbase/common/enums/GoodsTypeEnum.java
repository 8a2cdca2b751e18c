/*
 * Replacement of the base library's GoodsTypeEnum, written from its callers.
 */
package kd.occ.ocbase.common.enums;

/**
 * Item types by the id of their item type record ({@code itemtypeid} of an item): combined goods
 * have the item type id 2, a fixed id below the ids that the store generates.
 */
public enum GoodsTypeEnum {
	COMBINEGOODS("2");

	private final String value;

	GoodsTypeEnum(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}
}
