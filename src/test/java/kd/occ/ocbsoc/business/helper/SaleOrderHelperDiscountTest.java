/*
 * Checks SaleOrderHelper's amount and inventory calculations on in-memory sale orders: spreading
 * rebate and payment use over lines, undoing that spread, knead-price splits, receivable sums, pay
 * status from receipt checks, source-order quantity edits, combination lines, and inventory
 * requests. seed() creates a two-decimal currency, an auto-use shared rebate offset, a type-A
 * account and a channel for customer 9. order(), line() and rec() build bills on top of these.
 * line() reruns the line algorithm after each row is added, so line amounts are consistent before
 * a helper is called.
 */
package kd.occ.ocbsoc.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbsoc.business.StandInTestCase;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.sdk.occ.ocbsoc.extpoint.ISaleOrderSetEntryRecDiscount;

public class SaleOrderHelperDiscountTest extends StandInTestCase {

	/**
	 * PAY is the payment offset's id and PAY_ACC the account it draws on. rec() switches to
	 * PAY_ACC whenever the offset carries PAY.
	 */
	private static final long PAY = 1026781817216422912L;
	private static final long PAY_ACC = 1176015964144286720L;
	private DynamicObject cur;
	private DynamicObject rebate;
	private DynamicObject acc;
	private DynamicObject channel;

	@Before
	public void seed() {
		// Precision 2 is what rounds spread amounts to cents, for example 5.56.
		cur = saveNew("bd_currency", "amtprecision", 2);
		rebate = saveNew("ocdbd_receiptoffset", "type", "1", "isautouse", true, "isshareoffset", true);
		acc = saveNew("ocdbd_incentiveaccount", "accounttype", "A");
		// Customer 9 matches the customer on the pools made by pool(account, ...).
		channel = saveNew("ocdbd_channel", "customer_id", 9L);
	}

	@Test
	public void cancelPaymentRecEntryUsedAmountClearsUnbilledPaymentRows() {
		DynamicObject pay = payOffset();
		DynamicObject o = order("paystatus", "B");
		line(o, 1, "500");
		// The payment row has used 80, auto-use 20 and a close amount of 5. The rebate row has
		// used 40.
		rec(o, pay, "80", "autouserebateamount", bd(20), "closeusedamount", bd(5));
		rec(o, rebate, "40");
		addRow(o, "recdiscountentry", "recaccounttypeid_id", PAY_ACC);
		addRow(o, "recdiscountentry", "recaccounttypeid_id", acc.getPkValue());
		DynamicObject billed = order("paystatus", "B");
		rec(billed, pay, "300", "billamount", bd(300));
		addRow(billed, "recdiscountentry", "recaccounttypeid_id", PAY_ACC);
		SaleOrderHelper.cancelPaymentRecEntryUsedAmount(Arrays.asList(o, billed));
		// Unbilled payment rows drop to 0 used and 0 auto-use. actualusedamount becomes 0-5 = -5,
		// because the close amount stays.
		assertEquals("0/40 0/0 -5/0", vals(o, "recentryentity", "usedamount") + " " + vals(o, "recentryentity", "autouserebateamount") + " "
				+ vals(o, "recentryentity", "actualusedamount"));
		// Only the rebate account's discount row remains, paystatus returns to A, and 40 of 500
		// counts as received, leaving 460.
		assertEquals(acc.getPkValue() + " A 40 460", vals(o, "recdiscountentry", "recaccounttypeid_id") + " " + o.get("paystatus") + " "
				+ str(o, "sumrecamount") + " " + str(o, "sumunrecamount"));
		// billed has bill amount 300, so it keeps its used 300 and status B, but its payment
		// discount row is still removed.
		assertEquals("300 B 0", vals(billed, "recentryentity", "usedamount") + " " + billed.get("paystatus") + " " + billed.getDynamicObjectCollection("recdiscountentry").size());
	}

