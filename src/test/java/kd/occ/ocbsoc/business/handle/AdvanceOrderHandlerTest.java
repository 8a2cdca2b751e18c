/*
 * Checks the three overloads of AdvanceOrderHandler.advanceOrderPushSaleOrder: by one id returning
 * a message, by a set of ids returning id-to-message, and by a rule id string for the scheduled
 * run. Each test seeds a conversion rule and advance orders, optionally registers operation
 * validators to refuse save or submit or to record sendmessage calls, then checks the stored sale
 * orders, the returned messages, the bos_applog lines and the pushfailmessage of the order rows.
 */
package kd.occ.ocbsoc.business.handle;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.data.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbsoc.business.StandInTestCase;

public class AdvanceOrderHandlerTest extends StandInTestCase {

	/**
	 * Rule used by the id and set overloads; when it is not saved, the failure message names this
	 * id.
	 */
	private static final long RULE_ID = 1390589732743875584L;

	/**
	 * Enabled rule from advance order to sale order; the scheduled test saves it under 77 and
	 * passes that id.
	 */
	private static void rule(long id) {
		saveNew("botp_crlist", "id", id, "enabled", true, "sourceentitynumber", "ocbsoc_advanceorder", "targetentitynumber", "ocbsoc_saleorder");
	}

	/** An advance order with a row dated today (qty 5) and one dated tomorrow (qty 7). */
	private static DynamicObject advance(String billNo, String status) {
		// In these tests only billstatus C orders produce a sale order; B and A give the no-data
		// message or are skipped.
		DynamicObject order = newObject("ocbsoc_advanceorder", "billno", billNo, "billstatus", status, "closestatus", "A");
		Date today = DateUtil.getNowDate();
		addRow(order, "itementry", "entrystatus", "N", "rowclosestatus", "A", "entryorderdate", today, "qty", new BigDecimal("5"));
		// 86400000 ms is one day, so this row is dated tomorrow and the qty 5 row of today is the
		// only one expected on the sale order.
		addRow(order, "itementry", "entrystatus", "N", "rowclosestatus", "A", "entryorderdate", new Date(today.getTime() + 86400000L), "qty", new BigDecimal("7"));
		return save(order);
	}

	private static long id(DynamicObject obj) {
		return (Long) obj.getPkValue();
	}

	private static List<DynamicObject> saleOrders() {
		return Store.loadAll("ocbsoc_saleorder");
	}

	private static String logs() {
		// Each log becomes app|object|operation|user|time-present|description; the time is reduced
		// to a boolean so the clock does not matter, and the lines are sorted so write order does
		// not either. User 1 comes from resetStandIns.
		return Store.loadAll("bos_applog").stream().map(l -> l.getString("bizappid") + "|" + l.getString("bizobjid") + "|" + l.getString("opname") + "|"
				+ l.getLong("userid") + "|" + (l.getDate("optime") != null) + "|" + l.getString("opdescription")).sorted().collect(Collectors.joining("\n"));
	}

	private static String failMessages(DynamicObject order) {
		// With two rows, "reason/" means the first row holds the reason and the second is empty;
		// "/" means neither has one.
		return reload(order).getDynamicObjectCollection("itementry").stream().map(r -> r.getString("pushfailmessage")).collect(Collectors.joining("/"));
	}

	@Test
	public void pushesOneOrderWithTodaysRowsAndSubmitsIt() {
		rule(RULE_ID);
		DynamicObject order = advance("AO1", "C");

		String message = AdvanceOrderHandler.advanceOrderPushSaleOrder(id(order));

		DynamicObject saleOrder = saleOrders().get(0);
		assertEquals("预订单(AO1)生成要货订单(" + saleOrder.getString("billno") + ")成功", message);
		assertEquals(1, saleOrders().size());
		// B after a successful submit; the submit-refused case below leaves the sale order at A.
		assertEquals("B", saleOrder.getString("billstatus"));
		DynamicObject todayRow = reload(order).getDynamicObjectCollection("itementry").get(0);
		// One line expected: qty 5, linked back to the advance order id, its number, today's row
		// id and the entity name.
		assertEquals(Arrays.asList("5|" + id(order) + "|AO1|" + todayRow.getPkValue() + "|ocbsoc_advanceorder"),
				saleOrder.getDynamicObjectCollection("itementry").stream().map(r -> r.getBigDecimal("qty").toPlainString() + "|" + r.getLong("srcbillid") + "|"
						+ r.getString("srcbillnumber") + "|" + r.getLong("srcbillentryid") + "|" + r.getString("srcbillentity")).collect(Collectors.toList()));
	}

