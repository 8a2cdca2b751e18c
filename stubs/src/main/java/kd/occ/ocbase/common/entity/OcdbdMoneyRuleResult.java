/*
 * Replacement of the base library's OcdbdMoneyRuleResult, written from its callers.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * The money rule that applies to a sale order: enabled flag, the rate (percent) of the order
 * amount that rebates may cover, and a fixed amount.
 */
public class OcdbdMoneyRuleResult {

	private String enable;
	private BigDecimal amountRate = BigDecimal.ZERO;
	private BigDecimal amount = BigDecimal.ZERO;

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public BigDecimal getAmountRate() {
		return amountRate;
	}

	public void setAmountRate(BigDecimal amountRate) {
		this.amountRate = amountRate;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