	@Test
	public void inventoryMatchGivesTheWarehouseAndTheBatchKeepsTheAskedStatuses() {
		// Stock of 10 units for org 1 and material 5 in warehouse 8.
		saveNew("ocic_inventory", "saleorg", 1L, "warehouse_id", 8L, "material", 5L, "baseqty", bd(10));
		JSONObject one = SaleOrderHelper.inventoryMatch(request(1, 4, 7));
		assertEquals("7 A 8", one.getString("customerKey") + " " + one.getString("invstatus") + " " + one.getLongValue("warehouseId"));
		assertNull(SaleOrderHelper.inventoryMatch((JSONObject) null));
		List<JSONObject> requests = Arrays.asList(request(1, 4, 1), request(1, 40, 2), request(2, 1, 3));
		// Request key 1 (4 of 10) comes back as A. Key 2 (40 wanted) and key 3 (org 2 has no
		// stock) come back as B. A null status list keeps all three.
		assertEquals("[1]", SaleOrderHelper.inventoryMatch(requests, Collections.singletonList("A")).keySet().toString());
		assertEquals("[2, 3]", SaleOrderHelper.inventoryMatch(requests, Collections.singletonList("B")).keySet().toString());
		assertEquals(3, SaleOrderHelper.inventoryMatch(requests, null).size());
	}

	@Test
	public void buildInventoryParamByEntryTakesTheLineAndBill() {
		Date day = new Date(0);
		DynamicObject o = order("orderchannelid_id", 3L, "saleorgid_id", 1L, "requestdate", day);
		DynamicObject l = line(o, 2, "10", "entryaddressid", 9L, "itemid_id", 4L, "materialid_id", 5L, "auxptyid_id", 6L, "baseunit_id", 7L,
				"unit_id", 8L, "stocktype_id", 10L, "approvebaseqty", bd(24));
		save(o);
		JSONObject p = SaleOrderHelper.buildInventoryParamByEntry(o, l);
		String keys = "saleChannelID saleOrgId adminDivisionId itemId materialId auxPtyID baseUnitID baseUnitQty unitId unitQty distributionModeId invtypeid customerKey";
		// customerKey is the line's key, so results can be matched back to lines.
		assertEquals("3 1 9 4 5 6 7 24 8 2 926596971228197888 10 " + l.getPkValue(),
				Arrays.stream(keys.split(" ")).map(p::getString).collect(Collectors.joining(" ")));
		assertEquals(day, p.get("deliveryDate"));
	}

	@Test
	public void buildInventoryParamByBillNeedsInventoryMatchingAndCompleteLines() {
		DynamicObject o = order("saleorgid_id", 1L);
		DynamicObject first = invLine(o, "entryaddressid", 9L);
		invLine(o);
		invLine(o, "entryaddressid", 9L, "approvebaseqty", BigDecimal.ZERO);
		save(o);
		// A fourth line is added after the save.
		invLine(o, "entryaddressid", 9L);
		// Without an inventory-matching customer parameter for org 1, no requests are built.
		assertEquals(0, SaleOrderHelper.buildInventoryParamByBill(o).size());
		saveNew("ocbase_customerparam", "saleorgid_id", 1L, "isinventorymatch", true);
		// Once matching is on, the line without an address and the zero-quantity line produce no
		// request.
		assertEquals(first.getPkValue() + " 4",
				SaleOrderHelper.buildInventoryParamByBill(o).stream().map(p -> p.getString("customerKey")).collect(Collectors.joining(" ")));
	}

	@Test
	public void calculateKneadtaxamountSplitsByStandardAmountThenBySubQty() {
		DynamicObject o = order();
		// k1 total 90, standard 110. k2 total 180, standard 200. The specified-price line has
		// total 230 at a fixed 5×40 = 200. The combination line and the non-knead line are outside
		// the split.
		DynamicObject k1 = line(o, 3, "30", "iskneadprice", true, "standardamount", bd(110));
		DynamicObject k2 = line(o, 2, "90", "iskneadprice", true, "standardamount", bd(200));
		line(o, 5, "46", "iskneadprice", true, "isspecifykneadprice", true, "kneadprice", bd(40));
		DynamicObject comb = line(o, 1, "1000", "iskneadprice", true, "standardamount", bd(10), "itemid", combItem());
		line(o, 1, "700", "standardamount", bd(700));
		for (int i = 0; i < 3; i++) {
			addRow(k1, "subentryentity", "sub_qty", bd(1));
		}
		addRow(k2, "subentryentity", "sub_qty", bd(2));
		addRow(comb, "subentryentity", "sub_qty", bd(1));
		SaleOrderHelper.calculateKneadtaxamount(new DynamicObject[] { o });
		// Free amount 90+180+230-200 = 300 is split 110:200, giving 106.45 and 193.55. k1's 106.45
		// is split over three equal sub-rows as 35.48, 35.48 and 35.49, with the last row taking
		// the cent left over; its standard 110 splits the same way. The combination line's sub-row
		// gets 0.
		assertEquals("35.48/35.48/35.49 36.67/36.67/36.66 193.55 200 0", vals(k1, "subentryentity", "kneadtaxamount") + " "
				+ vals(k1, "subentryentity", "substandardamount") + " " + vals(k2, "subentryentity", "kneadtaxamount") + " "
				+ vals(k2, "subentryentity", "substandardamount") + " " + vals(comb, "subentryentity", "kneadtaxamount"));
	}

