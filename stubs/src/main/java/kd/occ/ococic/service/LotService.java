/*
 * Replacement of the other application's service LotService (lots), written from its callers;
 * it keeps its records in the stand-in store.
 */
package kd.occ.ococic.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * Lots. A lot is a record of entity {@code ocic_lot} holding the request's values as properties
 * ({@code number}, {@code itemid}, {@code materialid}, {@code billentityid}, {@code billid},
 * {@code billentryid}, ...).
 */
public class LotService {

	/**
	 * Creates one lot per request.
	 *
	 * @param lots the requests
	 * @return per request: lotnumber, billentryid and lotid
	 */
	public List<JSONObject> saveLot(List<JSONObject> lots) {
		return BillRecords.save("ocic_lot", lots, "lotnumber", "lotid");
	}

	/**
	 * Removes the lots of the given bills.
	 *
	 * @param billIds    bill ids
	 * @param billEntity entity number of the bills
	 */
	public void deleteLot(List<Long> billIds, String billEntity) {
		BillRecords.delete("ocic_lot", billIds, billEntity);
	}
}
