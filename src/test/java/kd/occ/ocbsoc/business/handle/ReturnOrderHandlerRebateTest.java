/*
 * Exercises the return order handler's rebate and payment helpers on in-memory or saved return
 * orders. It covers the B2B login channel option variable, the system parameter checks and the
 * classification of receipt offset rows. It also covers amount sums, account records, pool
 * balances, and the spreading and filling of used amounts. rec adds a receipt offset row whose
 * offset type is saved as a new reference object, and item adds an item row whose total is the tax
 * amount plus the receipt discount at tax rate 13. Most assertions compare joined strings of plain
 * amounts or flags, so each position in the expected string maps to one call or row.
 */
package kd.occ.ocbsoc.business.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbsoc.business.StandInTestCase;

public class ReturnOrderHandlerRebateTest extends StandInTestCase {

	private static final String RO = "ocbsoc_returnorder", POOL = "occba_rebateaccountpool";

	private static BigDecimal bd(String v) {
		return new BigDecimal(v);
	}

	/**
	 * Saves a new reference object and returns its long key.
	 */
	private static long ref(String entity, Object... nameValues) {
		return (Long) saveNew(entity, nameValues).getPkValue();
	}

	/**
	 * An account type object; in the checks below, A, B and C act as rebate, expense and money
	 * accounts.
	 */
	private static long acc(String type) {
		return ref("ocdbd_accounttype", "accounttype", type);
	}

	/**
	 * Every call saves a fresh receipt offset object of the given type for the row.
	 */
	private static DynamicObject rec(DynamicObject order, String offsetType, long accountId, boolean shared, String used) {
		return addRow(order, "recentryentity", "receiptoffsetid_id", ref("ocdbd_receiptoffset", "type", offsetType),
				"accounttypeid_id", accountId, "isshareoffset", shared, "usedamount", bd(used));
	}

	/**
	 * The item row gets totalamount as tax amount plus receipt discount, with tax rate 13.
	 */
	private static void item(DynamicObject order, String taxAmount, String recDiscount) {
		addRow(order, "itementry", "taxamount", bd(taxAmount), "recdiscount", bd(recDiscount),
				"totalamount", bd(taxAmount).add(bd(recDiscount)), "taxrate", bd("13"));
	}

	/**
	 * Plain strings of the field across the entry's rows, separated by spaces, in row order.
	 */
	private static String col(DynamicObject order, String entry, String field) {
		return order.getDynamicObjectCollection(entry).stream().map(r -> r.getBigDecimal(field).toPlainString()).collect(Collectors.joining(" "));
	}

	@Test
	public void storesTheLoginChannelUnderTheDrawOperationOnly() {
		// User 1's B2B login channel is 77.
		saveNew("ocdbd_b2bloginchannel", "user", 1L, "channel_id", 77L);
		OperateOption draw = OperateOption.create(), save = OperateOption.create();
		// Only the draw operation stores the channel into its option.
		ReturnOrderHandler.setB2BLoginChannelVariableValue(new BeforeDoOperationEventArgs("draw", draw));
		ReturnOrderHandler.setB2BLoginChannelVariableValue(new BeforeDoOperationEventArgs("save", save));
		assertEquals(77L, ReturnOrderHandler.getB2BLoginChannelVariableValue(draw));
		// An option without the value, or a null option, answers -1.
		assertEquals(-1L, ReturnOrderHandler.getB2BLoginChannelVariableValue(save));
		assertEquals(-1L, ReturnOrderHandler.getB2BLoginChannelVariableValue(null));
	}

	@Test
	public void parameterChecksAnswerFromTheStoredParameters() {
		// The flags are use rebate amount, enable balance model, and either of them; with no
		// parameter row, all three are false.
		assertEquals("false false false", params());
		DynamicObject param = saveNew("ocbase_sysparam", "enablebalmodel", true);
		assertEquals("false true true", params());
		// Flipping the two flags flips the first two answers, while the third stays true.
		param.set("enablebalmodel", false);
		param.set("userebateamount", true);
		save(param);
		assertEquals("true false true", params());
	}