	@Test
	public void pushesASetAndLogsTheOrderWithoutQualifyingRows() {
		rule(RULE_ID);
		// Lines of the set overload start with this app id, while the scheduled run below logs the
		// text ocbsoc in that place.
		long appId = id(saveNew("bos_devportal_bizapp", "number", "ocbsoc"));
		DynamicObject good = advance("AO1", "C");
		DynamicObject unaudited = advance("AO2", "B");

		Map<Long, String> messages = AdvanceOrderHandler.advanceOrderPushSaleOrder(new HashSet<>(Arrays.asList(id(good), id(unaudited))));

		String success = "预订单(AO1)生成要货订单(" + saleOrders().get(0).getString("billno") + ")成功";
		String noData = "预订单(AO2)生成要货订单失败：无符合下推条件数据";
		assertEquals(2, messages.size());
		assertEquals(success, messages.get(id(good)));
		assertEquals(noData, messages.get(id(unaudited)));
		assertEquals(1, saleOrders().size());
		String log = appId + "|ocbsoc_advanceorder|生成要货订单|1|true|";
		// Sorting puts the AO1 line before the AO2 line, since the two lines first differ at the
		// order number.
		assertEquals(log + success + "\n" + log + noData, logs());
	}

	@Test
	public void scheduledRunPushesEveryQualifyingOrderWithTheGivenRule() {
		rule(77L);
		advance("AO1", "C");
		advance("AO2", "C");
		// Status A, so only AO1 and AO2 give sale orders.
		advance("AO3", "A");

		AdvanceOrderHandler.advanceOrderPushSaleOrder("77");

		List<DynamicObject> saleOrders = saleOrders();
		assertEquals(2, saleOrders.size());
		String log = "ocbsoc|ocbsoc_advanceorder|预订单自动生成要货订单调度任务|1|true|";
		assertEquals(log + "预订单(AO1)生成要货订单(" + saleOrders.get(0).getString("billno") + ")成功\n" + log + "预订单(AO2)生成要货订单("
				+ saleOrders.get(1).getString("billno") + ")成功", logs());
	}

	@Test
	public void failedPushWritesItsReasonOnTheSelectedRowsAndSendsAMessage() {
		// No rule is saved, so the push fails with the rule-not-found reason.
		DynamicObject order = advance("AO1", "C");
		List<String> messaged = new ArrayList<>();
		// The validator only records which advance orders get sendmessage; both branches return
		// null, so it never refuses.
		OperationServiceHelper.addValidator("ocbsoc_advanceorder", "sendmessage", b -> messaged.add(b.getString("billno")) ? null : null);

		String message = AdvanceOrderHandler.advanceOrderPushSaleOrder(id(order));

		String reason = "转换规则[" + RULE_ID + "]不存在";
		assertEquals("预订单(AO1)生成要货订单失败：下推转换错误," + reason, message);
		assertEquals("生成要货订单下推失败，生成不成功。失败原因：" + reason + "/", failMessages(order));
		assertEquals(Arrays.asList("AO1"), messaged);
		assertEquals(0, saleOrders().size());
	}

	@Test
	public void saveAndSubmitFailuresGiveTheirMessages() {
		rule(RULE_ID);
		DynamicObject unsaved = advance("AO1", "C");
		DynamicObject unsubmitted = advance("AO2", "C");
		List<String> messaged = new ArrayList<>();
		OperationServiceHelper.addValidator("ocbsoc_advanceorder", "sendmessage", b -> messaged.add(b.getString("billno")) ? null : null);
		// The first row's source number tells which advance order a sale order came from, so save
		// is refused only for AO1's and submit only for AO2's.
		OperationServiceHelper.addValidator("ocbsoc_saleorder", "save", s -> "AO1".equals(src(s)) ? "客户必填" : null);
		OperationServiceHelper.addValidator("ocbsoc_saleorder", "submit", s -> "AO2".equals(src(s)) ? "价格为零" : null);

		Map<Long, String> messages = AdvanceOrderHandler.advanceOrderPushSaleOrder(new HashSet<>(Arrays.asList(id(unsaved), id(unsubmitted))));

		DynamicObject saleOrder = saleOrders().get(0);
		assertEquals(1, saleOrders().size());
		assertEquals("A", saleOrder.getString("billstatus"));
		assertEquals("预订单(AO1)生成要货订单失败：下推要货订单保存错误,操作失败：客户必填", messages.get(id(unsaved)));
		// A refused submit still counts as generated, with the error after the success text, and
		// leaves no row message and no sendmessage call.
		assertEquals("预订单(AO2)生成要货订单(" + saleOrder.getString("billno") + ")成功：要货订单提交错误,操作失败：价格为零", messages.get(id(unsubmitted)));
		assertEquals("生成要货订单保存失败，生成不成功。失败原因：操作失败：客户必填/", failMessages(unsaved));
		assertEquals("/", failMessages(unsubmitted));
		assertEquals(Arrays.asList("AO1"), messaged);
	}

	private static String src(DynamicObject saleOrder) {
		return saleOrder.getDynamicObjectCollection("itementry").get(0).getString("srcbillnumber");
	}
}
