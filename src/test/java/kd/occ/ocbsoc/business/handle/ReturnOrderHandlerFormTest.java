/*
 * Drives the return order handler's static form helpers against FormView objects and checks what
 * they leave behind. That includes the custom filters on F7 select events, which are replayed as
 * queries to list the picked ids, and also tips, errors, shown forms and returned data. The item,
 * unit, out channel and return channel selectors are covered, along with the field verifiers, the
 * confirm step of the select-return-item dialog and its close callback. The sale order fixture and
 * the dialog share the header ids held in the constants, so delivery rows match the dialog unless
 * a test changes a field.
 */
package kd.occ.ocbsoc.business.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbsoc.business.StandInTestCase;
import kd.occ.ocbsoc.common.pojo.SelectReturnItemReturnData;
import kd.occ.ocbsoc.common.pojo.SelectReturnItemReturnDataEntry;

public class ReturnOrderHandlerFormTest extends StandInTestCase {

	/**
	 * Fixed ids shared by order, delivery and selection, so the dialog header, the sale order
	 * header and its delivery rows agree; no rows are saved for them.
	 */
	private static final long ORG = 11L, CUR = 12L, BAL = 13L, RET = 14L, OUT = 15L, ITEM = 16L, UNIT = 17L;

	@Test
	public void itemSelectorPicksAuditedEnabledItemsInScopeAndNoCombinedGoods() {
		// Each scope row ties one item to a sales org, a sale channel or an order channel; of the
		// items below, only the first three fit the view's org, sale channel and return channel.
		long org = id("bos_org"), org2 = id("bos_org"), sc = id("ocdbd_channel"), ret = id("ocdbd_channel");
		long any = item("1", "saleorg_id", org), ofChannel = item("1", "saleorg_id", org, "orderchannel_id", ret);
		long ofSaleChannel = item("1", "salechannel_id", sc);
		// Excluded because it is item type 2, which the test name calls combined goods.
		item("2", "saleorg_id", org);
		// Excluded because it is scoped to another org.
		item("1", "saleorg_id", org2);
		// Excluded because its order channel sc is not the view's return channel ret.
		item("1", "saleorg_id", org, "orderchannel_id", sc);
		// Excluded because, although audited and enabled, it has no scope row.
		id("ocdbd_iteminfo", "status", "C", "enable", "1");
		// Excluded because it is in scope but its status is B rather than C.
		saveNew("ocdbd_itemscope", "item_id", saveNew("ocdbd_iteminfo", "status", "B", "enable", "1").getPkValue());
		FormView view = view("saleorg_id", org, "salechannel_id", sc, "returnchannel_id", ret);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(-1);
		ReturnOrderHandler.beforeItemSelect(e, view);
		// ofChannel passes because its order channel equals the return channel, and ofSaleChannel
		// passes because its sale channel equals the view's.
		assertEquals(Arrays.asList(any, ofChannel, ofSaleChannel), pick("ocdbd_iteminfo", e));
	}

	@Test
	public void unitSelectorPicksTheUnitsOfTheRowsMaterialAndNeedsAnItem() {
		// One material has three units linked by conversions, and one more unit converts only for
		// another material.
		long mat = id("bd_material"), base = id("bd_measureunits"), box = id("bd_measureunits"), pack = id("bd_measureunits");
		long other = id("bd_measureunits");
		// box converts to base and base converts to pack, so the material's units are base, box
		// and pack, whichever side of a conversion each sits on.
		saveNew("bd_unitconvert", "materialid_id", mat, "srcunitid_id", box, "destunitid_id", base, "rate", 12);
		saveNew("bd_unitconvert", "materialid_id", mat, "srcunitid_id", base, "destunitid_id", pack, "rate", 2);
		// This conversion belongs to a different material, so other must not be offered.
		saveNew("bd_unitconvert", "materialid_id", id("bd_material"), "srcunitid_id", other, "destunitid_id", base, "rate", 3);
		DynamicObject bill = newObject("ocbsoc_returnorder");
		addRow(bill, "itementry", "materialid_id", mat, "baseunit_id", base);
		// Row 0 has no item and row 1 has one; the event's row index decides which row the
		// selector reads.
		addRow(bill, "itementry", "itemid_id", id("ocdbd_iteminfo"), "materialid_id", mat, "baseunit_id", base);
		FormView view = new FormView(bill);
		BeforeF7SelectEvent noItem = new BeforeF7SelectEvent(0), e = new BeforeF7SelectEvent(1);
		ReturnOrderHandler.beforeUnitSelect(noItem, view);
		ReturnOrderHandler.beforeUnitSelect(e, view);
		// With no item, the selector cancels, adds no filter and posts a single tip.
		assertTrue(noItem.isCancel() && noItem.getCustomQFilters().isEmpty());
		assertEquals(Collections.singletonList("请先选择商品"), view.getTipNotifications());
		assertFalse(e.isCancel());
		// For row 1, the units are filtered down to those in its material's conversions.
		assertEquals(Arrays.asList(base, box, pack), pick("bd_measureunits", e));
	}

