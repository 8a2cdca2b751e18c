/*
 * Replacement of the base library's OrderRecCheckResult, written from its callers.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;

/**
 * The receipt check of one sale order: whether the balance pays it, when money is controlled,
 * the amount still unreceived, the available balance and the amount to use.
 */
public class OrderRecCheckResult {

	private long orderId;
	private RecCheckStatusEnum recCheckStatus;
	private ControlTimeEnum updateMoneyTime;
	private BigDecimal unRecAmount = BigDecimal.ZERO;
	private BigDecimal availableBalanceAmount = BigDecimal.ZERO;
	private BigDecimal usedAmount = BigDecimal.ZERO;

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public RecCheckStatusEnum getRecCheckStatus() {
		return recCheckStatus;
	}

	public void setRecCheckStatus(RecCheckStatusEnum recCheckStatus) {
		this.recCheckStatus = recCheckStatus;
	}

	public ControlTimeEnum getUpdateMoneyTime() {
		return updateMoneyTime;
	}

	public void setUpdateMoneyTime(ControlTimeEnum updateMoneyTime) {
		this.updateMoneyTime = updateMoneyTime;
	}

	public BigDecimal getUnRecAmount() {
		return unRecAmount;
	}

	public void setUnRecAmount(BigDecimal unRecAmount) {
		this.unRecAmount = unRecAmount;
	}

	public BigDecimal getAvailableBalanceAmount() {
		return availableBalanceAmount;
	}

	public void setAvailableBalanceAmount(BigDecimal availableBalanceAmount) {
		this.availableBalanceAmount = availableBalanceAmount;
	}

	public BigDecimal getUsedAmount() {
		return usedAmount;
	}

	public void setUsedAmount(BigDecimal usedAmount) {
		this.usedAmount = usedAmount;
	}
}
