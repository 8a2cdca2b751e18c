/*
 * Exercises DeliveryRecordHandler on delivery records seeded in the store: unaudit of outbound
 * bills deleting unsigned records with their lots and serial main files, creating lots and serial
 * files and writing them back onto rows, the scheduled auto sign, filling sign data, close sign,
 * and signing a single serial with or without a channel in-stock bill. Validators registered per
 * entity and operation make chosen sign or delete calls fail, and assertThrows compares the
 * KDBizException message.
 */
package kd.occ.ocbsoc.business.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbsoc.business.StandInTestCase;

public class DeliveryRecordHandlerTest extends StandInTestCase {

	private static final String REC = "ocbsoc_delivery_record";

	@Test
	public void unauditDeletesUnsignedRecordsWithTheirLotsAndSerialFilesUnlessOneIsSigned() {
		// Status B is the unsigned record linked to outbound bill 501; record 509 is never named,
		// so it must survive.
		DynamicObject open = record("B", 501L);
		DynamicObject other = record("B", 509L);
		// C and D both count as signed: each of the two calls below is refused, and counts stay 4
		// records, 2 lots and 2 files.
		record("C", 502L);
		record("D", 503L);
		lotAndSerialFile(open, other);
		assertThrows("下推[要货订单]发货记录已签收", () -> DeliveryRecordHandler.isSaloutbillUnaudit(Arrays.asList(501L, 502L)));
		assertThrows("下推[要货订单]发货记录已签收", () -> DeliveryRecordHandler.isSaloutbillUnaudit(Arrays.asList(501L, 503L)));
		assertEquals("4 2 2", counts());

		// 600 matches no record and is passed over; 501's record goes together with its lot and
		// file, taking the counts to 3 1 1.
		assertEquals(Boolean.TRUE, DeliveryRecordHandler.isSaloutbillUnaudit(Arrays.asList(501L, 600L)).get("result"));
		assertNull(reload(open));
		assertEquals("3 1 1", counts());
		assertEquals(other.getPkValue(), Store.loadAll("ococic_snmainfile").get(0).get("billid"));
		// An id list matching no record still gives result true.
		assertEquals(Boolean.TRUE, DeliveryRecordHandler.isSaloutbillUnaudit(Collections.singletonList(600L)).get("result"));
	}

	@Test
	public void unauditPutsEveryRecordBackWhenADeleteIsRefused() {
		DynamicObject first = record("B", 501L);
		DynamicObject second = record("B", 502L);
		lotAndSerialFile(first, second);
		// The delete of the second record alone is refused.
		OperationServiceHelper.addValidator(REC, "delete", rec -> second.getPkValue().equals(rec.getPkValue()) ? "已被引用" : null);
		assertThrows("全渠道云[要货订单]删除发货记录失败：操作失败：;已被引用", () -> DeliveryRecordHandler.isSaloutbillUnaudit(Arrays.asList(501L, 502L)));
		// Nothing stays deleted: the first record, whose delete was allowed, is back with both
		// lots and files.
		assertEquals("2 2 2", counts());
	}

