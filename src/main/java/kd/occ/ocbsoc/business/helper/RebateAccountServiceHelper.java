package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;

/**
 * Rebate account updates of sale orders in the balance model: after a close or unclose, the
 * amount that it moved on each receipt row ({@code closerefundamount} of the rows of
 * {@code recentryentity}) is booked on the row's rebate account.
 */
public class RebateAccountServiceHelper {

	private RebateAccountServiceHelper() {
	}

	/**
	 * Books the close or unclose amounts of the orders' receipt rows on the rebate account pool.
	 * Nothing is booked unless the balance model is enabled.
	 *
	 * @param saleOrders    the sale orders whose close or unclose succeeded
	 * @param operationKey  pool update type to book, an AccountUpdateTypeEnum value (billClose or
	 *                      billUnClose)
	 * @param variables     further options of the caller; none is read
	 * @return one result per order booked, empty when nothing was booked
	 */
	public static List<ServiceResult> balanceUpdate(DynamicObject[] saleOrders, String operationKey, Map<String, Object> variables) {
		List<AccountRecord> records = new ArrayList<>();
		if (SysParamsUtil.isEnableBalModel()) {
			for (DynamicObject saleOrder : saleOrders) {
				for (DynamicObject recEntry : saleOrder.getDynamicObjectCollection("recentryentity")) {
					BigDecimal amount = recEntry.getBigDecimal("closerefundamount");
					if (amount.signum() != 0) {
						records.add(createAccountRecord(saleOrder, recEntry, operationKey, amount));
					}
				}
			}
		}
		return records.isEmpty() ? new ArrayList<>(0) : BizServiceHelper.batchUpdateRebateAccount(records);
	}

	private static AccountRecord createAccountRecord(DynamicObject saleOrder, DynamicObject recEntry, String updateType, BigDecimal amount) {
		AccountRecord record = new AccountRecord();
		record.setAccountUseModel(saleOrder.getString("accountusemodel"));
		record.setBillType("B");
		record.setBillEntity("ocbsoc_saleorder");
		record.setSourceBillNo(saleOrder.getString("billno"));
		record.setSourceBillId(DynamicObjectUtils.getPkValue(saleOrder));
		record.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntry));
		record.setChannelId(DynamicObjectUtils.getPkValue(saleOrder, "balancechannelid"));
		record.setAccountType(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
		record.setCurrencyId(DynamicObjectUtils.getPkValue(saleOrder, "settlecurrencyid"));
		record.setUpdateType(updateType);
		record.setUpdateOccupy(false);
		record.setAmount(amount);
		long saleChannelId = DynamicObjectUtils.getPkValue(saleOrder, "salechannelid");
		if (saleChannelId > 0) {
			record.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
			record.setReceiveChannelId(saleChannelId);
		} else {
			record.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
			record.setCustomerId(DynamicObjectUtils.getPkValue(saleOrder.getDynamicObject("balancechannelid"), "customer"));
			record.setOrgId(DynamicObjectUtils.getPkValue(saleOrder, "settleorgid"));
		}
		return record;
	}
}
