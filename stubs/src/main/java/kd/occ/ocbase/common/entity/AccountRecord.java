/*
 * Replacement of the base library's AccountRecord, written from its callers.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One change of a rebate account that a bill asks the account pool to apply: the account
 * (pool type, account type, channel or org and customer, currency), the update type, the amount
 * and the source bill and receipt row. The values of pool and update type are those of
 * {@link kd.occ.ocbase.common.enums.AccountPoolTypeEnum} and
 * {@link kd.occ.ocbase.common.enums.AccountUpdateTypeEnum}.
 */
public class AccountRecord {

	private String billType;
	private String billEntity;
	private String sourceBillNo;
	private long sourceBillId;
	private long sourceEntryId;
	private String poolType;
	private long accountType;
	private long channelId;
	private long receiveChannelId;
	private long customerId;
	private long orgId;
	private long currencyId;
	private BigDecimal amount = BigDecimal.ZERO;
	private String updateType;
	private boolean updateOccupy = true;
	private String accountUseModel;
	private List<ItemSup> supList = new ArrayList<>();

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getBillEntity() {
		return billEntity;
	}

	public void setBillEntity(String billEntity) {
		this.billEntity = billEntity;
	}

	public String getSourceBillNo() {
		return sourceBillNo;
	}

	public void setSourceBillNo(String sourceBillNo) {
		this.sourceBillNo = sourceBillNo;
	}

	public long getSourceBillId() {
		return sourceBillId;
	}

	public void setSourceBillId(long sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	public long getSourceEntryId() {
		return sourceEntryId;
	}

	public void setSourceEntryId(long sourceEntryId) {
		this.sourceEntryId = sourceEntryId;
	}

	public String getPoolType() {
		return poolType;
	}

	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}

	public long getAccountType() {
		return accountType;
	}

	public void setAccountType(long accountType) {
		this.accountType = accountType;
	}

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	public long getReceiveChannelId() {
		return receiveChannelId;
	}

	public void setReceiveChannelId(long receiveChannelId) {
		this.receiveChannelId = receiveChannelId;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public boolean isUpdateOccupy() {
		return updateOccupy;
	}

	public void setUpdateOccupy(boolean updateOccupy) {
		this.updateOccupy = updateOccupy;
	}

	public String getAccountUseModel() {
		return accountUseModel;
	}

	public void setAccountUseModel(String accountUseModel) {
		this.accountUseModel = accountUseModel;
	}

	public void setSupList(List<ItemSup> supList) {
		this.supList = supList;
	}
}
