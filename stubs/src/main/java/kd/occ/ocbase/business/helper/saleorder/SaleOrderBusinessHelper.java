/*
 * Replacement of the base library's SaleOrderBusinessHelper, written from its callers.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * Sale order lookups: available rebate balance, money rules and payment receipt offsets.
 * <p>
 * Money rules are records of entity {@code ocdbd_moneyrule}: {@code settleorg}, {@code channel}
 * (none: every channel of the org), {@code enable} ("1" for enabled), {@code amountrate} (the
 * percent of the order's tax amount that rebates may cover) and {@code amount}. Receipt offsets
 * are records of entity {@code ocdbd_receiptoffset} with {@code type} ("2" for payment) and
 * {@code moneyaccountid}.
 */
public class SaleOrderBusinessHelper {

	/**
	 * The available amount of a rebate account, from the rebate account pool service.
	 *
	 * @param settleOrgId      settlement org
	 * @param customerId       customer of the balance channel
	 * @param channelId        balance channel
	 * @param saleChannelId    sale channel (0: the org and customer pool)
	 * @param settleCurrencyId settlement currency
	 * @param accountId        money account
	 * @return available amount, zero when the account does not exist
	 */
	public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId, long saleChannelId, long settleCurrencyId, long accountId) {
		return (BigDecimal) DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService", "getAvailableBalance",
				settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
	}

	/**
	 * The enabled money rules of the orders' settlement orgs and order channels, keyed
	 * "settleOrgId.channelId"; a rule of the org for the channel wins over one for every channel.
	 *
	 * @param saleOrders the orders
	 * @return rules by key, orders without a rule left out
	 */
	public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] saleOrders) {
		Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>(saleOrders.length);
		for (DynamicObject saleOrder : saleOrders) {
			long orgId = DynamicObjectUtils.getPkValue(saleOrder, "settleorgid");
			long channelId = DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid");
			DynamicObject rule = findMoneyRule(orgId, channelId);
			if (rule == null) {
				rule = findMoneyRule(orgId, 0L);
			}
			if (rule != null) {
				OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
				result.setEnable(rule.getString("enable"));
				result.setAmountRate(rule.getBigDecimal("amountrate"));
				result.setAmount(rule.getBigDecimal("amount"));
				resultMap.put(key(orgId, channelId), result);
			}
		}
		return resultMap;
	}

	/**
	 * The money rule of an order from the map of {@link #getMoneyRuleResultMapBySaleOrder}.
	 *
	 * @param resultMap rules by key
	 * @param saleOrder the order
	 * @return its rule; without one, the default rule: enabled, rate 30 and amount 0
	 */
	public static OcdbdMoneyRuleResult getMoneyRuleResultBySaleOrder(Map<String, OcdbdMoneyRuleResult> resultMap, DynamicObject saleOrder) {
		OcdbdMoneyRuleResult result = resultMap.get(key(DynamicObjectUtils.getPkValue(saleOrder, "settleorgid"), DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid")));
		if (result == null) {
			result = new OcdbdMoneyRuleResult();
			result.setEnable("1");
			result.setAmountRate(BigDecimal.valueOf(30));
			result.setAmount(BigDecimal.ZERO);
		}
		return result;
	}

	/**
	 * The payment receipt offsets (type "2"), whole records.
	 *
	 * @return the offsets, in the order they were saved
	 */
	public static DynamicObjectCollection getPaymentReceiptOffsetDynObjColl() {
		DynamicObject[] offsets = BusinessDataServiceHelper.load("ocdbd_receiptoffset", "id,moneyaccountid", new QFilter("type", "=", "2").toArray());
		return new DynamicObjectCollection(DynamicObjectType.of("ocdbd_receiptoffset"), null, Arrays.asList(offsets));
	}

	private static DynamicObject findMoneyRule(long orgId, long channelId) {
		return BusinessDataServiceHelper.loadSingle("ocdbd_moneyrule", "enable,amountrate,amount", new QFilter[]{new QFilter("settleorg", "=", orgId),
				new QFilter("channel", "=", channelId), new QFilter("enable", "=", "1")});
	}

	private static String key(long settleOrgId, long channelId) {
		return StringUtils.join(".", settleOrgId, channelId);
	}
}