	@Test
	public void calRecDiscountSpreadsUsedAmountsThenAutoUseThenKnead() {
		DynamicObject o = spreadOrder();
		SaleOrderHelper.calRecDiscount(new DynamicObject[] { o });
		Object l1 = o.getDynamicObjectCollection("itementry").get(0).getPkValue();
		Object r1 = o.getDynamicObjectCollection("recentryentity").get(0).getPkValue();
		DynamicObjectCollection d = o.getDynamicObjectCollection("recdiscountentry");
		// Each 50 is split 100:300:500 as 5.56, 16.67 and 27.77, with the last line taking the
		// remainder. The first three rows come from usedamount and the next three from auto-use.
		assertEquals("5.56/16.67/27.77/5.56/16.67/27.77", vals(o, "recdiscountentry", "recdiscountamount"));
		// Every discount row points at the one receipt row. The unit discount is 16.67/3, kept to
		// ten places.
		assertEquals(l1 + " " + r1 + " " + acc.getPkValue() + " 5.5566666667", d.get(0).get("itementryid") + " " + d.get(5).get("recentryid") + " "
				+ d.get(5).get("recaccounttypeid_id") + " " + d.get(1).get("unitrecdiscount"));
		// Line discounts total 100, so taxamount totals 800 of the 900 receivable. Tax is at 13%.
		// The rebate row's used amount rises to 100, and the knead line's 444.46 is split 1:1:3
		// over its sub-rows.
		assertEquals("11.12/33.34/55.54 88.88/266.66/444.46 10.23/30.68/51.13 800 900 100 88.89/88.89/266.68", vals(o, "itementry", "recdiscount") + " "
				+ vals(o, "itementry", "taxamount") + " " + vals(o, "itementry", "tax") + " " + str(o, "sumtaxamount") + " " + str(o, "sumreceivableamount") + " "
				+ vals(o, "recentryentity", "usedamount") + " " + vals(o.getDynamicObjectCollection("itementry").get(2), "subentryentity", "kneadtaxamount"));
	}

	@Test
	public void createEntryRecDiscountBuildsRowsWithoutChangingLines() {
		DynamicObject o = order();
		line(o, 1, "100", "recdiscount", bd(10));
		line(o, 3, "100", "recdiscount", bd(30));
		rec(o, rebate, "40");
		save(o);
		// The rows copy the discounts already on the lines, and the lines' taxamount stays at
		// 90/270.
		SaleOrderHelper.createEntryRecDiscount(o);
		assertEquals("10/30 10/30 90/270", vals(o, "recdiscountentry", "recdiscountamount") + " " + vals(o, "itementry", "recdiscount")
				+ " " + vals(o, "itementry", "taxamount"));
	}