	@Test
	public void outChannelSelectorPicksChannelsUnderTheReturnChannelItsLegalOrCompanyOnesAndAuthorisedOnes() {
		long legal = id("ocdbd_channel"), company = id("ocdbd_channel");
		// longid holds the channel path, and channels whose path starts with 7!3 fall under ret.
		long ret = id("ocdbd_channel", "longid", "7!3", "legalchannel_id", legal, "companychannel_id", company);
		// under sits on a child path of ret, and sameLegal shares ret's legal channel.
		long under = id("ocdbd_channel", "longid", "7!3!9"), sameLegal = id("ocdbd_channel", "longid", "8", "legalchannel_id", legal);
		// sameCompany shares ret's company channel, while authorised is reached only through the
		// channel-user link below.
		long sameCompany = id("ocdbd_channel", "longid", "8", "companychannel_id", company), authorised = id("ocdbd_channel", "longid", "8");
		// Excluded because path 7!4 is a sibling of ret, and its legal channel is ret's company
		// channel rather than ret's legal one.
		id("ocdbd_channel", "longid", "7!4", "legalchannel_id", company);
		saveNew("ocbase_channeluser", "user_id", 1L, "channel_id", authorised);
		// legal itself is linked only to user 2 and is not in the result, while user 1's link does
		// admit authorised.
		saveNew("ocbase_channeluser", "user_id", 2L, "channel_id", legal);
		FormView empty = view();
		BeforeF7SelectEvent cancelled = new BeforeF7SelectEvent(-1), e = new BeforeF7SelectEvent(-1);
		// Without a return channel, the selector cancels and posts the tip asking for one.
		ReturnOrderHandler.beforeOutChannelSelect(cancelled, empty);
		assertTrue(cancelled.isCancel());
		assertEquals(Collections.singletonList("请录入退货渠道。"), empty.getTipNotifications());
		ReturnOrderHandler.beforeOutChannelSelect(e, view("returnchannel_id", ret));
		// The result holds ret itself, then the channel under it, those sharing its legal or
		// company channel, and the authorised one.
		assertEquals(Arrays.asList(ret, under, sameLegal, sameCompany, authorised), pick("ocdbd_channel", e));
	}

	@Test
	public void returnChannelSelectorPicksChannelsAuthorisedForTheSupplyRelation() {
		long org = id("bos_org"), sc = id("ocdbd_channel"), c1 = id("ocdbd_channel"), c2 = id("ocdbd_channel"), c3 = id("ocdbd_channel");
		// The authorisations are c1 for org only, c2 for org plus sc, and c3 for sc only.
		saveNew("ocdbd_channelauthorize", "saleorg_id", org, "orderchannel_id", c1);
		saveNew("ocdbd_channelauthorize", "saleorg_id", org, "salechannel_id", sc, "orderchannel_id", c2);
		saveNew("ocdbd_channelauthorize", "salechannel_id", sc, "orderchannel_id", c3);
		// sc is authorised only under another org, so it never appears.
		saveNew("ocdbd_channelauthorize", "saleorg_id", id("bos_org"), "orderchannel_id", sc);
		// With no sale channel set, relation A filters on the sale org alone, which gives c1 and
		// c2.
		assertEquals(Arrays.asList(c1, c2), returnChannels(view("supplyrelation", "A", "saleorg_id", org), null));
		// When a sale channel is also set, A filters on it too, which leaves c2.
		assertEquals(Arrays.asList(c2), returnChannels(view("supplyrelation", "A", "saleorg_id", org, "salechannel_id", sc), null));
		// Relation B filters on the sale channel only, which gives c2 and c3.
		assertEquals(Arrays.asList(c2, c3), returnChannels(view("supplyrelation", "B", "salechannel_id", sc), null));
		// Relation C produces a filter that matches no authorisation.
		assertEquals(Collections.emptyList(), returnChannels(view("supplyrelation", "C", "saleorg_id", org, "salechannel_id", sc), null));
		// A needs a sale org and B needs a sale channel; without it, the selector cancels with the
		// matching tip and no list is returned.
		assertNull(returnChannels(view("supplyrelation", "A", "salechannel_id", sc), "请先选择销售组织。"));
		assertNull(returnChannels(view("supplyrelation", "B", "saleorg_id", org), "请先选择销售渠道。"));
	}

