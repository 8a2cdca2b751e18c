/*
 * Replacement of the other application's service ReserveService (reserve), written from its
 * callers; it keeps its records in the stand-in store.
 */
package kd.scmc.sbs.service;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reserve of bill rows. A reserve is a record of entity {@code sbs_reserverecord} with
 * {@code billentity}, {@code billdetailid} (the reserved row's id) and {@code released} (true
 * while released by an operation, whose key is kept in {@code releaseop}).
 */
public class ReserveService {

	/**
	 * Releases the reserves of the given rows.
	 *
	 * @param billEntity entity number of the bill
	 * @param opKey      operation key that releases
	 * @param idsJson    JSON array of the row ids
	 */
	public void doReleaseReserveByEntryIds(String billEntity, String opKey, String idsJson) {
		setReleased(billEntity, opKey, idsJson, true);
	}

	/**
	 * Restores the reserves of the given rows.
	 *
	 * @param billEntity entity number of the bill
	 * @param opKey      operation key that restores
	 * @param idsJson    JSON array of the row ids
	 */
	public void unDoReleaseReserveByEntryIds(String billEntity, String opKey, String idsJson) {
		setReleased(billEntity, opKey, idsJson, false);
	}

	private static void setReleased(String billEntity, String opKey, String idsJson, boolean released) {
		List<Long> ids = JSON.parseArray(idsJson, Long.class);
		DynamicObject[] reserves = BusinessDataServiceHelper.load("sbs_reserverecord", "released",
				new QFilter[]{new QFilter("billentity", "=", billEntity), new QFilter("billdetailid", "in", ids)});
		for (DynamicObject reserve : reserves) {
			reserve.set("released", released);
			reserve.set("releaseop", released ? opKey : "");
		}
		SaveServiceHelper.save(reserves);
	}
}