	@Test
	public void anExtensionPluginSpreadsByLineSeqPerAccountElsePerReceiptRowButNotAutoUseRows() {
		DynamicObject o = order();
		for (String price : new String[] { "100", "200", "300" }) {
			line(o, 1, price);
		}
		DynamicObject byAccount = rec(o, rebate, "16");
		DynamicObject byRow = rec(o, rebate, "6");
		byRow.set("accounttypeid", saveNew("ocdbd_incentiveaccount", "accounttype", "B"));
		DynamicObject autoUse = rec(o, rebate, "60", "autouserebateamount", bd(60));
		autoUse.set("accounttypeid", saveNew("ocdbd_incentiveaccount", "accounttype", "C"));
		save(o);
		PluginProxy.register("OCBSOC_SETENTRYRECDISCOUNT_EXT", new ISaleOrderSetEntryRecDiscount() {
			// Marks all three accounts as plugin-driven.
			public void setAutoModelType(DynamicObject saleOrder, Map<Long, Boolean> modelTypeMap) {
				Arrays.asList(byAccount, byRow, autoUse).forEach(r -> modelTypeMap.put(r.getLong("accounttypeid_id"), true));
			}

			public void setRecDiscountAmount(DynamicObject saleOrder, Map<Long, Map<Integer, BigDecimal>> recDiscountMap) {
				// The per-account amounts apply to line seq 1 and seq 3 only.
				recDiscountMap.put(byAccount.getLong("accounttypeid_id"), seqAmounts(1, "7", 3, "9"));
				recDiscountMap.put(autoUse.getLong("accounttypeid_id"), seqAmounts(1, "60"));
			}

			public void setRecDiscountAmountByRecEntryId(DynamicObject saleOrder, Map<Long, Map<Integer, BigDecimal>> recEntryDiscountMap) {
				// Keyed by receipt-row id. This map applies to a row whose account has no
				// per-account entry.
				recEntryDiscountMap.put(byRow.getLong("id"), seqAmounts(1, "1", 2, "2", 3, "3"));
			}
		});
		SaleOrderHelper.createEntryRecDiscount(o);
		// The auto-use row ignores the plugin's 60 on seq 1 and is spread 100:200:300 as 10/20/30.
		assertEquals("7/9 1/2/3 10/20/30", Arrays.asList(byAccount, byRow, autoUse).stream().map(r -> o.getDynamicObjectCollection("recdiscountentry").stream()
				.filter(d -> r.getPkValue().equals(d.get("recentryid"))).map(d -> str(d, "recdiscountamount")).collect(Collectors.joining("/")))
				.collect(Collectors.joining(" ")));
	}

	@Test
	public void cancelCalRecDiscountUndoesTheSpreadAndResetsPaystatusWhileUnreceived() {
		DynamicObject o = spreadOrder();
		o.set("paystatus", "B");
		SaleOrderHelper.calRecDiscount(new DynamicObject[] { o });
		DynamicObject paid = order("paystatus", "B");
		line(paid, 1, "600");
		rec(paid, rebate, "600", "billamount", bd(600));
		// paid has bill amount 600, so it keeps paystatus B. o returns to A.
		SaleOrderHelper.CancelCalRecDiscount(new DynamicObject[] { o, paid });
		// All spread results are undone: discounts and knead amounts go to 0, taxamount returns to
		// each line's total, used and auto-use amounts clear, and no discount rows are left.
		assertEquals("0/0/0 100/300/500 900 0 0 0/0/0 0 A B", vals(o, "itementry", "recdiscount") + " " + vals(o, "itementry", "taxamount")
				+ " " + str(o, "sumtaxamount") + " " + vals(o, "recentryentity", "usedamount") + " " + vals(o, "recentryentity", "autouserebateamount")
				+ " " + vals(o.getDynamicObjectCollection("itementry").get(2), "subentryentity", "kneadtaxamount") + " "
				+ o.getDynamicObjectCollection("recdiscountentry").size() + " " + o.get("paystatus") + " " + paid.get("paystatus"));
	}

	@Test
	public void setAutoUseRebateAmountByRulePercentWithinCapAndBalances() {
		DynamicObject accB = saveNew("ocdbd_incentiveaccount", "accounttype", "B");
		pool(acc, "250", "0");
		pool(accB, "300", "0");
		DynamicObject o = order();
		line(o, 1, "1000");
		// Payment-type row (offset type 2) with 200 used.
		rec(o, saveNew("ocdbd_receiptoffset", "type", "2"), "200");
		rec(o, rebate, "100", "ruleid", 1L, "amountpercent", bd(50));
		// Rule-2 row with sharepercent, on account B.
		rec(o, rebate, "0", "ruleid", 2L, "amountpercent", bd(80), "sharepercent", true).set("accounttypeid", accB);
		rec(o, rebate, "0", "ruleid", 2L);
		SaleOrderHelper.setAutoUseRebateAmount(o);
		// The payment-type row gets no auto-use. The two rule-2 rows take their pools' full
		// balances of 300 and 250. The rule-1 row gets 150. Of the 1000, 800 is counted as
		// received.
		assertEquals("0/150/300/250 800 200", vals(o, "recentryentity", "autouserebateamount") + " " + str(o, "sumrecamount") + " " + str(o, "sumunrecamount"));
	}