	private static String params() {
		return ReturnOrderHandler.isUseRebateAmount() + " " + ReturnOrderHandler.isEnableBalModel() + " "
				+ ReturnOrderHandler.isEnableBalModelOrUseRebateAmount();
	}

	@Test
	public void mapsTheSupplyRelationToTheRebateAccountType() {
		DynamicObject[] orders = { newObject(RO, "supplyrelation", "B"), newObject(RO, "supplyrelation", "A"),
				newObject(RO, "supplyrelation", "C", "rebateaccounttype", "X") };
		// Relations A and B are copied into rebateaccounttype, and C leaves the existing X
		// untouched.
		ReturnOrderHandler.handleReturnOrderForRebate(orders);
		assertEquals("B A X", Arrays.stream(orders).map(o -> o.getString("rebateaccounttype")).collect(Collectors.joining(" ")));
	}

	@Test
	public void typeChecksAnswerFromTheOffsetAndAccountOfTheRow() {
		DynamicObject order = newObject(RO);
		// Each row is an offset type and an account type; offset type 3 rows are also marked
		// shared.
		String[][] rows = { { "1", "A" }, { "1", "B" }, { "1", "C" }, { "2", "A" }, { "3", "C" } };
		StringBuilder flags = new StringBuilder();
		for (String[] r : rows) {
			DynamicObject row = rec(order, r[0], acc(r[1]), "3".equals(r[0]), "0");
			boolean[] f = { ReturnOrderHandler.isCheckMoneyUseRule(row), ReturnOrderHandler.isRebateType2ReceiptOffset(row),
					ReturnOrderHandler.isPaymentType2ReceiptOffset(row), ReturnOrderHandler.isAdjustType2ReceiptOffset(row),
					ReturnOrderHandler.isRebateAccountType(row), ReturnOrderHandler.isExpenseAccountType(row),
					ReturnOrderHandler.isMoneyAccountType(row), ReturnOrderHandler.isShareOffset(row) };
			for (boolean b : f) {
				flags.append(b ? '1' : '0');
			}
			flags.append(' ');
		}
		// Offset types 1, 2 and 3 answer the rebate, payment and adjust checks, and accounts A, B
		// and C answer rebate, expense and money; the money use rule holds only for offset type 1
		// with account A or B.
		assertEquals("11001000 11000100 01000010 00101000 00010011 ", flags.toString());
	}

	@Test
	public void sumsTheItemAndReceiptRowAmounts() {
		DynamicObject order = newObject(RO);
		item(order, "100", "10");
		item(order, "50", "0");
		rec(order, "1", acc("A"), false, "30");
		rec(order, "1", acc("B"), true, "20");
		rec(order, "2", acc("C"), false, "40");
		rec(order, "3", acc("C"), true, "5");
		// 150 = 100 + 50 tax and 160 adds the 10 discount; 55 = 30 + 20 + 5 leaves out the offset
		// type 2 row; 25 = 20 + 5 shared; 70 = 30 + 40 unshared; 30 also leaves out the money
		// account row of 40.
		assertEquals("150 160 55 25 70 30", Arrays.stream(new BigDecimal[] { ReturnOrderHandler.calTaxAmountSum(order),
				ReturnOrderHandler.calTaxAmountAndRecDiscountSum(order), ReturnOrderHandler.calNoPaymentTypeUsedAmountSum(order),
				ReturnOrderHandler.calShareOffsetUsedAmountSum(order), ReturnOrderHandler.calNoShareOffsetUsedAmountSum(order),
				ReturnOrderHandler.calNoMoneyNoShareOffsetUsedAmountSum(order) }).map(BigDecimal::toPlainString).collect(Collectors.joining(" ")));
	}

