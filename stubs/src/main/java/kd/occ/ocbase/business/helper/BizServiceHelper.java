/*
 * Replacement of the base library's BizServiceHelper, written from its callers.
 */
package kd.occ.ocbase.business.helper;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;

/**
 * Calls of the rebate account pool service (occ / occba / Occba_RebateAccountPoolService).
 */
public class BizServiceHelper {

	/**
	 * Applies account records to the rebate account pool.
	 *
	 * @param accountRecordList the records
	 * @return one result per source bill
	 */
	@SuppressWarnings("unchecked")
	public static List<ServiceResult> batchUpdateRebateAccount(List<AccountRecord> accountRecordList) {
		return (List<ServiceResult>) DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService",
				"batchUpdateRebateAccountList", accountRecordList);
	}

	/**
	 * Checks, without changing the pool, whether each sale order could occupy the amounts of its
	 * records.
	 *
	 * @param accountRecordList the records, one per receipt row
	 * @return one result per source bill
	 */
	@SuppressWarnings("unchecked")
	public static List<ServiceResult> getSaleOrderAccountOccupyResult(List<AccountRecord> accountRecordList) {
		return (List<ServiceResult>) DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService",
				"checkAccountOccupy", accountRecordList);
	}
}