	@Test
	public void verifiersTellWhetherSaleOrgSaleChannelAndRowItemAreSet() {
		FormView full = view("saleorg_id", id("bos_org"), "salechannel_id", id("ocdbd_channel"));
		// The item is set on row 0, which verifyItem reads by index.
		addRow(full.getModel().getDataEntity(), "itementry", "itemid_id", id("ocdbd_iteminfo"));
		assertTrue(ReturnOrderHandler.verifySaleOrg(full));
		assertTrue(ReturnOrderHandler.verifySaleChannel(full));
		assertTrue(ReturnOrderHandler.verifyItem(full, 0));
		// Checks that pass post no tips.
		assertTrue(full.getTipNotifications().isEmpty());
		FormView empty = view();
		// This row has a quantity but no item, so verifyItem fails on it.
		addRow(empty.getModel().getDataEntity(), "itementry", "qty", 1);
		assertFalse(ReturnOrderHandler.verifySaleOrg(empty));
		assertFalse(ReturnOrderHandler.verifySaleChannel(empty));
		assertFalse(ReturnOrderHandler.verifyItem(empty, 0));
		// Each failed check posts its own tip, in call order.
		assertEquals(Arrays.asList("请先选择销售组织。", "请先选择销售渠道。", "请先选择商品"), empty.getTipNotifications());
	}

	@Test
	public void showSelectReturnItemOpensTheModalFormWithItsCallback() {
		// The plugin has no behaviour and is only compared by identity with the callback's plugin.
		IFormPlugin plugin = new IFormPlugin() {
		};
		FormView view = view();
		ReturnOrderHandler.showSelectReturnItem(plugin, view);
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("ocbsoc_selectreturnitem", shown.getFormId());
		assertEquals(OperationStatus.EDIT, shown.getStatus());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertSame(plugin, shown.getCloseCallBack().getPlugin());
		assertEquals("selectreturnitem", shown.getCloseCallBack().getActionId());
	}