	@Test
	public void customerOwnerIsEnterpriseOnlyWhenTheBillTypeSaysSo() {
		saveNew("ocbsoc_returnbilltypeparam", "billtype", 901L, "customerowner", "A");
		saveNew("ocbsoc_returnbilltypeparam", "billtype", 902L, "customerowner", "B");
		assertTrue(ReturnOrderHandler.isCustomerOwnerEnterprise(901L));
		assertFalse(ReturnOrderHandler.isCustomerOwnerEnterprise(902L));
		// A bill type with no parameter row is not enterprise-owned.
		assertFalse(ReturnOrderHandler.isCustomerOwnerEnterprise(903L));
	}

	@Test
	public void bizTypeFilterSelectsTheEnabledBusinessTypesOfTheBillType() {
		long t1 = ref("bd_biztype"), t2 = ref("bd_biztype"), t3 = ref("bd_biztype");
		DynamicObject param = newObject("ocbsoc_returnbilltypeparam", "billtype", 901L);
		addRow(param, "entryentity", "isenable", true, "biztypenumber_id", t1);
		addRow(param, "entryentity", "isenable", false, "biztypenumber_id", t2);
		addRow(param, "entryentity", "isenable", true, "biztypenumber_id", t3);
		// An enabled row with no business type adds nothing to the filter.
		addRow(param, "entryentity", "isenable", true);
		save(param);
		DynamicObject none = newObject("ocbsoc_returnbilltypeparam", "billtype", 902L);
		// Bill type 902 has only a disabled row.
		addRow(none, "entryentity", "isenable", false, "biztypenumber_id", t1);
		save(none);
		assertEquals(Arrays.asList(t1, t3), bizTypes(901L));
		assertEquals(Collections.emptyList(), bizTypes(902L));
		// With no parameter row, or no enabled row, the filter matches nothing rather than
		// everything.
		assertEquals(Collections.emptyList(), bizTypes(903L));
	}

	private static List<Object> bizTypes(long billTypeId) {
		// Sorting the keys makes the comparison independent of load order.
		return Arrays.stream(BusinessDataServiceHelper.load("bd_biztype", "id", ReturnOrderHandler.getBizTypeQfilter(billTypeId).toArray()))
				.map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
	}

	/** A saved return order with one receipt row of the account using the amount. */
	private static DynamicObject order(String billNo, long channelId, long saleChannelId, long accountId, String used) {
		// Currency 301 and settle org 201 feed the account record and the balance key; a sale
		// channel of 0 selects the org and customer pool.
		DynamicObject order = newObject(RO, "billno", billNo, "balancechannelid_id", channelId, "settlecurrencyid_id", 301L,
				"settleorgid_id", 201L, "salechannel_id", saleChannelId);
		rec(order, "1", accountId, false, used);
		return save(order);
	}

	private static String record(AccountRecord r) {
		// Flattens the record's fields into one string in a fixed order so it can be compared.
		return Arrays.asList(r.getBillEntity(), r.getSourceBillNo(), r.getSourceBillId(), r.getSourceEntryId(), r.getAccountType(),
				r.getChannelId(), r.getAmount(), r.getCurrencyId(), r.isUpdateOccupy(), r.getPoolType(), r.getReceiveChannelId(),
				r.getCustomerId(), r.getOrgId(), r.getUpdateType()).toString();
	}

