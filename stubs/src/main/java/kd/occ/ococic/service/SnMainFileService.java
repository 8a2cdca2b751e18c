/*
 * Replacement of the other application's service SnMainFileService (main serial number files),
 * written from its callers; it keeps its records in the stand-in store.
 */
package kd.occ.ococic.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * Main serial number files. A file is a record of entity {@code ococic_snmainfile} holding the
 * request's values as properties ({@code number}, {@code materialid}, {@code snstatus},
 * {@code lotid}, {@code billentityid}, {@code billid}, {@code billentryid}, ...).
 */
public class SnMainFileService {

	/**
	 * Creates one main serial file per request.
	 *
	 * @param snMainFiles the requests
	 * @return per request: snmainfilenumber, billentryid and snmainfileid
	 */
	public List<JSONObject> saveSnMainFile(List<JSONObject> snMainFiles) {
		return BillRecords.save("ococic_snmainfile", snMainFiles, "snmainfilenumber", "snmainfileid");
	}

	/**
	 * Removes the main serial files of the given bills.
	 *
	 * @param billIds    bill ids
	 * @param billEntity entity number of the bills
	 */
	public void deleteSnMainFile(List<Long> billIds, String billEntity) {
		BillRecords.delete("ococic_snmainfile", billIds, billEntity);
	}
}
