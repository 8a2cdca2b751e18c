package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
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
                        AccountRecord record = SaleOrderHelper.createAccountRecord(saleOrder, recEntry, false);
                        record.setUpdateType(operationKey);
                        record.setUpdateOccupy(false);
                        record.setAmount(amount);
                        records.add(record);
                    }
                }
            }
        }
        return records.isEmpty() ? new ArrayList<>(0) : BizServiceHelper.batchUpdateRebateAccount(records);
    }
}