	@Test
	public void doOkAllocatesNewestDeliveriesLotRowsFirstAndSharesARowUpToItsReturnableQty() throws Exception {
		// An enabled conversion rule from sale order to return order.
		long rule = rule("1");
		DynamicObject order = order(ORG);
		// old delivered 10 with 2 already joined to returns, so 8 can still be returned; lot
		// delivered 5 under lot L1.
		DynamicObject old = delivery(order, "2024-01-05", 10, 2, null), lot = delivery(order, "2024-03-01", 5, 0, "L1");
		// mid delivered 4 under lot L2; otherOut is the newest, but its out channel is changed to
		// 99 below, so it never matches the dialog's OUT.
		DynamicObject mid = delivery(order, "2024-02-01", 4, 0, "L2"), otherOut = delivery(order, "2024-04-01", 9, 0, null);
		otherOut.set("deliveryorderchannel_id", 99L);
		// This delivery is on an order of org 77, which the dialog's ORG rules out.
		DynamicObject foreign = order(77L);
		delivery(foreign, "2024-05-01", 9, 0, null);
		save(foreign);
		save(order);
		// Rows are qty, base qty and lot: 3 of lot L1, then 10 of any lot, then a qty 0 row that
		// gets nothing even though it asks for 5.
		FormView view = selection(rule, new Object[] { 1, 3, "L1" }, new Object[] { 2, 10, "" }, new Object[] { 0, 5, "" });
		// Trace: row 1 takes 3 from lot; row 2 takes the newest matching deliveries first, so the
		// 2 left on lot, then 4 from mid, then 4 of old's 8, which makes 10.
		ReturnOrderHandler.selectReturnItemDoOk(view);
		assertTrue(view.getErrorNotifications().isEmpty() && view.isClosed());
		SelectReturnItemReturnData data = (SelectReturnItemReturnData) view.getReturnedData();
		assertEquals(rule, data.getBotpRuleId());
		Map<Object, BigDecimal> expected = new TreeMap<>();
		// The totals per delivery row are lot 3 + 2 = 5, mid 4 and old 4.
		expected.put(lot.getPkValue(), new BigDecimal(5));
		expected.put(mid.getPkValue(), new BigDecimal(4));
		expected.put(old.getPkValue(), new BigDecimal(4));
		Map<Object, BigDecimal> returned = new TreeMap<>();
		for (SelectReturnItemReturnDataEntry entry : data.getEntries()) {
			// Every entry points back to the order and its single item row.
			assertEquals(order.getPkValue(), entry.getPrimaryKeyValue());
			assertEquals(order.getDynamicObjectCollection("itementry").get(0).getPkValue(), entry.getEntryPrimaryKeyValue());
			returned.put(entry.getSubEntryPrimaryKeyValue(), entry.getCurretBaseQty());
		}
		assertEquals(expected, returned);
		Map<Object, BigDecimal> stored = new TreeMap<>();
		// The same quantities are also written to curretbaseqty on the stored delivery rows.
		reload(order).getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("deliverysubentity")
				.forEach(d -> stored.put(d.getPkValue(), d.getBigDecimal("curretbaseqty")));
		// otherOut is stored with zero because it received nothing.
		expected.put(otherOut.getPkValue(), BigDecimal.ZERO);
		assertEquals(expected, stored);
	}

	@Test
	public void doOkReportsMissingRowsRuleAndDeliveries() throws Exception {
		// on is enabled, and off is saved with enabled 0.
		long on = rule("1"), off = rule("0");
		DynamicObject order = order(ORG);
		// The only delivery is 4 of lot L1.
		delivery(order, "2024-01-05", 4, 0, "L1");
		save(order);
		// The only row has qty 0, so there is nothing to return.
		assertEquals("请输入退货商品数据.", doOkError(on, new Object[] { 0, 3, "" }));
		// No rule is saved under id 5, so it counts as deleted.
		assertEquals("标识[5]的转换规则已删除,请更换转换规则.", doOkError(5L, new Object[] { 1, 3, "" }));
		assertEquals("标识[" + off + "]的转换规则的启用状态不为启用,请启用该转换规则.", doOkError(off, new Object[] { 1, 3, "" }));
		// Row 2's lot L9 matches no delivery; rows are numbered from 1 in the message.
		assertEquals("第2行未找到符合条件的要货订单发货明细记录，请重新输入。", doOkError(on, new Object[] { 1, 3, "L1" }, new Object[] { 1, 1, "L9" }));
		// Row 1 asks for 5 of the 4 in L1, and row 2 then finds nothing left, so both rows are
		// listed as short.
		assertEquals("第1,2行找到的要货订单发货明细可退货数量不满足，请重新输入。", doOkError(on, new Object[] { 1, 5, "L1" }, new Object[] { 1, 2, "" }));
		// Row 3's lot L3 is missing and row 1 is short; the missing rows come first in the single
		// message, and the qty 0 row 2 is not reported.
		assertEquals("第3行未找到符合条件的要货订单发货明细记录，第1行找到的要货订单发货明细可退货数量不满足，请重新输入。",
				doOkError(on, new Object[] { 1, 5, "" }, new Object[] { 0, 1, "" }, new Object[] { 1, 1, "L3" }));
		// A failed confirm leaves the stored delivery row's curretbaseqty at zero.
		assertEquals(BigDecimal.ZERO, reload(order).getDynamicObjectCollection("itementry").get(0)
				.getDynamicObjectCollection("deliverysubentity").get(0).getBigDecimal("curretbaseqty"));
	}