	@Test
	public void calcualteSumUnRecAmountCountsAdjustmentsNegative() {
		DynamicObject o = order();
		line(o, 1, "1000");
		rec(o, rebate, "100");
		rec(o, saveNew("ocdbd_receiptoffset", "type", "2"), "200");
		rec(o, saveNew("ocdbd_receiptoffset", "type", "3"), "30");
		SaleOrderHelper.calcualteSumUnRecAmount(o);
		// Type 2 and type 1 add and type 3 subtracts: 100+200-30 = 270 received, leaving 1000-270
		// = 730 unreceived.
		assertEquals("270 730", str(o, "sumrecamount") + " " + str(o, "sumunrecamount"));
	}

	@Test
	public void saveSaleOrderPaystatusSetsStatusAndPaymentRowAndSavesWhenAsked() {
		DynamicObject pay = payOffset();
		DynamicObject o1 = save(order("paystatus", "A"));
		DynamicObject o2 = order("paystatus", "B", "updatemoneytime", "2");
		line(o2, 1, "500");
		rec(o2, pay, "500", "billamount", bd(500));
		save(o2);
		DynamicObject o3 = save(order("paystatus", "A"));
		// o1 is reported paid. o2 is unpaid, with 500 unreceived and 320 available.
		SaleOrderHelper.saveSaleOrderPaystatus(Arrays.asList(o1, o2), Arrays.asList(check(o1, true, "500", "0"), check(o2, false, "500", "320")));
		DynamicObject r1 = reload(o1).getDynamicObjectCollection("recentryentity").get(0);
		// o1 gets a new payment row carrying the whole 500 as auto-use with 0 used, becomes B, and
		// takes update time "1" from the check's SUBMIT.
		assertEquals("B 1 " + PAY + " " + PAY_ACC + " 500 0 true", reload(o1).get("paystatus") + " " + reload(o1).get("updatemoneytime") + " "
				+ r1.get("receiptoffsetid_id") + " " + r1.get("accounttypeid_id") + " " + r1.get("autouserebateamount") + " " + r1.get("usedamount") + " " + r1.get("isenough"));
		DynamicObject r2 = reload(o2).getDynamicObjectCollection("recentryentity").get(0);
		// o2 reuses its existing payment row, cleared to 0, with a tip for 500-320 = 180, and
		// keeps update time "2".
		assertEquals("A 2 0 订单超额，至少还需打款180元 false 1", reload(o2).get("paystatus") + " " + reload(o2).get("updatemoneytime") + " "
				+ r2.get("usedamount") + " " + r2.get("tipmsg") + " " + r2.get("isenough") + " " + reload(o2).getDynamicObjectCollection("recentryentity").size());
		// With saving turned off, only the in-memory status changes.
		SaleOrderHelper.saveSaleOrderPaystatus(Collections.singletonList(o3), Collections.singletonList(check(o3, true, "0", "0")), false);
		assertEquals("B A", o3.get("paystatus") + " " + reload(o3).get("paystatus"));
	}

	@Test
	public void batchEditSourceOrderEditsSpreadsSavesAndBooksThePool() {
		DynamicObject o = editableOrder("G");
		DynamicObject l1 = o.getDynamicObjectCollection("itementry").get(0);
		DynamicObject parent = o.getDynamicObjectCollection("itementry").get(1);
		Map<String, BigDecimal> qty = new HashMap<>();
		// Keys take the form "orderId_lineId". The third key names a line id that none of these
		// lines has.
		qty.put(o.getPkValue() + "_" + l1.getPkValue(), bd(5));
		qty.put(o.getPkValue() + "_" + parent.getPkValue(), bd(1));
		qty.put(editableOrder("G").getPkValue() + "_1", bd(3));
		assertEquals("", SaleOrderHelper.batchEditSourceOrder(qty, true));
		DynamicObject s = reload(o);
		// l1 goes to 5 units, which is 60 base units at rate 12, with standard 5×25 = 125 and its
		// sub-row following. The child follows the parent at 1×3. At the 50% rule the new 130
		// receivable gives 65 used, spread as 50 and 15, so paystatus stays B.
		assertEquals("5/1/3 60/1/3 50/0/15 50/0/15 125 5 60 65 B", vals(s, "itementry", "approveqty") + " "
				+ vals(s, "itementry", "approvebaseqty") + " " + vals(s, "itementry", "taxamount") + " " + vals(s, "itementry", "recdiscount") + " "
				+ vals(s, "itementry", "standardamount").split("/")[0] + " " + vals(s.getDynamicObjectCollection("itementry").get(0), "subentryentity", "sub_qty")
				+ " " + vals(s.getDynamicObjectCollection("itementry").get(0), "subentryentity", "sub_baseqty") + " " + vals(s, "recentryentity", "usedamount") + " "
				+ s.get("paystatus"));
		assertEquals("15/50 65 130", vals(s, "recdiscountentry", "recdiscountamount") + " " + str(s, "sumtaxamount") + " " + str(s, "sumreceivableamount"));
		// The pool ends with 65 used, and 25 of the 90 that was in use moves to occupied.
		assertEquals("65 25", str(pool(), "usedamount") + " " + str(pool(), "occupyamount"));
	}