	@Test
	public void createsLotsAndMainSerialFilesAndWritesThemOntoTheRows() {
		DynamicObject rec = newObject(REC, "billstatus", "B");
		// Only this row has a lot number, so one lot is expected, with qty 3 from deliverqty.
		DynamicObject lotRow = addRow(rec, "deliverydetail", "lotnumber", "L1", "material_id", 7L, "deliverqty", new BigDecimal("3"));
		addRow(lotRow, "subentryentity", "serialnumber", "S1");
		long linkedId = saveNew("ococic_snmainfile", "number", "S2").getLong("id");
		// S2 already points to a file, so no new one is made for it and that link is kept.
		addRow(lotRow, "subentryentity", "serialnumber", "S2", "ocicserialid", linkedId);
		addRow(addRow(rec, "deliverydetail"), "subentryentity", "serialnumber", "S3");
		save(rec);
		List<DynamicObject> recs = Collections.singletonList(rec);

		Map<Object, Object> lots = DeliveryRecordHandler.batchCreateItemLot(recs);
		// Lot keys join the lot number and row id, for example L1_ plus the row's primary key.
		Object lotId = lots.get("L1_" + lotRow.getPkValue());
		assertEquals(1, lots.size());
		DynamicObject lot = Store.load("ocic_lot", lotId);
		assertEquals("L1 7 3 " + rec.getPkValue(), lot.getString("number") + " " + lot.get("materialid") + " " + lot.get("qty") + " " + lot.get("billid"));

		Map<Object, Object> files = DeliveryRecordHandler.batchCreateItemSnMainFile(recs, lots);
		// Making the files also writes each row's lot id; the row without a lot number gets null.
		assertEquals(Arrays.asList(lotId, null), rec.getDynamicObjectCollection("deliverydetail").stream().map(r -> r.get("ociclot_id")).collect(Collectors.toList()));
		assertEquals("[S1, S3]", files.keySet().stream().sorted().collect(Collectors.toList()).toString());
		DynamicObject s1 = Store.load("ococic_snmainfile", files.get("S1"));
		// The new file of S1 has snstatus 2 and the lot of its row.
		assertEquals("S1 2 " + lotId, s1.getString("number") + " " + s1.get("snstatus") + " " + s1.get("lotid"));

		DeliveryRecordHandler.setDeliveryBillSnMainFile(recs, files);
		// Rows keep serial order: S1 and S3 get their new files and S2 keeps linkedId.
		assertEquals(Arrays.asList(files.get("S1"), linkedId, files.get("S3")), rec.getDynamicObjectCollection("deliverydetail").stream()
				.flatMap(r -> r.getDynamicObjectCollection("subentryentity").stream()).map(s -> s.get("ocicserialid_id")).collect(Collectors.toList()));
	}

	@Test
	public void autoSignSignsOverdueOpenRecordsOfSetOrgsAndKeepsTheSignFailure() {
		Object org = saveNew("bos_org").getPkValue();
		Object negativeHoursOrg = saveNew("bos_org").getPkValue();
		Object unsetOrg = saveNew("bos_org").getPkValue();
		// Ten hours overdue triggers auto sign for org; the second org has -1 hours and the third
		// has auto sign off.
		saveNew("ocbase_customerparam", "saleorgid_id", org, "isautosign", true, "signovertime", 10);
		saveNew("ocbase_customerparam", "saleorgid", negativeHoursOrg, "isautosign", true, "signovertime", -1);
		saveNew("ocbase_customerparam", "saleorgid", unsetOrg, "isautosign", false, "signovertime", 1);
		Object material = saveNew("bd_material").getPkValue();
		// Unit 11 converts to base 12 at rate 12 and to assist 13 at rate 0.5, so a sign qty of 5
		// gives base 60 and assist 2.5.
		saveNew("bd_unitconvert", "materialid", material, "srcunitid", 11L, "destunitid", 12L, "rate", new BigDecimal("12"));
		saveNew("bd_unitconvert", "materialid", material, "srcunitid", 11L, "destunitid", 13L, "rate", new BigDecimal("0.5"));
		// Sign is refused for status D only, with the text expected later as the failure reason.
		OperationServiceHelper.addValidator(REC, "sign", r -> "D".equals(r.getString("billstatus")) ? "库存不足" : null);
		// The list covers, in order: org overdue B, org overdue D, 9 hours only, status C, closed,
		// already auto signed, -1 hours at 23 and 25 hours, and the org with auto sign off.
		List<DynamicObject> recs = Arrays.asList(signable(org, "B", "A", 11, false, material), signable(org, "D", "A", 11, false, material),
				signable(org, "B", "A", 9, false, material), signable(org, "C", "A", 11, false, material),
				signable(org, "B", "B", 11, false, material), signable(org, "B", "A", 11, true, material),
				signable(negativeHoursOrg, "B", "A", 23, false, material), signable(negativeHoursOrg, "B", "A", 25, false, material),
				signable(unsetOrg, "B", "A", 11, false, material));

		DeliveryRecordHandler.autoSignOrder();

		// Sign qty is 10 delivered minus 3 joined minus 2 refused, giving 5. The refused D record
		// is still flagged and keeps its quantities and reason. The already-flagged record keeps
		// true with zeros, and with -1 hours only the 25-hour record is signed.
		assertEquals("true 5 5 60 2.5 ,true 5 5 60 2.5 库存不足,false 0 0 0 0 ,false 0 0 0 0 ,false 0 0 0 0 ,true 0 0 0 0 ,"
				+ "false 0 0 0 0 ,true 5 5 60 2.5 ,false 0 0 0 0 ", recs.stream().map(r -> {
					DynamicObject rec = reload(r);
					DynamicObject row = rec.getDynamicObjectCollection("deliverydetail").get(0);
					return rec.getBoolean("isautosigndeliveryrecord") + " " + qty(row, "thissignqty") + " " + qty(row, "thissignbotpqty") + " "
							+ qty(row, "thissignbaseqty") + " " + qty(row, "thissignassistqty") + " " + rec.getString("autosignfailreson");
				}).collect(Collectors.joining(",")));
	}

