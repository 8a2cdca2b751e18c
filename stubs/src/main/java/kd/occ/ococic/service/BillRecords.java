/*
 * Part of the replacements of the other application's services LotService and
 * SnMainFileService: the records they create from bills, kept in the stand-in store.
 */
package kd.occ.ococic.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records made from bill rows: each keeps the request's values as properties and is found
 * again by {@code billentityid} and {@code billid}.
 */
final class BillRecords {

	private BillRecords() {
	}

	/** Saves one record per request; answers its number and id under the given keys, and its billentryid. */
	static List<JSONObject> save(String entity, List<JSONObject> requests, String numberKey, String idKey) {
		List<JSONObject> results = new ArrayList<>(requests.size());
		for (JSONObject request : requests) {
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
			request.forEach(record::set);
			SaveServiceHelper.save(new DynamicObject[]{record});
			JSONObject result = new JSONObject();
			result.put(numberKey, request.get("number"));
			result.put("billentryid", request.get("billentryid"));
			result.put(idKey, record.getPkValue());
			results.add(result);
		}
		return results;
	}

	/** Removes the records of the given bills of an entity. */
	static void delete(String entity, List<Long> billIds, String billEntity) {
		DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("billentityid", "=", billEntity)});
	}
}