	@Test
	public void batchEditSourceOrderReturnsSaveErrorsAndSkipsOtherModels() {
		DynamicObject o = editableOrder("G");
		DynamicObject other = editableOrder("A");
		OperationServiceHelper.addValidator("ocbsoc_saleorder", "save", bill -> "Locked.");
		Map<String, BigDecimal> qty = new HashMap<>();
		qty.put(o.getPkValue() + "_" + o.getDynamicObjectCollection("itementry").get(0).getPkValue(), bd(5));
		// The save validator's message is returned, and o keeps its quantities 10/2/6.
		assertEquals("Locked.", SaleOrderHelper.batchEditSourceOrder(qty, true));
		OperationServiceHelper.clearValidators();
		qty.clear();
		qty.put(other.getPkValue() + "_" + other.getDynamicObjectCollection("itementry").get(0).getPkValue(), bd(5));
		// An A-model order is skipped: nothing is edited, and its used amount and the pool stay at
		// 90.
		assertEquals("", SaleOrderHelper.batchEditSourceOrder(qty, true));
		assertEquals("10/2/6 90 90", vals(reload(o), "itementry", "approveqty") + " " + vals(reload(other), "recentryentity", "usedamount")
				+ " " + str(pool(), "usedamount"));
	}

	@Test
	public void editCombEntryMakesTheFollowingChildrenFollowTheParent() {
		DynamicObject o = order();
		DynamicObject early = line(o, 2, "10", "subitemqty", bd(2));
		DynamicObject parent = line(o, 4, "0", "itemid", combItem());
		DynamicObject child = line(o, 3, "10", "subitemqty", bd(2), "standardprice", bd(12));
		line(o, 3, "10", "subitemqty", bd(2));
		addRow(child, "subentryentity", "sub_qty", bd(3));
		save(o);
		// early precedes the parent, and the last line has no parent link.
		early.set("combineparentid", parent.getPkValue());
		child.set("combineparentid", parent.getPkValue());
		// Index 1 is the parent line.
		SaleOrderHelper.editCombEntry(o, 1, new SaleOrderAlgorithmForBotp(o));
		// Only the child after the parent follows it: 4×2 = 8 units, taxamount 8×10 = 80, standard
		// 8×12 = 96, and the sub-row is set to 8. early stays at 2 and the unlinked line at 3.
		assertEquals("2/4/8/3 80.00 96.00 8", vals(o, "itementry", "approveqty") + " " + child.get("taxamount") + " " + child.get("standardamount")
				+ " " + vals(child, "subentryentity", "sub_qty"));
	}

	@Test
	public void setRecEntryCapsManualUsedAmountsAtTheRuleRate() {
		DynamicObject accL = saveNew("ocdbd_incentiveaccount", "accounttype", "A");
		DynamicObject o = order();
		line(o, 1, "800");
		line(o, 1, "200", "orderlinetypeid", saveNew("ocdbd_orderlinetype", "offsettype", "1", "moneyaccountid", accL));
		rec(o, rebate, "100");
		rec(o, rebate, "350");
		rec(o, rebate, "0").set("accounttypeid", accL);
		OcdbdMoneyRuleResult rule = new OcdbdMoneyRuleResult();
		rule.setAmountRate(bd(30));
		SaleOrderHelper.setRecEntry(o, rule);
		assertEquals("0/100/200 0/0/200 300 700", vals(o, "recentryentity", "usedamount") + " " + vals(o, "recentryentity", "billamount")
				+ " " + str(o, "sumrecamount") + " " + str(o, "sumunrecamount"));
	}