	@Test
	public void closedCallbackDrawsTheChosenRowsIntoTheViewsReturnOrder() throws Exception {
		long rule = rule("1");
		DynamicObject order = order(ORG);
		DynamicObject first = delivery(order, "2024-01-05", 4, 0, "L1"), second = delivery(order, "2024-01-06", 4, 0, "L2");
		save(order);
		DynamicObject row = order.getDynamicObjectCollection("itementry").get(0);
		FormView view = view("supplyrelation", "A");
		// The view already holds an item row and a receipt row, to show that the draw replaces the
		// one and clears the other.
		addRow(view.getModel().getDataEntity(), "itementry", "qty", 1);
		addRow(view.getModel().getDataEntity(), "recentryentity", "usedamount", 1);
		// The entries list the second delivery before the first.
		SelectReturnItemReturnData data = new SelectReturnItemReturnData(rule, Arrays.asList(
				new SelectReturnItemReturnDataEntry((Long) order.getPkValue(), (Long) row.getPkValue(), (Long) second.getPkValue(), BigDecimal.ONE),
				new SelectReturnItemReturnDataEntry((Long) order.getPkValue(), (Long) row.getPkValue(), (Long) first.getPkValue(), BigDecimal.ONE)));
		ReturnOrderHandler.selectReturnItemClosedCallBack(new ClosedCallBackEvent("selectreturnitem", data), view);
		DynamicObject drawn = view.getModel().getDataEntity();
		assertEquals("A", drawn.getString("supplyrelation"));
		assertTrue(drawn.getDynamicObjectCollection("recentryentity").isEmpty());
		// The drawn item rows follow the order of the entries, so L2 comes before L1, and the row
		// that was there before is gone.
		assertEquals("L2,L1", drawn.getDynamicObjectCollection("itementry").stream().map(r -> r.getString("deliverylotnumber"))
				.collect(Collectors.joining(",")));
		for (DynamicObject r : drawn.getDynamicObjectCollection("itementry")) {
			// Every drawn row carries its source order id, bill number, item row id, source entity
			// and item.
			assertEquals(Arrays.asList(order.getPkValue(), "XS1", row.getPkValue(), "ocbsoc_saleorder", ITEM),
					Arrays.asList(r.get("srcbillid"), r.get("srcbillnumber"), r.get("srcbillentryid"), r.get("srcbillentity"), r.getLong("itemid_id")));
		}
		// The view is refreshed once.
		assertEquals(1, view.getViewUpdates());

		// Saving the rule again under its own id with enabled 0 makes the next draw see it as
		// disabled.
		saveNew("botp_crlist", "id", rule, "enabled", "0", "sourceentitynumber", "ocbsoc_saleorder", "targetentitynumber", "ocbsoc_returnorder");
		FormView failed = view("supplyrelation", "A");
		ReturnOrderHandler.selectReturnItemClosedCallBack(new ClosedCallBackEvent("selectreturnitem", data), failed);
		// Null data and data of another type add no error and no update.
		ReturnOrderHandler.selectReturnItemClosedCallBack(new ClosedCallBackEvent("selectreturnitem", null), failed);
		ReturnOrderHandler.selectReturnItemClosedCallBack(new ClosedCallBackEvent("selectreturnitem", "x"), failed);
		// Only the call with the disabled rule posts an error.
		assertEquals(Collections.singletonList("转换规则[" + rule + "]未启用"), failed.getErrorNotifications());
		assertEquals(0, failed.getViewUpdates());
		assertTrue(failed.getModel().getDataEntity().getDynamicObjectCollection("itementry").isEmpty());
	}

	/**
	 * Saves a new object of the entity with the given name/value pairs and returns its long key.
	 */
	private static long id(String entity, Object... nameValues) {
		return (Long) saveNew(entity, nameValues).getPkValue();
	}