	@Test
	public void signDataFillsDefaultWarehouseAndQuantitiesAndSelectsUnsignedSerials() {
		Object east = saveNew("ocdbd_channel", "name", "华东渠道").getPkValue();
		Object north = saveNew("ocdbd_channel", "name", "华北渠道").getPkValue();
		Object west = saveNew("ocdbd_channel", "name", "西南渠道").getPkValue();
		// East's non-default warehouse is not picked while the default one below, status C,
		// exists; the status A default is not picked either.
		warehouse(east, "C", false);
		Object eastDefault = saveNew("ococic_warehouse", "ownerchannelid", east, "status", "C", "enable", true, "isdefault", true, "enablelocation", true).getPkValue();
		saveNew("ococic_location", "warehouseid", eastDefault, "enable", true);
		// The default location of the chosen warehouse is the one expected on the row.
		Object eastLocation = saveNew("ococic_location", "warehouseid", eastDefault, "enable", true, "isdefault", true).getPkValue();
		warehouse(east, "A", true);
		// North has only this non-default warehouse, yet its row still gets it.
		Object northStock = warehouse(north, "C", false);
		DynamicObject rec = newObject(REC);
		DynamicObject eastRow = addRow(rec, "deliverydetail", "orderchannelid_id", east, "deliverqty", new BigDecimal("10"), "joinpurinqty", new BigDecimal("3"), "refuseqty", new BigDecimal("2"));
		// The signed serial stays unselected and the unsigned one becomes selected, giving [false,
		// true].
		addRow(eastRow, "subentryentity", "issign", true);
		addRow(eastRow, "subentryentity", "issign", false);
		DynamicObject northRow = addRow(rec, "deliverydetail", "orderchannelid_id", north);
		// A row that already has a warehouse keeps it even though its channel is east.
		DynamicObject keptRow = addRow(rec, "deliverydetail", "orderchannelid_id", east, "stockid_id", northStock);

		DeliveryRecordHandler.setSignData(new DynamicObject[] { rec });

		assertEquals(Arrays.asList(eastDefault, northStock, northStock), Arrays.asList(eastRow.get("stockid_id"), northRow.get("stockid_id"), keptRow.get("stockid_id")));
		assertEquals(eastLocation, eastRow.get("stockaddrid_id"));
		// 10 delivered minus 3 joined minus 2 refused gives 5 for both sign quantities.
		assertEquals("5 5", qty(eastRow, "thissignqty") + " " + qty(eastRow, "thissignbotpqty"));
		assertEquals("[false, true]", eastRow.getDynamicObjectCollection("subentryentity").stream().map(s -> s.getBoolean("isselect")).collect(Collectors.toList()).toString());

		DynamicObject westRec = newObject(REC);
		addRow(westRec, "deliverydetail", "orderchannelid_id", west);
		// West has no warehouse, so the call throws with the channel's name in the message.
		assertThrows("渠道西南渠道未设置仓库，无法签收", () -> DeliveryRecordHandler.setSignData(new DynamicObject[] { westRec }));
	}