	@Test
	public void getOcdbdMoneyRuleResultGivesTheStoredRuleOrTheDefault() {
		saveNew("ocdbd_moneyrule", "settleorg", 1L, "channel", 3L, "enable", "1", "amountrate", bd(50));
		Map<String, OcdbdMoneyRuleResult> map = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(
				new DynamicObject[] { order("orderchannelid_id", 3L), order("orderchannelid_id", 4L) });
		// Org 1 with channel 3 finds the stored 50% rule. A missing channel, or a null map, falls
		// back to an enabled rule at 30.0.
		assertEquals("1 50", rule(SaleOrderHelper.getOcdbdMoneyRuleResult(map, 1L, 3L)));
		assertEquals("1 30.0", rule(SaleOrderHelper.getOcdbdMoneyRuleResult(map, 1L, 4L)));
		assertEquals("1 30.0", rule(SaleOrderHelper.getOcdbdMoneyRuleResult(null, 1L, 3L)));
	}

	@Test
	public void batchEditUpdateRecDiscountBooksEachChangedUsedAmount() {
		DynamicObject accB = saveNew("ocdbd_incentiveaccount", "accounttype", "A");
		pool(acc, "1000", "100");
		DynamicObject poolB = pool(accB, "500", "100");
		DynamicObject o = order();
		DynamicObject r1 = rec(o, rebate, "60");
		DynamicObject r2 = rec(o, rebate, "150");
		r2.set("accounttypeid", accB);
		DynamicObject r3 = rec(o, rebate, "70");
		save(o);
		Map<Long, BigDecimal> old = new HashMap<>();
		old.put((Long) r1.getPkValue(), bd(100));
		old.put((Long) r2.getPkValue(), bd(100));
		old.put((Long) r3.getPkValue(), bd(70));
		SaleOrderHelper.batchEditUpdateRecDiscount(new DynamicObject[] { o }, old);
		// r1 falls from 100 to 60, so the 40 moves from used to occupied. r2 rises from 100 to
		// 150, which adds 50 to used. r3 is unchanged and books nothing.
		assertEquals("60 40 150 0", str(pool(), "usedamount") + " " + str(pool(), "occupyamount") + " " + str(reload(poolB), "usedamount") + " "
				+ str(reload(poolB), "occupyamount"));
	}

	private DynamicObject spreadOrder() {
		DynamicObject o = order();
		line(o, 1, "100");
		line(o, 3, "100");
		// Knead line with three sub-rows of quantity 1, 1 and 3.
		DynamicObject knead = line(o, 5, "100", "iskneadprice", true, "standardamount", bd(500));
		for (int i = 0; i < 3; i++) {
			addRow(knead, "subentryentity", "sub_qty", bd(i < 2 ? 1 : 3));
		}
		rec(o, rebate, "50", "autouserebateamount", bd(50));
		return save(o);
	}

	private DynamicObject editableOrder(String model) {
		saveNew("bd_unitconvert", "materialid", 5L, "srcunitid", 1L, "destunitid", 2L, "rate", bd(12));
		saveNew("ocdbd_moneyrule", "settleorg", 1L, "channel", 3L, "enable", "1", "amountrate", bd(50));
		// The pool is seeded only once, so a second editableOrder call shares the same pool.
		if (pool() == null) {
			pool(acc, "1000", "90");
		}
		DynamicObject o = order("pursalemodel", model, "paystatus", "B", "orderchannelid_id", 3L);
		DynamicObject l1 = line(o, 10, "20", "materialid_id", 5L, "unit_id", 1L, "baseunit_id", 2L, "approvebaseqty", bd(120), "standardprice", bd(25));
		addRow(l1, "subentryentity", "sub_qty", bd(10));
		line(o, 2, "0", "itemid", combItem());
		line(o, 6, "10", "subitemqty", bd(3));
		rec(o, rebate, "90");
		save(o);
		// The child link is set only after the save, because it needs the parent's generated key.
		o.getDynamicObjectCollection("itementry").get(2).set("combineparentid", o.getDynamicObjectCollection("itementry").get(1).getPkValue());
		return save(o);
	}

	private DynamicObject order(Object... nv) {
		DynamicObject o = newObject("ocbsoc_saleorder", "settleorgid_id", 1L, "settlecurrencyid", cur);
		for (int i = 0; i < nv.length; i += 2) {
			o.set((String) nv[i], nv[i + 1]);
		}
		// Balance channel and billstatus A are set after the caller's pairs, so they always
		// override them.
		o.set("balancechannelid", channel);
		o.set("billstatus", "A");
		return o;
	}