	/**
	 * Creates an enabled item with status C and the given item type, plus a scope row for it,
	 * where scope holds name/value pairs.
	 */
	private static long item(String typeId, Object... scope) {
		long item = id("ocdbd_iteminfo", "status", "C", "enable", "1", "itemtypeid_id", Long.valueOf(typeId));
		// copyOf adds two empty slots, which are then filled with the item_id pair.
		Object[] values = Arrays.copyOf(scope, scope.length + 2);
		values[scope.length] = "item_id";
		values[scope.length + 1] = item;
		saveNew("ocdbd_itemscope", values);
		return item;
	}

	/**
	 * A view over an unsaved return order with the given fields.
	 */
	private static FormView view(Object... nameValues) {
		return new FormView(newObject("ocbsoc_returnorder", nameValues));
	}

	/**
	 * Replays the event's custom filters as a query on the entity and returns the ids found.
	 */
	private static List<Long> pick(String entity, BeforeF7SelectEvent e) {
		return QueryServiceHelper.query(entity, "id", e.getCustomQFilters().toArray(new QFilter[0])).stream()
				.map(r -> r.getLong("id")).collect(Collectors.toList());
	}

	/** The order channels the return channel selector picks, or null when it cancels with the tip. */
	private static List<Long> returnChannels(FormView view, String tip) {
		// The tips and the cancel flag must match the expected tip: either one tip and cancelled,
		// or no tip and not cancelled.
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(-1);
		ReturnOrderHandler.beforeReturnChannelSelect(e, view);
		assertEquals(tip == null ? Collections.emptyList() : Collections.singletonList(tip), view.getTipNotifications());
		assertEquals(tip != null, e.isCancel());
		return tip == null ? pick("ocdbd_channel", e) : null;
	}

	/**
	 * A conversion rule from sale order to return order with the given enabled flag.
	 */
	private static long rule(String enabled) {
		return id("botp_crlist", "enabled", enabled, "sourceentitynumber", "ocbsoc_saleorder", "targetentitynumber", "ocbsoc_returnorder");
	}

	/**
	 * An unsaved sale order with bill number XS1, whose header ids match the dialog built by
	 * selection, and one item row for ITEM.
	 */
	private static DynamicObject order(long org) {
		DynamicObject order = newObject("ocbsoc_saleorder", "billno", "XS1", "orderchannelid_id", RET, "saleorgid_id", org,
				"settlecurrencyid_id", CUR, "balancechannelid_id", BAL);
		addRow(order, "itementry", "itemid_id", ITEM);
		return order;
	}

	/**
	 * Adds a delivery subrow under the order's first item row, where joined is the base qty
	 * already returned, using the OUT channel, ITEM and UNIT.
	 */
	private static DynamicObject delivery(DynamicObject order, String date, int qty, int joined, String lot) throws Exception {
		return addRow(order.getDynamicObjectCollection("itementry").get(0), "deliverysubentity", "deliverydate",
				new SimpleDateFormat("yyyy-MM-dd").parse(date), "deliverbaseqty", new BigDecimal(qty), "deliveryjoinretbaseqty",
				new BigDecimal(joined), "deliverylotnumber", lot, "deliveryitem_id", ITEM, "deliverybaseunit_id", UNIT,
				"deliveryorderchannel_id", OUT);
	}

	/** A select-return-items view with rows of qty, base qty and lot, under a parent view. */
	private static FormView selection(long rule, Object[]... rows) {
		// The header ids match order(), with RET as the return channel and OUT as the out channel.
		DynamicObject data = newObject("ocbsoc_selectreturnitem", "returnchannel_id", RET, "saleorg_id", ORG, "balancechannelid_id", BAL,
				"outchannel_id", OUT, "settlecurrencyid_id", CUR, "botprule_id", rule);
		for (Object[] row : rows) {
			addRow(data, "itementry", "qty", row[0], "baseqty", row[1], "lotnumber", row[2], "itemid_id", ITEM, "baseunit_id", UNIT);
		}
		return new FormView(data, view());
	}

	/**
	 * Runs a confirm that must fail, leaving nothing returned and the dialog still open; the
	 * errors are joined with |, so a single message comes back unchanged.
	 */
	private static String doOkError(long rule, Object[]... rows) {
		FormView view = selection(rule, rows);
		ReturnOrderHandler.selectReturnItemDoOk(view);
		assertTrue(view.getReturnedData() == null && !view.isClosed());
		return String.join("|", view.getErrorNotifications());
	}
}
