/*
 * Replacement of the other application's service Occba_RebateAccountPoolService (rebate account
 * pool), written from its callers; it keeps its records in the stand-in store.
 */
package kd.occ.occba.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;

/**
 * The rebate account pool. Each account is a record of entity {@code occba_rebateaccountpool}
 * with {@code accounttype} (the money account), {@code currency}, and either {@code channel} (the
 * balance channel) and {@code salechannel} for a sale channel's pool, or {@code org} (settlement
 * org) and {@code customer} with no {@code salechannel} for the pool of an org and a customer;
 * its amounts are {@code balance}, {@code occupyamount} and {@code usedamount}, and what is
 * available is balance − occupyamount − usedamount.
 */
public class RebateAccountPoolService {

	/** Entity number of the pool accounts. */
	public static final String POOL_ENTITY = "occba_rebateaccountpool";

	/**
	 * Applies account records, bill by bill: occupy, release the occupation, use (moving up to the
	 * amount out of the occupation when the record updates the occupation), release the use (back
	 * into the occupation when it updates the occupation), bill close (releases use) and bill
	 * unclose (uses again). A bill whose records need more than is available, or name an account
	 * that does not exist, changes nothing and fails.
	 *
	 * @param accountRecords the records
	 * @return one result per source bill, with the bill id and, on failure, the message
	 */
	public List<ServiceResult> batchUpdateRebateAccountList(List<AccountRecord> accountRecords) {
		return apply(accountRecords, false);
	}

	/**
	 * Checks, without changing the pool, whether each bill could occupy the amounts of its
	 * records.
	 *
	 * @param accountRecords the records
	 * @return one result per source bill
	 */
	public List<ServiceResult> checkAccountOccupy(List<AccountRecord> accountRecords) {
		return apply(accountRecords, true);
	}

	/**
	 * The available amount of an account: of the sale channel's pool when a sale channel is given,
	 * else of the org and customer pool; zero when the account does not exist.
	 */
	public BigDecimal getAvailableBalance(long orgId, long customerId, long channelId, long saleChannelId, long currencyId, long accountId) {
		DynamicObject pool = findPool(accountId, currencyId, saleChannelId > 0, channelId, saleChannelId, orgId, customerId);
		return pool == null ? BigDecimal.ZERO : available(pool);
	}

	private List<ServiceResult> apply(List<AccountRecord> accountRecords, boolean checkOccupyOnly) {
		Map<Long, List<AccountRecord>> billRecords = accountRecords.stream()
				.collect(Collectors.groupingBy(AccountRecord::getSourceBillId, LinkedHashMap::new, Collectors.toList()));
		List<ServiceResult> results = new ArrayList<>(billRecords.size());
		for (Map.Entry<Long, List<AccountRecord>> entry : billRecords.entrySet()) {
			Map<Object, DynamicObject> pools = new LinkedHashMap<>();
			String error = null;
			for (AccountRecord record : entry.getValue()) {
				if (record.getAmount() == null || record.getAmount().signum() == 0) {
					continue;
				}
				DynamicObject found = findPool(record.getAccountType(), record.getCurrencyId(), AccountPoolTypeEnum.CHANNEL.getValue().equals(record.getPoolType()),
						record.getChannelId(), record.getReceiveChannelId(), record.getOrgId(), record.getCustomerId());
				if (found == null) {
					error = String.format("单据%s的返利账户%d不存在", record.getSourceBillNo(), record.getAccountType());
					break;
				}
				DynamicObject pool = pools.computeIfAbsent(found.getPkValue(), k -> found);
				error = update(pool, checkOccupyOnly ? AccountUpdateTypeEnum.amountOccupy.getValue() : record.getUpdateType(), record);
				if (error != null) {
					break;
				}
			}
			ServiceResult result = new ServiceResult();
			result.setBillId(entry.getKey());
			if (error != null) {
				result.setSuccess(false);
				result.setErrorMsg(error);
			} else if (!checkOccupyOnly && !pools.isEmpty()) {
				SaveServiceHelper.save(pools.values().toArray(new DynamicObject[0]));
			}
			results.add(result);
		}
		return results;
	}

	private static String update(DynamicObject pool, String updateType, AccountRecord record) {
		BigDecimal amount = record.getAmount();
		boolean updateOccupy = record.isUpdateOccupy();
		BigDecimal occupied = pool.getBigDecimal("occupyamount");
		BigDecimal used = pool.getBigDecimal("usedamount");
		BigDecimal occupyChange = BigDecimal.ZERO;
		BigDecimal useChange = BigDecimal.ZERO;
		if (AccountUpdateTypeEnum.amountOccupy.getValue().equals(updateType)) {
			occupyChange = amount;
		} else if (AccountUpdateTypeEnum.amountRelease.getValue().equals(updateType)) {
			occupyChange = amount.min(occupied).negate();
		} else if (AccountUpdateTypeEnum.useAmount.getValue().equals(updateType) || AccountUpdateTypeEnum.billUnClose.getValue().equals(updateType)) {
			useChange = amount;
			occupyChange = updateOccupy && AccountUpdateTypeEnum.useAmount.getValue().equals(updateType) ? amount.min(occupied).negate() : BigDecimal.ZERO;
		} else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equals(updateType) || AccountUpdateTypeEnum.billClose.getValue().equals(updateType)) {
			useChange = amount.min(used).negate();
			occupyChange = updateOccupy && AccountUpdateTypeEnum.useAmountRelease.getValue().equals(updateType) ? useChange.negate() : BigDecimal.ZERO;
		} else {
			return String.format("单据%s的账户更新类型%s无效", record.getSourceBillNo(), updateType);
		}
		BigDecimal need = occupyChange.add(useChange);
		BigDecimal available = available(pool);
		if (need.signum() > 0 && need.compareTo(available) > 0) {
			return String.format("单据%s需占用返利账户%d金额%s，可用余额仅%s",
					record.getSourceBillNo(), record.getAccountType(), need.toPlainString(), available.toPlainString());
		}
		pool.set("occupyamount", occupied.add(occupyChange));
		pool.set("usedamount", used.add(useChange));
		return null;
	}

	private static BigDecimal available(DynamicObject pool) {
		return pool.getBigDecimal("balance").subtract(pool.getBigDecimal("occupyamount")).subtract(pool.getBigDecimal("usedamount"));
	}

	private static DynamicObject findPool(long accountId, long currencyId, boolean channelPool, long channelId, long saleChannelId, long orgId, long customerId) {
		QFilter filter = new QFilter("accounttype", "=", accountId).and("currency", "=", currencyId);
		if (channelPool) {
			filter.and("channel", "=", channelId).and("salechannel", "=", saleChannelId);
		} else {
			filter.and("salechannel", "=", 0L).and("org", "=", orgId).and("customer", "=", customerId);
		}
		return BusinessDataServiceHelper.loadSingle(POOL_ENTITY, "id", filter.toArray());
	}
}