	private static DynamicObject line(DynamicObject o, int qty, String price, Object... nv) {
		DynamicObject l = addRow(o, "itementry", nv);
		// Defaults apply only to properties the caller did not pass. totalamount is qty×price.
		Object[] defaults = { "approveqty", bd(qty), "approvebaseqty", bd(qty), "priceandtax", bd(price), "taxrate", bd(13), "totalamount",
				bd(price).multiply(bd(qty)) };
		for (int i = 0; i < defaults.length; i += 2) {
			if (!l.containsProperty((String) defaults[i])) {
				l.set((String) defaults[i], defaults[i + 1]);
			}
		}
		// Recalculates the new line at index seq-1, as if its recdiscount had been edited.
		new SaleOrderAlgorithmForBotp(o).calByEntryChange("recdiscount", l.getInt("seq") - 1);
		return l;
	}

	private static DynamicObject invLine(DynamicObject o, Object... nv) {
		DynamicObject l = line(o, 1, "10", "itemid_id", 4L, "materialid_id", 5L, "baseunit_id", 7L);
		for (int i = 0; i < nv.length; i += 2) {
			l.set((String) nv[i], nv[i + 1]);
		}
		return l;
	}

	private DynamicObject rec(DynamicObject o, DynamicObject offset, String used, Object... nv) {
		DynamicObject r = addRow(o, "recentryentity", nv);
		r.set("receiptoffsetid", offset);
		// The payment offset maps to the stored PAY_ACC account, and every other offset maps to
		// acc.
		r.set("accounttypeid", offset.getLong("id") == PAY ? Store.find(PAY_ACC) : acc);
		r.set("usedamount", bd(used));
		return r;
	}

	private static DynamicObject payOffset() {
		saveNew("ocdbd_incentiveaccount", "id", PAY_ACC, "accounttype", "C");
		return saveNew("ocdbd_receiptoffset", "id", PAY, "type", "2", "moneyaccountid_id", PAY_ACC);
	}

	private DynamicObject pool(DynamicObject account, String balance, String used) {
		return saveNew("occba_rebateaccountpool", "accounttype", account.getPkValue(), "currency", cur.getPkValue(), "org", 1L, "customer", 9L,
				"balance", bd(balance), "usedamount", bd(used));
	}

	private DynamicObject pool() {
		// Returns the first stored pool, or null when there is none. In the tests that read it,
		// that is the type-A account's pool.
		List<DynamicObject> pools = Store.loadAll("occba_rebateaccountpool");
		return pools.isEmpty() ? null : pools.get(0);
	}

	private static DynamicObject combItem() {
		return saveNew("ocdbd_item", "itemtypeid_id", 2L);
	}

	private static JSONObject request(long org, int qty, int key) {
		JSONObject r = new JSONObject();
		r.put("saleOrgId", org);
		r.put("materialId", 5L);
		r.put("baseUnitQty", bd(qty));
		r.put("customerKey", key);
		return r;
	}

	private static OrderRecCheckResult check(DynamicObject o, boolean paid, String unRec, String available) {
		OrderRecCheckResult r = new OrderRecCheckResult();
		r.setOrderId((Long) o.getPkValue());
		r.setRecCheckStatus(paid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.UNPAYMENT);
		r.setUpdateMoneyTime(ControlTimeEnum.SUBMIT);
		r.setUnRecAmount(bd(unRec));
		r.setAvailableBalanceAmount(bd(available));
		return r;
	}

	private static Map<Integer, BigDecimal> seqAmounts(Object... seqAmounts) {
		Map<Integer, BigDecimal> amounts = new HashMap<>();
		for (int i = 0; i < seqAmounts.length; i += 2) {
			amounts.put((Integer) seqAmounts[i], bd(seqAmounts[i + 1]));
		}
		return amounts;
	}

	private static String rule(OcdbdMoneyRuleResult r) {
		return r.getEnable() + " " + r.getAmountRate();
	}

	private static String str(DynamicObject o, String prop) {
		return o.getBigDecimal(prop).stripTrailingZeros().toPlainString();
	}

	private static String vals(DynamicObject o, String entry, String prop) {
		Collection<DynamicObject> rows = o.getDynamicObjectCollection(entry);
		return rows.stream().map(r -> r.getBigDecimal(prop).stripTrailingZeros().toPlainString()).collect(Collectors.joining("/"));
	}

	private static BigDecimal bd(Object v) {
		// Building the decimal from the string form keeps values such as "5.56" exact and accepts
		// both ints and strings.
		return new BigDecimal(String.valueOf(v));
	}
}