	@Test
	public void accountRecordTakesTheSaleChannelPoolOrTheOrgAndCustomerPool() {
		// The balance channel's customer is 501.
		long acc = acc("A"), chan = ref("ocdbd_channel", "customer_id", 501L);
		DynamicObject byChannel = order("RO1", chan, 401L, acc, "60"), byOrg = order("RO2", chan, 0L, acc, "70");
		Object row1 = byChannel.getDynamicObjectCollection("recentryentity").get(0).getPkValue();
		Object row2 = byOrg.getDynamicObjectCollection("recentryentity").get(0).getPkValue();
		// With sale channel 401, useAmount gives pool type 1, receive channel 401, customer and
		// org 0, and update type 3.
		assertEquals(Arrays.asList(RO, "RO1", byChannel.getPkValue(), row1, acc, chan, bd("60"), 301L, false, "1", 401L, 0L, 0L, "3").toString(),
				record(ReturnOrderHandler.createAccountRecord(byChannel, byChannel.getDynamicObjectCollection("recentryentity").get(0), AccountUpdateTypeEnum.useAmount)));
		// With sale channel 0, amountOccupy gives pool type 2, the channel's customer 501, settle
		// org 201 and update type 1.
		assertEquals(Arrays.asList(RO, "RO2", byOrg.getPkValue(), row2, acc, chan, bd("70"), 301L, false, "2", 0L, 501L, 201L, "1").toString(),
				record(ReturnOrderHandler.createAccountRecord(byOrg, byOrg.getDynamicObjectCollection("recentryentity").get(0), AccountUpdateTypeEnum.amountOccupy)));
	}

	@Test
	public void balanceKeyFindsTheAvailableBalanceOfThePool() {
		long acc = acc("A"), chan = ref("ocdbd_channel", "customer_id", 501L);
		// The org and customer pool has a balance of 500 less 120 used, which leaves 380.
		saveNew(POOL, "accounttype", acc, "currency", 301L, "org", 201L, "customer", 501L, "salechannel", 0L, "balance", bd("500"), "usedamount", bd("120"));
		// The sale channel pool has a balance of 80 less 30 occupied, which leaves 50.
		saveNew(POOL, "accounttype", acc, "currency", 301L, "channel", chan, "salechannel", 401L, "balance", bd("80"), "occupyamount", bd("30"));
		DynamicObject byOrg = order("RO1", chan, 0L, acc, "0"), byChannel = order("RO2", chan, 401L, acc, "0");
		String key = ReturnOrderHandler.buildAvailableBalanceAmountKey(byOrg, byOrg.getDynamicObjectCollection("recentryentity").get(0));
		// The key parts are account type, settle org, customer, balance channel, currency and sale
		// channel.
		assertEquals(acc + "#201#501#" + chan + "#301#0", key);
		assertEquals("380", ReturnOrderHandler.queryAvailableBalance(key).toPlainString());
		assertEquals("50", ReturnOrderHandler.queryAvailableBalance(ReturnOrderHandler.buildAvailableBalanceAmountKey(byChannel,
				byChannel.getDynamicObjectCollection("recentryentity").get(0))).toPlainString());
		// A key missing its sale channel part, or an empty key, answers zero.
		assertEquals(BigDecimal.ZERO, ReturnOrderHandler.queryAvailableBalance(acc + "#201#501#" + chan + "#301"));
		assertEquals(BigDecimal.ZERO, ReturnOrderHandler.queryAvailableBalance(""));
	}

	@Test
	public void batchUpdateBooksTheRecordsAndDropsTheOrdersThatFail() {
		long acc = acc("A"), chan = ref("ocdbd_channel", "customer_id", 501L);
		// The pool holds 100 for the account, channel and sale channel of both orders.
		DynamicObject pool = saveNew(POOL, "accounttype", acc, "currency", 301L, "channel", chan, "salechannel", 401L, "balance", bd("100"));
		DynamicObject first = order("RO1", chan, 401L, acc, "60"), second = order("RO2", chan, 401L, acc, "50");
		List<AccountRecord> records = Arrays.asList(first, second).stream().map(o -> ReturnOrderHandler.createAccountRecord(o,
				o.getDynamicObjectCollection("recentryentity").get(0), AccountUpdateTypeEnum.useAmount)).collect(Collectors.toList());
		BeginOperationTransactionArgs e = new BeginOperationTransactionArgs(new DynamicObject[] { first, second });
		OperationResult result = new OperationResult();
		// The first order takes 60 and leaves 40; the second asks for 50, so it fails and is
		// removed from the data entities with one error.
		ReturnOrderHandler.batchUpdateRebateAccount(e, result, records);
		assertEquals(Collections.singletonList(first), Arrays.asList(e.getDataEntities()));
		assertEquals(1, result.getAllErrorInfo().size());
		OperateErrorInfo error = result.getAllErrorInfo().get(0);
		assertEquals(second.getPkValue(), error.getPkValue());
		assertEquals("退货申请单 单据RO2需占用返利账户" + acc + "金额50，可用余额仅40", error.getMessage());
		// Only the first order's 60 is booked.
		assertEquals("60", reload(pool).getBigDecimal("usedamount").toPlainString());
	}

