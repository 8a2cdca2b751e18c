/*
 * Checks that creating logistic records from saved delivery records gives one record per delivery
 * and source order, and only for deliveries that have a logistic number. It then checks that
 * deleting by delivery ids removes only the records of those deliveries. Results are read back
 * with a query on ocdbd_logisticrecord and flattened into one string.
 */
package kd.occ.ocbsoc.business.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbsoc.business.StandInTestCase;

public class DeliveryRecordLogisticTest extends StandInTestCase {

	@Test
	public void createsOneRecordPerSourceOrderAndDeletesThoseOfADelivery() {
		DynamicObject first = newObject("ocbsoc_delivery_record", "logisticno", "SF1");
		addRow(first, "deliverydetail", "mainbillid", 11L, "mainbillnumber", "XS11");
		// A second row for source order 11 adds no record, and the expected output keeps the first
		// row's bill number XS11.
		addRow(first, "deliverydetail", "mainbillid", 11L, "mainbillnumber", "XS11-b");
		addRow(first, "deliverydetail", "mainbillid", 12L, "mainbillnumber", "XS12");
		DynamicObject second = newObject("ocbsoc_delivery_record", "logisticno", "SF2");
		addRow(second, "deliverydetail", "mainbillid", 21L, "mainbillnumber", "XS21");
		// No logistic number is set, so this delivery yields no record even though it has a detail
		// row.
		DynamicObject unsent = newObject("ocbsoc_delivery_record");
		addRow(unsent, "deliverydetail", "mainbillid", 31L, "mainbillnumber", "XS31");
		save(first);
		save(second);
		save(unsent);

		assertTrue(DeliveryRecordHandler.batchCreateLogisticRecord(Arrays.asList(first, second, unsent)).isSuccess());
		assertEquals("SF1 11 XS11,SF1 12 XS12,SF2 21 XS21", logisticRecords());

		// Deleting by the first delivery's id removes both of its records and leaves the one from
		// SF2.
		DeliveryRecordHandler.batchDeleteLogisticRecord(Collections.singletonList((Long) first.getPkValue()));
		assertEquals("SF2 21 XS21", logisticRecords());
	}

	private static String logisticRecords() {
		// Sorting by srcbillid keeps the joined string in a stable order: 11, 12, 21.
		DynamicObjectCollection records = QueryServiceHelper.query("ocdbd_logisticrecord", "logisticno,srcbillid,srcbillno", new QFilter[0], "srcbillid");
		return records.stream().map(r -> r.getString("logisticno") + " " + r.getLong("srcbillid") + " " + r.getString("srcbillno")).collect(Collectors.joining(","));
	}
}
