/*
 * Replacement of the base library's ChannelSupplyRelation, written from its callers.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * Supply relation values of a bill ({@code supplyrelation}): supplied by the sale org "A",
 * supplied by a sale channel "B". {@link #toString()} gives the value as well.
 */
public enum ChannelSupplyRelation {
	SUPPLY_ORG("A"), SUPPLY_CHANNEL("B");

	private final String value;

	ChannelSupplyRelation(String value) {
		this.value = value;
	}

	/** The stored value. */
	public String getValue() {
		return value;
	}

	/** The stored value, as {@link #getValue()}. */
	@Override
	public String toString() {
		return value;
	}
}