	@Test
	public void closeSignStoresTheStatusAndRefusesAMissingRecord() {
		DynamicObject rec = record("B", 1L);
		// false stores billstatus C and true puts back B; an id with no record throws.
		DeliveryRecordHandler.closeSignOperation(rec.getLong("id"), false);
		assertEquals("C", reload(rec).getString("billstatus"));
		DeliveryRecordHandler.closeSignOperation(rec.getLong("id"), true);
		assertEquals("B", reload(rec).getString("billstatus"));
		assertThrows("记录已被删除，操作失败", () -> DeliveryRecordHandler.closeSignOperation(404L, false));
	}

	@Test
	public void singleSignWithoutInStockBillMarksTheSerialAndGuardsItsRows() {
		DynamicObject rec = newObject(REC);
		DynamicObject row = addRow(rec, "deliverydetail", "entryclosestatus", "A");
		addRow(row, "subentryentity", "serialnumber", "S1");
		addRow(row, "subentryentity", "serialnumber", "S2");
		save(rec);

		// Signing serial 1 of row 0 without an in-stock bill marks that serial alone and sets the
		// manual-close remark.
		DeliveryRecordHandler.singleSignSn(rec, 0, 1, false);
		assertEquals("false ,true 手工关闭，不需要签收", serials(reload(rec)));

		// Refused in order: a missing row index, the flag true on a row whose close status is A, a
		// missing serial index, and a serial already signed.
		assertThrows("分录为空，操作失败", () -> DeliveryRecordHandler.singleSignSn(rec, 1, 0, false));
		assertThrows("分录行关闭状态不为已关闭状态，操作失败", () -> DeliveryRecordHandler.singleSignSn(rec, 0, 0, true));
		assertThrows("未找到子分录，操作失败", () -> DeliveryRecordHandler.singleSignSn(rec, 0, 2, false));
		assertThrows("序列号行已签收，处理失败", () -> DeliveryRecordHandler.singleSignSn(rec, 0, 1, false));
	}

	@Test
	public void singleSignWithInStockBillCreatesAnAuditedChannelInBillAndSignsThatSerialAlone() {
		saveNew("bos_user", "id", 1L, "name", "张三");
		// The code rule prefix QDRK accounts for bill number QDRK00001.
		saveNew("bos_coderule", "bizobject", "ococic_channelinbill", "prefix", "QDRK");
		Object channelOrg = saveNew("bos_org").getPkValue();
		Object channel = saveNew("ocdbd_channel", "saleorg", channelOrg).getPkValue();
		Object material = saveNew("bd_material").getPkValue();
		// A serial unit counts 4 base units, base to unit is 0.5 and base to assist is 0.25, so
		// one serial gives base 4, qty 2, assist 1 and sumqty 2.
		saveNew("bd_unitconvert", "materialid", material, "srcunitid", 14L, "destunitid", 12L, "rate", new BigDecimal("4"));
		saveNew("bd_unitconvert", "materialid", material, "srcunitid", 12L, "destunitid", 11L, "rate", new BigDecimal("0.5"));
		saveNew("bd_unitconvert", "materialid", material, "srcunitid", 12L, "destunitid", 13L, "rate", new BigDecimal("0.25"));
		Object sn = saveNew("ococic_snmainfile", "number", "SN1").getPkValue();
		DynamicObject rec = newObject(REC, "saleorgid", 31L, "owner", 32L);
		DynamicObject row = addRow(rec, "deliverydetail", "entryclosestatus", "B", "orderchannelid_id", channel, "material_id", material, "unit", 11L,
				"baseunit", 12L, "assistunit", 13L, "serialunit", 14L, "stockid", 33L, "lotnumber", "L9");
		addRow(row, "subentryentity", "serialnumber", "SN1", "ocicserialid", sn);
		addRow(row, "subentryentity", "serialnumber", "SN2");
		save(rec);
		DynamicObject otherRec = newObject(REC);
		// Another record with the same serial number must stay unsigned.
		addRow(addRow(otherRec, "deliverydetail"), "subentryentity", "serialnumber", "SN1");
		save(otherRec);

		DeliveryRecordHandler.singleSignSn(rec, 0, 0, true);

		List<DynamicObject> bills = Store.loadAll("ococic_channelinbill");
		assertEquals(1, bills.size());
		DynamicObject bill = bills.get(0);
		DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
		DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").get(0);
		// Creator 1 is the context user, org is the channel's sale org, sale org 31 and supply
		// channel 32 come from the record's saleorgid and owner, and warehouse 33 and lot L9 come
		// from the row.
		assertEquals(Arrays.asList("QDRK00001", "C", 1L, channel, channelOrg, 31L, 32L, "4 2 1 2", 33L, "L9", sn, "SN1"),
				Arrays.asList(bill.getString("billno"), bill.getString("billstatus"), bill.get("creator_id"), bill.get("inchannelid_id"), bill.get("org_id"),
						bill.get("saleorg_id"), bill.get("supplychannelid_id"), qty(entry, "baseqty") + " " + qty(entry, "qty") + " " + qty(entry, "assistqty") + " " + qty(bill, "sumqty"),
						entry.get("warehouse_id"), entry.getString("lotnumber"), sub.get("serialid_id"), sub.getString("serialnumber")));
		// Only the signed serial gets a remark naming the new bill; SN2 stays unsigned.
		assertEquals("true 特殊签收生成渠道入库单QDRK00001,false ", serials(reload(rec)));
		assertEquals("false ", serials(reload(otherRec)));
	}

