/*
 * Replacement of the base library's RebateServiceHelper, written from its callers.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Money-use settings and the receipt check of sale orders against the payment account.
 * <p>
 * Money-use settings are records of entity {@code ocdbd_moneyusesetting}: {@code billentity}
 * (such as ocbsoc_saleorder), {@code billtype} (a bill type id or reference) and
 * {@code controltime} (a {@link ControlTimeEnum} value: when the payment money is controlled).
 */
public class RebateServiceHelper {

	/**
	 * The money-use settings of an entity by bill type id; each value is
	 * "billtypeid_settingid_controltime".
	 *
	 * @param billEntity entity number
	 * @return settings by bill type id
	 */
	public static Map<Long, String> getMoneyUseSettingDataMap(String billEntity) {
		Map<Long, String> settingMap = new HashMap<>();
		for (DynamicObject setting : BusinessDataServiceHelper.load("ocdbd_moneyusesetting", "billtype,controltime", new QFilter("billentity", "=", billEntity).toArray())) {
			long billTypeId = DynamicObjectUtils.getPkValue(setting, "billtype");
			settingMap.put(billTypeId, String.join("_", String.valueOf(billTypeId), setting.getString("id"), setting.getString("controltime")));
		}
		return settingMap;
	}

	/**
	 * Whether a money-use setting exists for each bill's entity and bill type ({@code billtypeid}).
	 *
	 * @param bills the bills
	 * @return by bill id
	 */
	public static Map<Long, Boolean> isMatchMoneyUseSetting(DynamicObject[] bills) {
		Map<Long, Boolean> matchMap = new HashMap<>(bills.length);
		for (DynamicObject bill : bills) {
			matchMap.put(bill.getLong("id"), getMoneyUseSettingDataMap(bill.getDynamicObjectType().getName())
					.containsKey(DynamicObjectUtils.getPkValue(bill, "billtypeid")));
		}
		return matchMap;
	}

	/**
	 * Checks whether the payment account's available balance covers what each order has not
	 * received through its other receipt rows. The unreceived amount is sumreceivableamount minus
	 * the usedamount of the rows whose receipt offset is not payment (type "2"; adjustments, type
	 * "3", count negative) minus the oldusedamount of the payment rows. The payment account is
	 * that of the first payment row, else the money account of the first payment receipt offset.
	 * The control time is the third part of the order's money-use setting, else the order's
	 * updatemoneytime, else submit.
	 *
	 * @param orders the sale orders (or change bills)
	 * @return one result per order: PAYMENT with the amount to use when the balance covers it,
	 *         else UNPAYMENT with nothing to use
	 */
	public static List<OrderRecCheckResult> verifySaleOrderRebateAccountAmount(List<DynamicObject> orders) {
		List<OrderRecCheckResult> results = new ArrayList<>(orders.size());
		DynamicObjectCollection paymentOffsets = SaleOrderBusinessHelper.getPaymentReceiptOffsetDynObjColl();
		for (DynamicObject order : orders) {
			String setting = getMoneyUseSettingDataMap(order.getDynamicObjectType().getName()).get(DynamicObjectUtils.getPkValue(order, "billtypeid"));
			String controlTime = setting != null ? setting.split("_")[2] : order.getString("updatemoneytime");
			long accountId = paymentOffsets.isEmpty() ? 0L : DynamicObjectUtils.getPkValue(paymentOffsets.get(0), "moneyaccountid");
			boolean hasPaymentRow = false;
			BigDecimal unRecAmount = order.getBigDecimal("sumreceivableamount");
			for (DynamicObject recEntry : order.getDynamicObjectCollection("recentryentity")) {
				String type = DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type");
				if ("2".equals(type)) {
					accountId = hasPaymentRow ? accountId : DynamicObjectUtils.getPkValue(recEntry, "accounttypeid");
					hasPaymentRow = true;
					unRecAmount = unRecAmount.subtract(recEntry.getBigDecimal("oldusedamount"));
				} else {
					BigDecimal used = recEntry.getBigDecimal("usedamount");
					unRecAmount = "3".equals(type) ? unRecAmount.add(used) : unRecAmount.subtract(used);
				}
			}
			BigDecimal available = SaleOrderBusinessHelper.getAvailableBalanceAmount(DynamicObjectUtils.getPkValue(order, "settleorgid"),
					DynamicObjectUtils.getPkValue(order.getDynamicObject("balancechannelid"), "customer"), DynamicObjectUtils.getPkValue(order, "balancechannelid"),
					DynamicObjectUtils.getPkValue(order, "salechannelid"), DynamicObjectUtils.getPkValue(order, "settlecurrencyid"), accountId);
			boolean paid = unRecAmount.compareTo(available) <= 0;
			OrderRecCheckResult result = new OrderRecCheckResult();
			result.setOrderId(order.getLong("id"));
			result.setRecCheckStatus(paid ? RecCheckStatusEnum.PAYMENT : RecCheckStatusEnum.UNPAYMENT);
			result.setUpdateMoneyTime(ControlTimeEnum.AUDIT.getValue().equals(controlTime) ? ControlTimeEnum.AUDIT : ControlTimeEnum.SUBMIT);
			result.setUnRecAmount(unRecAmount);
			result.setAvailableBalanceAmount(available);
			result.setUsedAmount(paid ? unRecAmount.max(BigDecimal.ZERO) : BigDecimal.ZERO);
			results.add(result);
		}
		return results;
	}
}
