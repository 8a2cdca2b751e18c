/*
 * Checks how SaleOrderHelper books sale-order rebate and payment amounts in account pools through
 * submit, cancel, audit, unaudit, change, close, entry close, business close and receipt check.
 * seed() creates a rebate-use parameter, a rebate offset, a payment offset bound to PAY, and pools
 * for REB and PAY on sale channel 12, each with balance 1000. Each test builds orders with
 * order(), calls one helper batch method, and reads the pools back as "occupied/used" strings.
 * Orders must be saved before a helper call, because discount rows point at line and receipt-row
 * keys.
 */
package kd.occ.ocbsoc.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbsoc.business.StandInTestCase;

public class SaleOrderHelperAccountTest extends StandInTestCase {

	/**
	 * PAYOFF is the payment offset's id and PAY the account it draws on. REB is the account of
	 * every rebate row, and it appears as written in pool shortage messages.
	 */
	private static final long PAY = 1176015964144286720L, PAYOFF = 1026781817216422912L, REB = 501L;

	/**
	 * Kept so a test can switch userebateamount off, or enablebalmodel on, and save the change
	 * partway through.
	 */
	private DynamicObject param;
	/**
	 * Generated key of the rebate-type offset, which every rebate receipt row references.
	 */
	private long rebOff;

	@Before
	public void seed() {
		param = saveNew("ocbase_sysparam", "userebateamount", true);
		rebOff = (Long) saveNew("ocdbd_receiptoffset", "type", "1").getPkValue();
		saveNew("ocdbd_receiptoffset", "id", PAYOFF, "type", "2", "moneyaccountid_id", PAY);
		// Pools use channel 11, sale channel 12 and currency 99, the same values order() writes on
		// the header, so the helper finds them.
		pool(REB, 12L, 1000, 0);
		pool(PAY, 12L, 1000, 0);
	}

	private static void pool(long account, long saleChannel, int balance, int used) {
		saveNew("occba_rebateaccountpool", "accounttype", account, "currency", 99L, "channel", 11L, "salechannel", saleChannel,
				"balance", BigDecimal.valueOf(balance), "usedamount", BigDecimal.valueOf(used));
	}

	/** occupied/used of the account's pool of sale channel 12. */
	private static String pool(long account) {
		// Reads only the sale-channel-12 pool, so a pool added on channel 13 shows up only through
		// error messages.
		DynamicObject p = BusinessDataServiceHelper.loadSingle("occba_rebateaccountpool", "occupyamount,usedamount",
				new QFilter("accounttype", "=", account).and("salechannel", "=", 12L).toArray());
		return n(p.getBigDecimal("occupyamount")) + "/" + n(p.getBigDecimal("usedamount"));
	}

	private static String n(BigDecimal b) {
		// Removes scale so that 70.00 prints as "70" and the assertions do not depend on stored
		// precision.
		return b.stripTrailingZeros().toPlainString();
	}

	/**
	 * An order of two lines (500 with a cash discount of 50, 4 of 10 shipped; 200, nothing
	 * shipped), a rebate row using rebate and, when payUsed is not null, a payment row.
	 */
	private DynamicObject order(String billNo, String status, String moneyTime, int rebate, Integer payUsed) {
		// Receivable 700 is the sum of the two line totals. accountusemodel A is the mode the pool
		// interface accepts; the model-B test shows B being refused.
		DynamicObject o = newObject("ocbsoc_saleorder", "billno", billNo, "billstatus", status, "accountusemodel", "A", "updatemoneytime", moneyTime,
				"balancechannelid_id", 11L, "salechannelid_id", 12L, "settlecurrencyid_id", 99L, "billtypeid_id", 77L, "closestatus", "A",
				"signstatus", "C", "sumreceivableamount", BigDecimal.valueOf(700));
		line(o, 500, 50, 4);
		line(o, 200, 0, 0);
		DynamicObject rec = addRow(o, "recentryentity", "receiptoffsetid_id", rebOff, "accounttypeid_id", REB, "usedamount", BigDecimal.valueOf(rebate),
				"billamount", BigDecimal.valueOf(rebate));
		if (payUsed != null) {
			addRow(o, "recentryentity", "receiptoffsetid_id", PAYOFF, "accounttypeid_id", PAY, "usedamount", BigDecimal.valueOf(payUsed),
					"billamount", BigDecimal.valueOf(payUsed));
		}
		// The first save gives the line and the receipt row their keys. The discount row below
		// needs both keys, so the order is saved a second time.
		save(o);
		if (rebate > 0) {
			addRow(o, "recdiscountentry", "itementryid", o.getDynamicObjectCollection("itementry").get(0).getPkValue(), "recentryid", rec.getPkValue(),
					"recaccounttypeid_id", REB, "recdiscountamount", BigDecimal.valueOf(50), "unitrecdiscount", BigDecimal.valueOf(5), "isshareoffset1", true);
			save(o);
		}
		return o;
	}