	private static DynamicObject record(String status, long srcBillId) {
		DynamicObject rec = newObject(REC, "billstatus", status);
		// The row's srcbillid is the outbound bill id that isSaloutbillUnaudit looks records up
		// by.
		addRow(rec, "deliverydetail", "srcbillid", srcBillId);
		return save(rec);
	}

	private static void lotAndSerialFile(DynamicObject... recs) {
		for (DynamicObject rec : recs) {
			// Each lot and serial file points back to its record by billid and billentityid.
			saveNew("ocic_lot", "billid", rec.getPkValue(), "billentityid", REC);
			saveNew("ococic_snmainfile", "billid", rec.getPkValue(), "billentityid", REC);
		}
	}

	private static DynamicObject signable(Object org, String status, String close, int hoursAgo, boolean autoSigned, Object material) {
		DynamicObject rec = newObject(REC, "saleorgid_id", org, "billstatus", status, "closestatus", close, "isautosigndeliveryrecord", autoSigned,
				"createtime", new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
		addRow(rec, "deliverydetail", "material_id", material, "unit", 11L, "baseunit", 12L, "assistunit", 13L, "deliverqty", new BigDecimal("10"),
				"joinpurinqty", new BigDecimal("3"), "refuseqty", new BigDecimal("2"));
		return save(rec);
	}

	private static Object warehouse(Object channel, String status, boolean isDefault) {
		return saveNew("ococic_warehouse", "ownerchannelid", channel, "status", status, "enable", true, "isdefault", isDefault).getPkValue();
	}

	private static String qty(DynamicObject obj, String name) {
		// stripTrailingZeros makes 60.00 and 60 print alike, so the checks do not depend on scale.
		return obj.getBigDecimal(name).stripTrailingZeros().toPlainString();
	}

	private static String counts() {
		// Gives record, lot and serial file counts, for example "4 2 2".
		return Store.loadAll(REC).size() + " " + Store.loadAll("ocic_lot").size() + " " + Store.loadAll("ococic_snmainfile").size();
	}

	private static String serials(DynamicObject rec) {
		return rec.getDynamicObjectCollection("deliverydetail").get(0).getDynamicObjectCollection("subentryentity").stream()
				.map(s -> s.getBoolean("issign") + " " + s.getString("signremark")).collect(Collectors.joining(","));
	}

	/**
	 * Only KDBizException is caught; the AssertionError from fail passes through, so a call that
	 * does not throw fails the test.
	 */
	private static void assertThrows(String message, Runnable call) {
		try {
			call.run();
			fail("expected " + message);
		} catch (KDBizException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