	@Test
	public void spreadsTheSharedOffsetAmountOverTheRowsLastTakingTheRemainder() {
		// Currency precision 2 sets the rounding of the spread.
		DynamicObject order = newObject(RO, "settlecurrencyid_id", ref("bd_currency", "amtprecision", 2));
		item(order, "100", "0");
		item(order, "100", "0");
		item(order, "100", "0");
		// The shared 100 is spread over the items by their totals, and the unshared 30 is not
		// spread.
		rec(order, "1", acc("A"), true, "100");
		rec(order, "1", acc("A"), false, "30");
		ReturnOrderHandler.calRecDiscountByRecEntryEntity(order);
		// Each row gets 100 × 100 / 300 = 33.33 after rounding, and the last row takes the
		// remainder 100 − 66.66 = 33.34.
		assertEquals("33.33 33.33 33.34", col(order, "itementry", "recdiscount"));
		// The tax amount is the total less the spread discount: 100 − 33.33 = 66.67.
		assertEquals("66.67 66.67 66.66", col(order, "itementry", "taxamount"));
		// The amount is the tax amount over 1.13 at rate 13: 66.67 / 1.13 = 59.00 and 66.66 / 1.13
		// = 58.99.
		assertEquals("59.00 59.00 58.99", col(order, "itementry", "amount"));
		// The header sums are 66.67 + 66.67 + 66.66 = 200.00 of tax and 100.00 of discounts.
		assertEquals("200.00 100.00", order.getBigDecimal("sumtaxamount").toPlainString() + " " + order.getBigDecimal("sumrecdiscount").toPlainString());
	}

	@Test
	public void spreadSkipsAnOrderWithoutAPositiveTotal() {
		DynamicObject negative = newObject(RO);
		// The total −20 + 5 = −15 is not positive, so the shared 14 is not spread and the discount
		// stays 5.
		item(negative, "-20", "5");
		rec(negative, "1", acc("B"), true, "14");
		ReturnOrderHandler.calRecDiscountByRecEntryEntity(negative);
		assertEquals("5", col(negative, "itementry", "recdiscount"));
	}

	/** A saved return order of the bill type with items of the tax amounts and receipt rows (offset type, account type, used). */
	private static DynamicObject paymentOrder(long billTypeId, String[] taxAmounts, String... recs) {
		DynamicObject order = newObject(RO, "billtypeid_id", billTypeId);
		for (String tax : taxAmounts) {
			item(order, tax, "0");
		}
		for (int i = 0; i < recs.length; i += 3) {
			// The recs come in triplets of offset type, account type and used amount, and rows of
			// account B are marked shared.
			rec(order, recs[i], acc(recs[i + 1]), "B".equals(recs[i + 1]), recs[i + 2]);
		}
		return save(order);
	}

