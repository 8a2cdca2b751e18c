/*
 * Replacement of the other application's service SharedInventoryService (shared inventory),
 * written from its callers; it keeps its records in the stand-in store.
 */
package kd.occ.ococic.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Matching of order lines to a distribution warehouse. Inventory is records of entity
 * {@code ocic_inventory}: {@code saleorg}, {@code warehouse}, {@code material}, {@code auxpty}
 * (ids or references; no aux property matches any) and {@code baseqty} (available base
 * quantity).
 */
public class SharedInventoryService {

	/** Inventory status of a request that a warehouse covers. */
	public static final String INVSTATUS_MATCHED = "A";
	/** Inventory status of a request that no warehouse covers. */
	public static final String INVSTATUS_SHORT = "B";

	/**
	 * Matches each request (saleOrgId, materialId, auxPtyID, baseUnitQty, customerKey) to the
	 * first warehouse of the sale org whose available base quantity of the material covers it.
	 *
	 * @param requests the requests
	 * @return per request: customerKey, invstatus (A matched, B short) and warehouseId (0 when short)
	 */
	public List<JSONObject> matchDistributionWarehouse(List<JSONObject> requests) {
		List<JSONObject> results = new ArrayList<>(requests.size());
		for (JSONObject request : requests) {
			QFilter filter = new QFilter("saleorg", "=", request.getLongValue("saleOrgId"))
					.and("material", "=", request.getLongValue("materialId"))
					.and("baseqty", ">=", request.getBigDecimal("baseUnitQty") == null ? BigDecimal.ZERO : request.getBigDecimal("baseUnitQty"));
			if (request.getLongValue("auxPtyID") > 0) {
				filter.and("auxpty", "=", request.getLongValue("auxPtyID"));
			}
			DynamicObject inventory = BusinessDataServiceHelper.loadSingle("ocic_inventory", "warehouse", filter.toArray());
			JSONObject result = new JSONObject();
			result.put("customerKey", request.get("customerKey"));
			result.put("invstatus", inventory == null ? INVSTATUS_SHORT : INVSTATUS_MATCHED);
			result.put("warehouseId", inventory == null ? 0L : inventory.getLong("warehouse_id"));
			results.add(result);
		}
		return results;
	}
}