	private static void line(DynamicObject o, int total, int recDiscount, int out) {
		addRow(o, "itementry", "approveqty", BigDecimal.TEN, "approvebaseqty", BigDecimal.TEN, "totalamount", BigDecimal.valueOf(total),
				"recdiscount", BigDecimal.valueOf(recDiscount), "taxamount", BigDecimal.valueOf(total - recDiscount),
				"totaloutstockbaseqty", BigDecimal.valueOf(out), "totalinstockbaseqty", BigDecimal.valueOf(out), "entryclosestatus", "A");
	}

	private static String errors(OperationResult r) {
		// Joins each error as "pk:message" separated by ";", so an empty string means no errors.
		return r.getAllErrorInfo().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining(";"));
	}

	private static DynamicObject[] a(DynamicObject... orders) {
		return orders;
	}

	private static String rows(DynamicObject o, String entry, String... props) {
		// Rows are joined by "," and properties by a space. Non-decimal values go through
		// String.valueOf, so a missing value reads "null".
		return o.getDynamicObjectCollection(entry).stream().map(r -> Arrays.stream(props).map(p -> {
			Object v = r.get(p);
			return v instanceof BigDecimal ? n((BigDecimal) v) : String.valueOf(v);
		}).collect(Collectors.joining(" "))).collect(Collectors.joining(","));
	}

	private static long lineId(DynamicObject o, int i) {
		return (Long) o.getDynamicObjectCollection("itementry").get(i).getPkValue();
	}

	@Test
	public void submitOccupiesAndUnsubmitReleasesWithPaymentRowsAtSubmitTime() {
		// SO1 books money at time "1" and SO2 at "2". Submit uses only SO1's 300 payment, while
		// both rebates, 50+20=70, become occupied.
		DynamicObject[] orders = a(order("SO1", "B", "1", 50, 300), order("SO2", "B", "2", 20, 100));
		assertEquals("", errors(SaleOrderHelper.batchUpdateOccupyAmountBySubmit(orders, false)));
		assertEquals("70/0 0/300", pool(REB) + " " + pool(PAY));
		assertEquals("", errors(SaleOrderHelper.batchUpdateOccupyAmountByCancel(orders, false)));
		assertEquals("0/0 0/0", pool(REB) + " " + pool(PAY));
	}

	@Test
	public void auditUsesAndUnauditReleasesUseWithPaymentRowsAtAuditTime() {
		// The times are swapped here, so submit uses only SO2's 100 payment. Audit then moves the
		// 70 rebate from occupied to used and adds SO1's 300 payment, for 400.
		DynamicObject[] orders = a(order("SO1", "B", "2", 50, 300), order("SO2", "B", "1", 20, 100));
		SaleOrderHelper.batchUpdateOccupyAmountBySubmit(orders, false);
		assertEquals("70/0 0/100", pool(REB) + " " + pool(PAY));
		assertEquals("", errors(SaleOrderHelper.batchUpdateOccupyAmountByAudit(orders, false)));
		assertEquals("0/70 0/400", pool(REB) + " " + pool(PAY));
		// Unaudit returns the rebate to occupied and releases all 400 of payment use, including
		// SO2's 100 from submit time.
		assertEquals("", errors(SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(orders, false)));
		assertEquals("70/0 0/0", pool(REB) + " " + pool(PAY));
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(orders, false, null);
		List<String> seen = new ArrayList<>();
		// The callback runs once per receipt row, two per order. Clearing updateOccupy stops the
		// released rebate from being occupied again, so both pools end at 0/0.
		SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(orders, false, (r, o) -> {
			seen.add(o.getString("billno"));
			r.setUpdateOccupy(false);
		});
		assertEquals("[SO1, SO1, SO2, SO2]", seen.toString());
		assertEquals("0/0 0/0", pool(REB) + " " + pool(PAY));
	}

	@Test
	public void changeBillBooksOnlyItsDifference() {
		DynamicObject o = order("SO1", "C", "1", 50, null);
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(a(o), false);
		DynamicObject rec = o.getDynamicObjectCollection("recentryentity").get(0);
		// A change books only usedamount minus oldusedamount: 80-50 adds 30 to reach 80, and 60-80
		// later takes 20 back.
		rec.set("oldusedamount", BigDecimal.valueOf(50));
		rec.set("usedamount", BigDecimal.valueOf(80));
		assertEquals("", errors(SaleOrderHelper.batchUpdateAccountAmountByBizValid(a(o))));
		assertEquals("0/80", pool(REB));
		rec.set("oldusedamount", BigDecimal.valueOf(80));
		rec.set("usedamount", BigDecimal.valueOf(60));
		SaleOrderHelper.batchUpdateAccountAmountByBizValid(a(o));
		assertEquals("0/60", pool(REB));
		rec.set("oldusedamount", BigDecimal.valueOf(60));
		// When there is no difference left, the method returns null rather than an empty result.
		assertNull(SaleOrderHelper.batchUpdateAccountAmountByBizValid(a(o)));

		DynamicObject x = order("SO2", "C", "1", -20, null);
		// The extra row carries recentrysrcid, and its 10 is not counted. Unaudit reverses only
		// the -20 row, so 60 - (-20) = 80.
		addRow(x, "recentryentity", "receiptoffsetid_id", rebOff, "accounttypeid_id", REB, "usedamount", BigDecimal.TEN, "recentrysrcid", 1L);
		SaleOrderHelper.batchUpdateOccupyAmountByUnAudit(a(x), true);
		assertEquals("0/80", pool(REB));
	}

	@Test
	public void poolFailuresModelBAndParameterOff() {
		// ok fits its pool. over asks 2000 from a sale-channel-13 pool that holds 100. modelB uses
		// account-use model B.
		DynamicObject ok = order("SO1", "B", "1", 50, null), over = order("SO2", "B", "1", 2000, null), modelB = order("SO3", "B", "1", 30, null);
		modelB.set("accountusemodel", "B");
		over.set("salechannelid_id", 13L);
		pool(REB, 13L, 100, 0);
		// Both failures come back, modelB's first and then over's, while ok is still booked at 50,
		// so one order's failure does not block the others.
		assertEquals(modelB.getPkValue() + ":按自定义维度抵扣的资金池抵扣模式下，不支持采用“资金池余额接口”更新资金池。;" + over.getPkValue()
				+ ":单据SO2需占用返利账户501金额2000，可用余额仅100",
				errors(SaleOrderHelper.batchUpdateOccupyAmountBySubmit(a(ok, over, modelB), false)));
		assertEquals("50/0", pool(REB));
		// With userebateamount off, submit leaves the pool unchanged and the receipt-check release
		// returns null.
		param.set("userebateamount", false);
		save(param);
		assertEquals("", errors(SaleOrderHelper.batchUpdateOccupyAmountBySubmit(a(ok), false)));
		assertEquals("50/0", pool(REB));
		assertNull(SaleOrderHelper.releaseRebateAccountByRecCheck(a(ok), true));
	}

	@Test
	public void occupationResultReportsTheOrdersThePoolCannotCover() {
		DynamicObject ok = order("SO1", "B", "1", 50, 300), over = order("SO2", "B", "1", 2000, null);
		// The shortage is reported without booking anything, so both pools stay at 0/0.
		assertEquals(over.getPkValue() + ":单据SO2需占用返利账户501金额2000，可用余额仅1000",
				errors(SaleOrderHelper.getSaleOrderAccountOccupyResult(Arrays.asList(ok, over))));
		assertEquals("0/0 0/0", pool(REB) + " " + pool(PAY));
	}

	@Test
	public void closeReleasesCloseAmountsAndClosesLinesAndHeaderAndUncloseReverses() {
		DynamicObject o = order("SO1", "D", "1", 50, null);
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(a(o), false);
		// Reloaded so the helper sees the stored line and row keys after audit.
		o = reload(o);
		assertEquals("", errors(SaleOrderHelper.releaseRebateAccountBySaleOrderClose(a(o))));
		assertEquals("0/20", pool(REB));
		assertEquals("270 30 B,200 null B", rows(o, "itementry", "closetaxamount", "closerecdiscount", "entryclosestatus"));
		assertEquals("30 20 30", rows(o, "recentryentity", "closeusedamount", "actualusedamount", "closerefundamount"));
		// On the in-memory order, receivable drops from 700 to 200, billstatus becomes F and
		// signstatus becomes D.
		assertEquals("200 F D", n(o.getBigDecimal("sumreceivableamount")) + " " + o.getString("billstatus") + " " + o.getString("signstatus"));
		DynamicObject stored = reload(o);
		assertEquals("270 B,200 B", rows(stored, "itementry", "closetaxamount", "entryclosestatus"));
		assertEquals("B 1", stored.getString("closestatus") + " " + stored.getLong("closerid"));
		assertNotNull(stored.getDate("closetime"));

		// The in-memory changes are saved again, and unclose then works on a fresh reload.
		save(o);
		DynamicObject u = reload(o);
		assertEquals("B", u.getString("closestatus"));
		// Unclose books the 30 back to use (0/50), zeroes the close amounts and restores 700, D
		// and C. closerefundamount keeps its 30.
		assertEquals("", errors(SaleOrderHelper.releaseRebateAccountBySaleOrderUnClose(a(u), OperateOption.create())));
		assertEquals("0/50", pool(REB));
		assertEquals("0 0 A,0 0 A", rows(u, "itementry", "closetaxamount", "closerecdiscount", "entryclosestatus"));
		assertEquals("0 50 30", rows(u, "recentryentity", "closeusedamount", "actualusedamount", "closerefundamount"));
		assertEquals("700 D C", n(u.getBigDecimal("sumreceivableamount")) + " " + u.getString("billstatus") + " " + u.getString("signstatus"));
		stored = reload(o);
		assertEquals("A,A", rows(stored, "itementry", "entryclosestatus"));
		// closerid resets to 0 and closetime to null.
		assertEquals("A 0 null", stored.getString("closestatus") + " " + stored.getLong("closerid") + " " + stored.getDate("closetime"));
	}

	@Test
	public void entryCloseReleasesTheReserveOfItsLinesAndLeavesTheHeaderOpen() {
		DynamicObject o = order("SO1", "C", "1", 50, null);
		for (DynamicObject line : o.getDynamicObjectCollection("itementry")) {
			// Gives each line one sub-entry, so each line gets its own reserve record keyed by
			// that sub-entry's id.
			addRow(line, "subentryentity", "sub_qty", BigDecimal.TEN);
		}
		save(o);
		for (DynamicObject line : o.getDynamicObjectCollection("itementry")) {
			saveNew("sbs_reserverecord", "billentity", "ocbsoc_saleorder", "billdetailid", line.getDynamicObjectCollection("subentryentity").get(0).getPkValue());
		}
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(a(o), false);
		o = reload(o);
		assertEquals("", errors(SaleOrderHelper.releaseRebateAccountByEntryClose(a(o), new ArrayList<>(Arrays.asList(lineId(o, 0))))));
		assertEquals("0/20", pool(REB));
		assertEquals("true rowclose,false null", reserves());
		DynamicObject stored = reload(o);
		assertEquals("B,A", rows(stored, "itementry", "entryclosestatus"));
		assertEquals("A 0", stored.getString("closestatus") + " " + stored.getLong("closerid"));

		SaleOrderHelper.releaseRebateAccountByEntryUnClose(a(stored), new ArrayList<>(Arrays.asList(lineId(o, 0))), OperateOption.create());
		assertEquals("0/50", pool(REB));
		// Unclosing the entry marks the reserve unreleased and leaves its op empty.
		assertEquals("false ,false null", reserves());
		assertEquals("A,A", rows(reload(o), "itementry", "entryclosestatus"));
	}

	private static String reserves() {
		return Arrays.stream(BusinessDataServiceHelper.load("sbs_reserverecord", "released", new QFilter[0]))
				.map(r -> r.getBoolean("released") + " " + r.get("releaseop")).collect(Collectors.joining(","));
	}

	@Test
	public void bizAndRowCloseBookTheCloseRefundWhileTheBalanceModelIsOn() {
		DynamicObject o = order("SO1", "C", "1", 50, null);
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(a(o), false);
		// The rebate parameter is off but the balance model is on, and biz close and row close
		// still book the 30 close refund and its reversal.
		param.set("userebateamount", false);
		param.set("enablebalmodel", true);
		save(param);
		o = reload(o);
		assertEquals("", errors(SaleOrderHelper.releaseRebateAccountBySaleOrderBizClose(a(o), "5")));
		assertEquals("0/20", pool(REB));
		SaleOrderHelper.releaseRebateAccountBySaleOrderUnBizClose(a(reload(o)), "6");
		assertEquals("0/50", pool(REB));
		SaleOrderHelper.releaseRebateAccountByRowClose(a(reload(o)), new ArrayList<>(Arrays.asList(lineId(o, 0))), "5");
		assertEquals("0/20", pool(REB));
		SaleOrderHelper.releaseRebateAccountByRowUnClose(a(reload(o)), new ArrayList<>(Arrays.asList(lineId(o, 0))), "6");
		assertEquals("0/50", pool(REB));
		param.set("enablebalmodel", false);
		save(param);
		// With the balance model off as well, row close leaves the pool at 0/50.
		SaleOrderHelper.releaseRebateAccountByRowClose(a(reload(o)), new ArrayList<>(Arrays.asList(lineId(o, 0))), "5");
		assertEquals("0/50", pool(REB));
	}

	@Test
	public void closingPushedLinesReleasesTheirGModelSourceOrder() {
		DynamicObject src = order("SO1", "C", "1", 50, null), other = order("SO2", "C", "1", 0, null);
		src.set("pursalemodel", "G");
		// src keeps only its discounted line, so that line stays at index 0.
		src.getDynamicObjectCollection("itementry").remove(1);
		save(src);
		SaleOrderHelper.batchUpdateOccupyAmountByAudit(a(src), false);
		DynamicObject t = order("SO3", "C", "1", 0, null);
		// SO3's two lines are pushed from the first line of src and the first line of other.
		for (int i = 0; i < 2; i++) {
			DynamicObject from = i == 0 ? src : other;
			DynamicObject line = t.getDynamicObjectCollection("itementry").get(i);
			line.set("srcbillentity", "ocbsoc_saleorder");
			line.set("srcbillid", from.getPkValue());
			line.set("srcbillentryid", lineId(from, 0));
		}
		save(t);
		// A second parameter record switches the balance model on for this test.
		saveNew("ocbase_sysparam", "enablebalmodel", true);
		OperateOption option = OperateOption.create();
		assertEquals("", errors(SaleOrderHelper.releaseRebateAccountBySaleOrderClose(a(reload(t)), option)));
		assertEquals("0/20", pool(REB));
		// orderSrcIdSet lists only src, the G-model source. other is left out and stays open.
		assertEquals("[" + src.getPkValue() + "]", option.getVariableValue("orderSrcIdSet"));
		DynamicObject stored = reload(src);
		assertEquals("270 B", rows(stored, "itementry", "closetaxamount", "entryclosestatus"));
		// Closing the pushed order stores src's line and header as closed, with billstatus F.
		assertEquals("B F", stored.getString("closestatus") + " " + stored.getString("billstatus"));
		assertEquals("A,A", rows(reload(other), "itementry", "entryclosestatus"));
		assertEquals("B,B", rows(reload(t), "itementry", "entryclosestatus"));
	}

	@Test
	public void setOrderCloseAmountSetsTheCloseAmountsAlone() {
		DynamicObject o = order("SO1", "C", "1", 50, null);
		SaleOrderHelper.setOrderCloseAmount(o);
		assertEquals("270 30 A,200 null A", rows(o, "itementry", "closetaxamount", "closerecdiscount", "entryclosestatus"));
		assertEquals("30 20", rows(o, "recentryentity", "closeusedamount", "actualusedamount"));
		assertEquals("200", n(o.getBigDecimal("sumreceivableamount")));
		assertEquals("null,null", rows(reload(o), "itementry", "closetaxamount"));
		assertEquals("0/0", pool(REB));
	}

	@Test
	public void recCheckSetsPayStatusBooksTheUseAndSpreadsOnSuccessfulOrders() {
		// Money-use setting for bill type 77 with control time "1". PAY also gets a second pool of
		// 500 on sale channel 13.
		saveNew("ocdbd_moneyusesetting", "billentity", "ocbsoc_saleorder", "billtype_id", 77L, "controltime", "1");
		pool(PAY, 13L, 500, 0);
		saveNew("ocdbd_incentiveaccount", "id", PAY);
		// p1, p3 and paid carry a payment row and p2 does not. Every order has an empty moneytime.
		DynamicObject p1 = order("SO1", "B", "", 50, 0), p2 = order("SO2", "B", "", 50, null), p3 = order("SO3", "B", "", 50, 0), paid = order("SO4", "B", "", 50, 40);
		p3.set("salechannelid_id", 13L);
		// Index 1 is the payment row. p3 bills 700 against the 500 pool on channel 13.
		p3.getDynamicObjectCollection("recentryentity").get(1).set("billamount", BigDecimal.valueOf(700));
		p1.getDynamicObjectCollection("recentryentity").get(1).set("billamount", BigDecimal.valueOf(300));
		DynamicObject lineType = saveNew("ocdbd_orderlinetype", "offsettype", "1", "moneyaccountid_id", PAY);
		p1.getDynamicObjectCollection("itementry").get(0).set("orderlinetypeid", lineType);
		paid.getDynamicObjectCollection("itementry").get(0).set("orderlinetypeid", lineType);
		// p1 books 650 of PAY (700 receivable less the 50 rebate). That leaves 350, so p2, which
		// also needs 650, fails.
		OperationResult r = SaleOrderHelper.releaseRebateAccountByRecCheck(a(p1, p2, p3, paid), true);
		assertEquals(p2.getPkValue() + ":单据SO2需占用返利账户" + PAY + "金额650，可用余额仅350", errors(r));
		assertEquals("0/650", pool(PAY));
		// p1 and p2 end with paystatus B, and p3 stays at A.
		assertEquals("B B A", p1.getString("paystatus") + " " + p2.getString("paystatus") + " " + p3.getString("paystatus"));
		// p1's payment row is used for 650, of which 350 is auto-use beyond its 300 bill amount.
		assertEquals("50 null,650 350", rows(reload(p1), "recentryentity", "usedamount", "autouserebateamount"));
		// p2 gets a payment row with 0 used and 650 auto-use, but nothing is booked for it.
		assertEquals("50 null,0 650", rows(reload(p2), "recentryentity", "usedamount", "autouserebateamount"));
		// Spreading ran on p1, giving rebate 50 plus payment rows of 300 and 350, but not on p2 or
		// paid, which keep only the rebate 50.
		assertEquals("50,300,350", rows(p1, "recdiscountentry", "recdiscountamount"));
		assertEquals("50", rows(p2, "recdiscountentry", "recdiscountamount"));
		assertEquals("50", rows(paid, "recdiscountentry", "recdiscountamount"));
		// p3 keeps a shortfall tip and isenough false on its payment row.
		assertEquals("订单超额，至少还需打款200元 false", rows(p3, "recentryentity", "tipmsg", "isenough").split(",")[1]);
	}
}