	@Test
	public void moneyAccountRowGetsTheTaxTotalLessTheOtherUsedAmounts() {
		// The money use setting exists for bill type 901 only.
		saveNew("ocdbd_moneyusesetting", "billentity", RO, "billtype_id", 901L, "controltime", "A");
		DynamicObject order = paymentOrder(901L, new String[] { "600", "400" }, "1", "A", "200", "1", "B", "50", "2", "C", "0", "2", "C", "7");
		ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(order);
		// The first money account row gets the 1000 tax less 200 and 50, which is 800, and the
		// second money row is set to 0.
		assertEquals("200 50 800 0", col(order, "recentryentity", "usedamount"));
		DynamicObject unmatched = paymentOrder(902L, new String[] { "600" }, "1", "A", "200", "2", "C", "9");
		ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(unmatched);
		// Bill type 902 has no setting, so its money row is set to 0.
		assertEquals("200 0", col(unmatched, "recentryentity", "usedamount"));
		DynamicObject covered = paymentOrder(901L, new String[] { "200" }, "1", "A", "200", "2", "C", "9");
		ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(covered);
		// The other row already uses the whole 200, so the money row keeps its 9.
		assertEquals("200 9", col(covered, "recentryentity", "usedamount"));
	}

	@Test
	public void paymentRowGetsTheRefundTotalLessTheOtherUsedAmounts() {
		saveNew("ocdbd_moneyusesetting", "billentity", RO, "billtype_id", 901L, "controltime", "A");
		DynamicObject order = paymentOrder(901L, new String[0], "1", "A", "300", "3", "A", "20", "1", "B", "50", "2", "C", "0", "2", "C", "7");
		// The refund total is set in memory after saving.
		order.set("sumtaxamount", bd("1000"));
		DynamicObject unmatched = paymentOrder(902L, new String[0], "1", "A", "300", "2", "C", "9");
		unmatched.set("sumtaxamount", bd("500"));
		ReturnOrderHandler.calateReturnOrderPaymentRecEntry(new DynamicObject[] { order, unmatched });
		// The first payment row gets 1000 less 300 and 20, which is 680; the shared 50 is not
		// deducted, and the second payment row keeps its 7.
		assertEquals("300 20 50 680 7", col(order, "recentryentity", "usedamount"));
		// Without a setting, the payment row is set to 0.
		assertEquals("300 0", col(unmatched, "recentryentity", "usedamount"));
	}

	@Test
	public void paymentRowOfAnUnsavedOrderIsFilledAsTheUserEdits() {
		saveNew("ocdbd_moneyusesetting", "billentity", RO, "billtype_id", 901L, "controltime", "A");
		// This order is never saved, and the method still fills its in-memory rows.
		DynamicObject order = newObject(RO, "billtypeid_id", 901L, "sumtaxamount", bd("900"));
		rec(order, "1", acc("A"), false, "150");
		rec(order, "2", acc("C"), false, "0");
		ReturnOrderHandler.calateReturnOrderPaymentRecEntry(new DynamicObject[] { order });
		// 900 − 150 = 750.
		assertEquals("150 750", col(order, "recentryentity", "usedamount"));
		order.set("billtypeid_id", 902L);
		ReturnOrderHandler.calateReturnOrderPaymentRecEntry(new DynamicObject[] { order });
		// After switching to a bill type with no setting, the row is set to 0.
		assertEquals("150 0", col(order, "recentryentity", "usedamount"));
	}

	@Test
	public void pushedWhenARowHasASourceOfTheGivenNamesOrAnyWithoutNames() {
		DynamicObject order = newObject(RO);
		addRow(order, "itementry");
		// A row without a source entity does not make the order pushed.
		assertFalse(ReturnOrderHandler.isPushedReturnOrder(order));
		addRow(order, "itementry", "srcbillentity", "ocbsoc_saleorder");
		// With no names given, any source entity counts.
		assertTrue(ReturnOrderHandler.isPushedReturnOrder(order));
		assertTrue(ReturnOrderHandler.isPushedReturnOrder(order, "sm_returnapply", "ocbsoc_saleorder"));
		// With names given, only a source among them counts.
		assertFalse(ReturnOrderHandler.isPushedReturnOrder(order, "sm_returnapply"));
	}
}
