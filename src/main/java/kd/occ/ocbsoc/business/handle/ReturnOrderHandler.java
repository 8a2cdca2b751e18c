/*
 * Static helpers for return-order bills that form plugins and operation plugins call at different
 * stages. The first group passes the B2B login channel id between operation plugins through an
 * operation variable. The second group reads system parameters and classifies receipt entries by
 * account type and receipt-offset type. These classifiers drive the amount totals, the discount
 * spread across item rows, the money-entry used amounts and the rebate account records. The last
 * group builds F7 filters and runs the select-return-item dialog. That dialog matches the entered
 * item rows against sale-order delivery details, writes the claimed quantities back to the
 * database and returns them to the parent page, which then draws a return order from the sale
 * order.
 */
package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForBotp;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.business.helper.ChannelAuthorizeHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.ViewUtil;
import kd.occ.ocbase.common.util.pos.DbUtil;
import kd.occ.ocbsoc.common.pojo.SelectReturnItemReturnData;
import kd.occ.ocbsoc.common.pojo.SelectReturnItemReturnDataEntry;

/**
 * @desc: 退货申请单处理类
 */
public class ReturnOrderHandler {

    /**
     * Every member is static, so the class is used only as a namespace and is never instantiated.
     */
    private ReturnOrderHandler() {
    }

    // region 操作变量临时保存处理(操作监听插件之间，数据没有统一存放的容器，使用操作变量存放临时数据)

    /**
     * 操作变量key：当前用户登录的渠道id
     */
    private static String OP_VARIABLEKEY_LOGINCHANNELID = "b2b_login_channel_id";

    /**
     * 保存b2b登录用户的渠道id到操作变量中
     *
     * @param e
     */
    public static final void setB2BLoginChannelVariableValue(BeforeDoOperationEventArgs e) {
        // The id is stored as a String under the draw operation, and
        // getB2BLoginChannelVariableValue parses it back with Long.parseLong. This setter must
        // therefore run in the before-operation event, before any plugin reads the option.
        OperationUtil.setOperationVariableValue(e, "draw",
                ReturnOrderHandler.OP_VARIABLEKEY_LOGINCHANNELID, String.valueOf(B2BUserHelper.getLoginChannelId()));
    }

    /**
     * 获取b2b登录用户的渠道id
     *
     * @param operateOption
     * @return
     */
    public static final long getB2BLoginChannelVariableValue(OperateOption operateOption) {
        // The result is -1 when the option is null, when the key is absent, or when the stored
        // value is null. Callers must treat -1 as "no login channel".
        long b2bLoginChannelId = -1;
        if (operateOption != null && operateOption.containsVariable(ReturnOrderHandler.OP_VARIABLEKEY_LOGINCHANNELID)) {
            Object loginChannelIdObj = operateOption.getVariableValue(ReturnOrderHandler.OP_VARIABLEKEY_LOGINCHANNELID);
            if (loginChannelIdObj != null) {
                // The cast holds because setB2BLoginChannelVariableValue always stores the value
                // through String.valueOf.
                b2bLoginChannelId = Long.parseLong((String) loginChannelIdObj);
            }
        }
        return b2bLoginChannelId;
    }

    // endregion 操作变量临时保存处理

    // region 参数处理

    /**
     * 参数:是否启用返利结算模式
     *
     * @return
     */
    public static final boolean isUseRebateAmount() {
        return SysParamsUtil.isUseRebateAmount();
    }

    /**
     * 参数:是否启用余额模式
     *
     * @return
     */
    public static final boolean isEnableBalModel() {
        return SysParamsUtil.isEnableBalModel();
    }

    /**
     * 是否启用余额模式或启用返利结算模式
     *
     * @return
     */
    public static final boolean isEnableBalModelOrUseRebateAmount() {
        // The result is true when either parameter is switched on. Both parameters are read on
        // every call, and nothing is cached here.
        return ReturnOrderHandler.isUseRebateAmount() || ReturnOrderHandler.isEnableBalModel();
    }

    // endregion 参数处理

    // region 返利处理

    /**
     * 处理退货申请单的返利扣减方式供应关系与账户类型映射
     * 供应关系：供应渠道，账户类型：费用账户
     * 供应关系：供应组织，账户类型：返利账户
     *
     * @param returnOrderArray
     */
    public static final void handleReturnOrderForRebate(DynamicObject[] returnOrderArray) {
        // A null or empty array is a no-op. Orders whose supply relation is neither channel nor
        // org keep their existing rebateaccounttype.
        if (returnOrderArray != null && returnOrderArray.length > 0) {
            String supplyRelation;
            for (DynamicObject returnOrder : returnOrderArray) {
                supplyRelation = returnOrder.getString("supplyrelation");

                // "B" is the code that isExpenseAccountType tests for, so channel supply is tied
                // to the expense account.
                if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                    returnOrder.set("rebateaccounttype", "B");

                } else if (ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyRelation)) {
                    // "A" is the code that isRebateAccountType tests for, so org supply is tied to
                    // the rebate account.
                    returnOrder.set("rebateaccounttype", "A");
                }
            }
        }
    }

    /**
     * 是否校验入账金额与账户类型受款对抵类型的金额使用规则
     * @param recEntry 入账分录
     * @return true:账户类型为返利账户或费用账户并且为返利受款对抵类型,需要校验入账金额与账户类型受款对抵类型的金额使用规则
     */
    public static final boolean isCheckMoneyUseRule(DynamicObject recEntry) {
        // Both conditions must hold. For example, account type "B" with offset type "1" gives
        // true, while "C" with "1" or "A" with "2" gives false.
        return (ReturnOrderHandler.isRebateAccountType(recEntry)|| ReturnOrderHandler.isExpenseAccountType(recEntry))
                && ReturnOrderHandler.isRebateType2ReceiptOffset(recEntry);
    }

    /**
     * 计算商品分录税额合计
     *
     * @param returnOrder 退货申请单
     * @return 商品分录税额合计
     */
    public static final BigDecimal calTaxAmountSum(DynamicObject returnOrder) {
        // An empty item entry gives zero. Every row is expected to carry a non-null taxamount,
        // because BigDecimal.add does not accept null.
        return returnOrder.getDynamicObjectCollection("itementry").stream()
                .map(r -> r.getBigDecimal("taxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算商品分录[税额]与[优惠金额]的合计
     *
     * @param returnOrder 退货申请单
     * @return 商品分录[税额]与[优惠金额]的合计
     */
    public static final BigDecimal calTaxAmountAndRecDiscountSum(DynamicObject returnOrder) {
        // Each row adds its own taxamount and recdiscount before the totals are summed. The result
        // is the weight base that calRecDiscountByRecEntryEntity spreads discounts against.
        return returnOrder.getDynamicObjectCollection("itementry").stream()
                .map(r -> r.getBigDecimal("taxamount").add(r.getBigDecimal("recdiscount")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算入账分录[受款对抵]不是[货款]的[已使用金额]合计
     *
     * @param returnOrder 退货申请单
     * @return 入账分录[受款对抵]不是[货款]的[已使用金额]合计
     */
    public static final BigDecimal calNoPaymentTypeUsedAmountSum(DynamicObject returnOrder) {
        // This filter uses the receipt-offset type ("2"), not the account type. An entry with a
        // money account type but a different offset type is still counted.
        return returnOrder.getDynamicObjectCollection("recentryentity").stream()
                .filter(r -> !ReturnOrderHandler.isPaymentType2ReceiptOffset(r))
                .map(r -> r.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算入账分录[是否共享抵销]的[已使用金额]合计
     *
     * @param returnOrder 退货申请单
     * @return 入账分录[是否共享抵销]的[已使用金额]合计
     */
    public static final BigDecimal calShareOffsetUsedAmountSum(DynamicObject returnOrder) {
        // Together with calNoShareOffsetUsedAmountSum, this splits all usedamount values into two
        // parts that add up to the full receipt-entry total.
        return returnOrder.getDynamicObjectCollection("recentryentity").stream()
                .filter(r -> ReturnOrderHandler.isShareOffset(r))
                .map(r -> r.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算入账分录[不是共享抵销]的[已使用金额]合计
     *
     * @param returnOrder 退货申请单
     * @return 入账分录[不是共享抵销]的[已使用金额]合计
     */
    public static final BigDecimal calNoShareOffsetUsedAmountSum(DynamicObject returnOrder) {
        // This is the complement of calShareOffsetUsedAmountSum and uses the same isshareoffset
        // flag.
        return returnOrder.getDynamicObjectCollection("recentryentity").stream()
                .filter(r -> !ReturnOrderHandler.isShareOffset(r))
                .map(r -> r.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 计算入账分录[不是货款]且[不是共享抵销]的[已使用金额]合计
     *
     * @param returnOrder 退货申请单
     * @return 入账分录[不是货款]且[不是共享抵销]的[已使用金额]合计
     */
    public static final BigDecimal calNoMoneyNoShareOffsetUsedAmountSum(DynamicObject returnOrder) {
        // Unlike calNoPaymentTypeUsedAmountSum, this filter excludes money-account entries
        // (account type "C") by account type, and it also excludes shared entries.
        return returnOrder.getDynamicObjectCollection("recentryentity").stream()
                .filter(r -> !ReturnOrderHandler.isShareOffset(r) && !ReturnOrderHandler.isMoneyAccountType(r))
                .map(r -> r.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 判断入账分录是否是共享抵销类型
     *
     * @param recEntry 入账分录
     * @return true:是共享抵销类型，false:不是共享抵销类型
     */
    public static final boolean isShareOffset(DynamicObject recEntry) {
        // The flag is read directly from the receipt entry.
        return recEntry.getBoolean("isshareoffset");
    }

    /**
     * 判断入账分录受款对抵类型是否是货款类型
     *
     * @param recEntry 入账分录
     * @return true:是货款类型，false:不是货款类型
     */
    public static final boolean isPaymentType2ReceiptOffset(DynamicObject recEntry) {
        // The constant comes first in the equals call, so a null offset type simply gives false.
        return "2".equals(ReturnOrderHandler.getReceiptOffsetType(recEntry));
    }

    /**
     * 判断入账分录受款对抵类型是否是返利类型
     *
     * @param recEntry 入账分录
     * @return true:是返利类型，false:不是返利类型
     */
    public static final boolean isRebateType2ReceiptOffset(DynamicObject recEntry) {
        // The null handling matches isPaymentType2ReceiptOffset, with the code "1".
        return "1".equals(ReturnOrderHandler.getReceiptOffsetType(recEntry));
    }

    /**
     * 判断入账分录受款对抵类型是否是调整类型
     *
     * @param recEntry 入账分录
     * @return true:是调整类型，false:不是调整类型
     */
    public static final boolean isAdjustType2ReceiptOffset(DynamicObject recEntry) {
        // The null handling is the same, with the code "3".
        return "3".equals(ReturnOrderHandler.getReceiptOffsetType(recEntry));
    }

    /**
     * 判断入账分录的账户类型是否是返利账户
     *
     * @param recEntry 入账分录
     * @return true:是返利账户，false:不是返利账户
     */
    public static final boolean isRebateAccountType(DynamicObject recEntry) {
        // The constant comes first in the equals call, so an entry with no account type gives
        // false.
        return "A".equals(ReturnOrderHandler.getAccountType(recEntry));
    }

    /**
     * 判断入账分录的账户类型是否是费用账户
     *
     * @param recEntry 入账分录
     * @return true:是费用账户，false:不是费用账户
     */
    public static final boolean isExpenseAccountType(DynamicObject recEntry) {
        // The comparison works the same way, with code "B".
        return "B".equals(ReturnOrderHandler.getAccountType(recEntry));
    }

    /**
     * 判断入账分录的账户类型是否是货款账户
     *
     * @param recEntry 入账分录
     * @return true:是货款账户，false:不是货款账户
     */
    public static final boolean isMoneyAccountType(DynamicObject recEntry) {
        // The comparison works the same way, with code "C", which the money-account totals and
        // calMoneyAccountRecEntryUsedAmount rely on.
        return "C".equals(ReturnOrderHandler.getAccountType(recEntry));
    }

    /**
     * 获取入账分录的受款对抵类型
     *
     * @param recEntry 入账分录
     * @return 受款对抵类型
     */
    private static String getReceiptOffsetType(DynamicObject recEntry) {
        // The type is read from the referenced receipt-offset object, not from the entry itself.
        return DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type");
    }

    /**
     * 获取入账分录的账户类型
     *
     * @param recEntry 入账分录
     * @return 账户类型
     */
    private static String getAccountType(DynamicObject recEntry) {
        // The type is read from the referenced account-type object in the accounttypeid field.
        return DynamicObjectUtils.getString(recEntry.getDynamicObject("accounttypeid"), "accounttype");
    }

    /**
     * 判断单据类型的客户归属是否为集团
     *
     * @param billTypeId 单据类型id
     * @return true:客户归属为集团
     */
    public static final boolean isCustomerOwnerEnterprise(long billTypeId) {
        // The enum constants are compared by identity. Any other owner value, or a null one, gives
        // false.
        return CustomerOwner.ENTERPRISE == ReturnOrderHelper.getCustomerOwner(billTypeId);
    }
    // endregion

    // region 退货申请单

    /**
     * 获取单据类型允许使用的业务类型过滤条件
     *
     * @param billTypeId 单据类型
     * @return 允许使用的业务类型过滤条件
     */
    public static final QFilter getBizTypeQfilter(long billTypeId) {

        // Ids are gathered into a set, so a business type listed twice produces a single filter
        // value.
        Set<Long> bizTypeIdSet = new HashSet<>(10);
        // 单据类型参数：允许使用的业务类型分录
        DynamicObjectCollection bizTypeCol = (DynamicObjectCollection) ReturnOrderHelper.getReturnOrderBillTypeParameter(billTypeId, "entryentity");
        if (!CollectionUtils.isEmpty(bizTypeCol)) {
            for (DynamicObject bizTypeRow : bizTypeCol) {
                // Disabled rows, and rows without a positive business type id, are skipped.
                if (bizTypeRow.getBoolean("isenable")) {
                    long bizTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(bizTypeRow, "biztypenumber");
                    if (bizTypeId > 0) {
                        bizTypeIdSet.add(bizTypeId);
                    }
                }
            }
        }

        if (CollectionUtils.isEmpty(bizTypeIdSet)) {
            // When nothing is allowed, an always-false filter is returned, so the F7 list shows no
            // business types instead of all of them.
            return F7Utils.getEveFalseFilter();
        }

        return new QFilter("id", "in", bizTypeIdSet);
    }

    // endregion

    // region 账户变动处理

    /**
     * 创建返利账户变动记录
     *
     * @param returnOrder 退货申请单
     * @param recEntry    入账分录
     * @param updateType  账户变动类型：占用、解占、扣减
     * @return 账户变动记录
     */
    public static AccountRecord createAccountRecord(DynamicObject returnOrder, DynamicObject recEntry,
                                                    AccountUpdateTypeEnum updateType) {
        // One record is built per receipt entry. The caller picks the update type, for example
        // occupy, release or deduct.
        AccountRecord accountRecord = new AccountRecord();
        accountRecord.setBillEntity("ocbsoc_returnorder");
        // 源单号:退货申请单号
        accountRecord.setSourceBillNo(returnOrder.getString("billno"));
        // 平台渠道id：受款渠道id
        accountRecord.setChannelId(DynamicObjectUtils.getPkValue(returnOrder, "balancechannelid"));
        // 源单id
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(returnOrder));
        // 源单入账明细id
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntry));
        // 账户类型
        accountRecord.setAccountType(DynamicObjectUtils.getPkValue(recEntry, "accounttypeid"));
        // 金额
        BigDecimal usedamount = recEntry.getBigDecimal("usedamount");
        // The amount is the entry's usedamount as it is, with no sign change or rounding applied
        // here.
        accountRecord.setAmount(usedamount);
        // 币别
        accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(returnOrder, "settlecurrencyid"));
        // 是否为占用调整
        accountRecord.setUpdateOccupy(false);

        // 销售渠道不为空返利账户池类型：渠道；
        // 销售渠道为空返利账户池类型：销售组织 + 客户
        long saleChannelId = DynamicObjectUtils.getPkValue(returnOrder, "salechannel");
        // With a sale channel the record is pooled by channel and keyed on that channel. Without
        // one it is pooled by settlement org plus customer.
        if (saleChannelId > 0) {
            accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
            accountRecord.setReceiveChannelId(saleChannelId);
        } else {
            accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
            // The customer is taken from the balance channel's customer field, not from a customer
            // field on the order header.
            accountRecord.setCustomerId(
                    DynamicObjectUtils.getPkValue(returnOrder.getDynamicObject("balancechannelid"), "customer"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(returnOrder, "settleorgid"));
        }
        // 账户更新类型
        accountRecord.setUpdateType(updateType.getValue());
        return accountRecord;
    }

    /**
     * 查询可用余额金额
     *
     * @param availableBalanceAmountKey 可用余额的行sql条件：账户类型id + 结算组织id + 客户id + 受款渠道id + 结算币别id + 销售渠道id
     * @return 可用余额
     */
    public static final BigDecimal queryAvailableBalance(String availableBalanceAmountKey) {
        // An empty key, or a key that does not split into exactly six parts, returns zero without
        // a query. A part that is not a number throws NumberFormatException.
        BigDecimal availableBalance = BigDecimal.ZERO;
        if (StringUtils.isNotEmpty(availableBalanceAmountKey)) {
            String[] keyParts = availableBalanceAmountKey.split("#");
            if (keyParts != null && keyParts.length == 6) {
                // The parts are read in the order that buildAvailableBalanceAmountKey writes them.
                // For example, "10#20#30#40#50#60" gives account 10, org 20, customer 30, channel
                // 40, currency 50 and sale channel 60. These are then passed to the helper in its
                // own argument order.
                long accountId = Long.parseLong(keyParts[0]);
                long settleOrgId = Long.parseLong(keyParts[1]);
                long customerId = Long.parseLong(keyParts[2]);
                long channelId = Long.parseLong(keyParts[3]);
                long settleCurrencyId = Long.parseLong(keyParts[4]);
                long saleChannelId = Long.parseLong(keyParts[5]);
                availableBalance = SaleOrderBusinessHelper
                        .getAvailableBalanceAmount(settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
            }
        }
        return availableBalance;
    }

    /**
     * 构建可用余额key：账户类型id + 结算组织id + 客户id + 受款渠道id + 结算币别id + 销售渠道id，方便可用余额统一查询
     *
     * @param returnOrder 退货申请单
     * @param recEntry    入账分录
     * @return 可用余额key
     */
    public static final String buildAvailableBalanceAmountKey(DynamicObject returnOrder, DynamicObject recEntry) {
        // 账户类型id
        long accountId = DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "accounttypeid");
        // 结算组织id
        long settleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settleorgid");
        // 客户id
        long customerId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder.getDynamicObject("balancechannelid"), "customer");
        // 受款渠道id
        long channelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "balancechannelid");
        // 结算币别id
        long settleCurrencyId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "settlecurrencyid");
        // 销售渠道id
        long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "salechannel");
        // The six ids must stay in this order, because queryAvailableBalance splits on "#" and
        // reads the parts by position.
        return String.join("#", String.valueOf(accountId),
                String.valueOf(settleOrgId),
                String.valueOf(customerId),
                String.valueOf(channelId),
                String.valueOf(settleCurrencyId),
                String.valueOf(saleChannelId));
    }

    /**
     * 批量更新返利账户账户，并处理返回结果
     *
     * @param e                 操作事务参数
     * @param operationResult   操作结果
     * @param accountRecordList 账户变动记录
     */
    public static final void batchUpdateRebateAccount(BeginOperationTransactionArgs e,
                                                      OperationResult operationResult,
                                                      List<AccountRecord> accountRecordList) {
        // A null or empty record list skips the service call entirely.
        if (!CommonUtils.isNull(accountRecordList)) {
            // The results are expected to carry a bill id, so failures can be traced back to the
            // order that raised them.
            List<ServiceResult> serviceResultList = BizServiceHelper.batchUpdateRebateAccount(accountRecordList);
            if (!CollectionUtils.isEmpty(serviceResultList)) {
                // Ids are collected in a set, so a bill with several failed records is removed
                // only once. Each failure still adds its own error message.
                Set<Long> failBillIdSet = new HashSet<>(serviceResultList.size());
                for (ServiceResult serviceResult : serviceResultList) {
                    if (!serviceResult.isSuccess()) {
                        failBillIdSet.add(serviceResult.getBillId());
                        // The error is attached to the failing bill id, so the operation result
                        // shows the failure against that bill. The message is the service's error
                        // text inside a localized template.
                        OperateErrorInfo errorInfo = new OperateErrorInfo("returnordererrorcode_001", ErrorLevel.Error, serviceResult.getBillId());
                        errorInfo.setMessage(MessageFormat.format(ResManager.loadKDString("退货申请单 {0}", "ReturnOrderHandler_0", "occ-ocbsoc-business"), serviceResult.getErrorMsg()));
                        operationResult.addErrorInfo(errorInfo);
                    }
                }

                if (!CollectionUtils.isEmpty(failBillIdSet)) {
                    // Failed bills are taken out of the transaction's data entities, so the later
                    // steps of the operation run only for bills whose account updates succeeded.
                    // The match compares each pk value with the Long ids in the set.
                    e.setDataEntities(Arrays.stream(e.getDataEntities())
                            .filter(r -> !failBillIdSet.contains(r.getPkValue())).toArray(DynamicObject[]::new));
                }
            }
        }
    }

    /**
     * 按入账分录计算优惠金额
     *
     * @param returnOrder 退货申请单
     */
    public static final void calRecDiscountByRecEntryEntity(DynamicObject returnOrder) {

        // Two decimals are used as the fallback precision when the order has no settlement
        // currency.
        int amountPrecision = 2;
        DynamicObject currency = returnOrder.getDynamicObject("settlecurrencyid");
        if (currency != null) {
            amountPrecision = currency.getInt("amtprecision");
        }

        // 商品分录[税额]与[优惠金额]合计
        BigDecimal taxAmountAndRecDiscountSum = ReturnOrderHandler.calTaxAmountAndRecDiscountSum(returnOrder);
        // 入账分录[是否共享抵销]已使用金额合计
        BigDecimal shareOffsetUsedAmountSum = ReturnOrderHandler.calShareOffsetUsedAmountSum(returnOrder);
        // The discount is spread only when the weight total is positive. Otherwise every row keeps
        // its existing recdiscount.
        if (taxAmountAndRecDiscountSum.compareTo(BigDecimal.ZERO) > 0) {
            DynamicObjectCollection entryColl = returnOrder.getDynamicObjectCollection("itementry");
            // The algorithm object wraps the whole order, so each row change can refresh the
            // header totals as the rows are updated.
            B2BReturnAlgorithmForBotp orderAlgo = new B2BReturnAlgorithmForBotp(returnOrder);
            setEntryRecDiscount(entryColl, orderAlgo, shareOffsetUsedAmountSum, taxAmountAndRecDiscountSum, amountPrecision);
        }
    }

    /**
     * 设置商品分录优惠金额:
     * 计算规则=商品行[税额+优惠金额]/商品分录总[税额+优惠金额]*入账分录[是否共享抵销]的合计[已使用金额]
     * 【必须保证商品分录税额、优惠金额、总金额、价税合计是有值的，否则计算金额不对】
     *
     * @param entryColl                    商品分录
     * @param orderAlgo                    算法服务类
     * @param shareOffsetUsedAmountSum     入账分录[是否共享抵销]的合计[已使用金额]
     * @param taxAmountAndRecDiscountSum   商品分录总[税额+优惠金额]
     * @param amountPrecision              金额精度
     */
    private static void setEntryRecDiscount(DynamicObjectCollection entryColl,
                                            B2BReturnAlgorithmForBotp orderAlgo,
                                            BigDecimal shareOffsetUsedAmountSum,
                                            BigDecimal taxAmountAndRecDiscountSum,
                                            int amountPrecision) {
        // 已分摊的优惠金额合计
        BigDecimal usedRecdiscount = BigDecimal.ZERO;

        // The loop runs by index because the last row is treated differently from the others.
        int size=entryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entryColl.get(i);
            // Missing values count as zero, so a row with no tax or discount gets a zero share.
            BigDecimal taxAmount = BigDecimalUtil.getNullToZero(entry, "taxamount");
            BigDecimal recDiscount = BigDecimalUtil.getNullToZero(entry, "recdiscount");
            // The weight uses the row's old recdiscount, read before it is overwritten.
            BigDecimal taxAmountAndRecDiscount = taxAmount.add(recDiscount);

            // The last row takes the remainder rather than its own share, so the spread discounts
            // always add up to the shared total exactly. For example, 100.00 spread over three
            // equal rows gives 33.33, 33.33 and 100.00 - 66.66, that is 33.34 on the last row.
            if (i == size - 1) {
                recDiscount = shareOffsetUsedAmountSum.subtract(usedRecdiscount);
            } else {
                // Each row gets weight × shared total ÷ weight total, rounded half-up to the
                // currency precision. For example, a weight of 30, a shared total of 50 and a
                // weight total of 100 give 15.00.
                recDiscount = taxAmountAndRecDiscountSum.compareTo(BigDecimal.ZERO) == 0 ?
                        BigDecimal.ZERO :
                        taxAmountAndRecDiscount.multiply(shareOffsetUsedAmountSum).divide(taxAmountAndRecDiscountSum, amountPrecision, RoundingMode.HALF_UP);
            }
            // The row's seq is treated as one-based when the algorithm is called, so the row index
            // passed is seq minus one.
            entry.set("recdiscount", recDiscount);

            // 刷新合计字段的value
            orderAlgo.calByEntryChange("recdiscount", entry.getInt("seq") - 1);
            // This running total is what lets the last row take the remainder.
            usedRecdiscount = usedRecdiscount.add(recDiscount);
        }
    }

    // endregion

    // region 入账处理

    /**
     * 计算入账货款金额
     *
     * @param returnOrder 退货申请单
     */
    public static final void calMoneyAccountRecEntryUsedAmount(DynamicObject returnOrder) {
        // The match map is keyed by the order id and is looked up below with the order's id field.
        Map<Long, Boolean> isMatchMoneyUseSettingMap = RebateServiceHelper.isMatchMoneyUseSetting(new DynamicObject[]{returnOrder});
        BigDecimal taxAmountSum = calTaxAmountSum(returnOrder);
        BigDecimal noMoneyNoShareOffsetUsedAmountSum = ReturnOrderHandler.calNoMoneyNoShareOffsetUsedAmountSum(returnOrder);
        // The money amount is the item tax total minus the usedamount of entries that are neither
        // money-account nor shared. For example, 1000 - 200 = 800.
        BigDecimal moneyAccountTypeUsedAmount = taxAmountSum.subtract(noMoneyNoShareOffsetUsedAmountSum);
        // 货款已使用金额为0时不处理
        if (BigDecimal.ZERO.compareTo(moneyAccountTypeUsedAmount) != 0) {
            // The lookup is skipped when the money amount is zero, because the outer check is only
            // a guard.
            Boolean isMatchMoneyUseSetting = isMatchMoneyUseSettingMap.get(returnOrder.getLong("id"));
            if (isMatchMoneyUseSetting) {
                // The first money-account entry gets the whole amount, and any later ones are set
                // to zero, so the amount is never counted twice.
                boolean isSetPaymentUsedAmount = false;
                for (DynamicObject recEntry : returnOrder.getDynamicObjectCollection("recentryentity")) {
                    if (isMoneyAccountType(recEntry)) {
                        if (isSetPaymentUsedAmount) {
                            recEntry.set("usedamount", BigDecimal.ZERO);
                        } else {
                            recEntry.set("usedamount", moneyAccountTypeUsedAmount);
                            isSetPaymentUsedAmount = true;
                        }
                    }
                }
            } else {
                // 不成功的情况，已使用金额为0
                for (DynamicObject recEntry : returnOrder.getDynamicObjectCollection("recentryentity")) {
                    // When the money-use setting does not match, every money-account entry is
                    // cleared to zero.
                    if (isMoneyAccountType(recEntry)) {
                        recEntry.set("usedamount", BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * 计算入账分录货款金额
     *
     * @param returnOrderArray 退货申请单集合
     */
    public static final void calateReturnOrderPaymentRecEntry(DynamicObject[] returnOrderArray) {
        // 是否满足货款收付款设置
        Map<Long, Boolean> isMatchMoneyUseSettingMap = RebateServiceHelper.isMatchMoneyUseSetting(returnOrderArray);
        // Unlike calMoneyAccountRecEntryUsedAmount, this uses the header sumtaxamount and
        // identifies money entries by receipt-offset type "2". It also looks up the match map by
        // pk value.
        for (DynamicObject returnOrder : returnOrderArray) {
            DynamicObjectCollection recEntryColl = returnOrder.getDynamicObjectCollection("recentryentity");
            // Every entry that is neither a payment offset nor shared is summed. Their usedamount
            // values are subtracted from the order total below.
            BigDecimal sumUsedAmount = recEntryColl.stream()
                    .filter(r -> !"2".equals(DynamicObjectUtils.getString(r.getDynamicObject("receiptoffsetid"), "type"))
                            && !r.getBoolean("isshareoffset"))
                    .map(r -> r.getBigDecimal("usedamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            for (DynamicObject recEntry : recEntryColl) {
                // 只处理受款对抵为货款的数据
                if (!"2".equals(DynamicObjectUtils.getString(recEntry.getDynamicObject("receiptoffsetid"), "type"))) {
                    // Entries whose offset type is not "2" are skipped, so only payment-offset
                    // entries are updated.
                    continue;
                }
                // For example, a sumtaxamount of 500 with other entries using 120 leaves 380 for
                // the payment entry.
                if (isMatchMoneyUseSettingMap.get(returnOrder.getPkValue())) {
                    // 成功情况下 已使用金额=退货申请单的退款合计-其他入账分录已使用余额
                    recEntry.set("usedamount", returnOrder.getBigDecimal("sumtaxamount").subtract(sumUsedAmount));
                } else {
                    // 不成功的情况，已使用金额=0
                    recEntry.set("usedamount", BigDecimal.ZERO);
                }
                // Only the first payment-offset entry is updated. Any later ones keep the values
                // they already had.
                break;
            }
        }
    }

    // endregion

    // region 单据事件监听

    /**
     * 退货申请单商品信息查询事件
     *
     * @param e        事件参数
     * @param formView 表单视图对象
     */
    public static final void beforeItemSelect(BeforeF7SelectEvent e, IFormView formView) {
        // The org, sale channel and return channel are read from the form header and used to build
        // the base item filter.
        long saleOrgId = DynamicObjectUtils.getPkValue(ViewUtil.getF7Value(formView, "saleorg"));
        long saleChannelId = DynamicObjectUtils.getPkValue(ViewUtil.getF7Value(formView, "salechannel"));
        long orderChannelId = DynamicObjectUtils.getPkValue(ViewUtil.getF7Value(formView, "returnchannel"));

        List<QFilter> allQFilterList = SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
        // Combined goods are removed from the list by excluding their item type id.
        allQFilterList.add(new QFilter("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
        F7Utils.addF7Filter(e, allQFilterList);
    }

    /**
     * 退货申请单商品分录多计量单位查询事件
     *
     * @param e        事件参数
     * @param formView 表单视图对象
     */
    public static final void beforeUnitSelect(BeforeF7SelectEvent e, IFormView formView) {
        // The event row is the item entry row being edited, so the unit list depends on that row's
        // item.
        int index = e.getRow();
        // When the row has no item, the user is told and the F7 is cancelled, because the unit
        // list depends on the item.
        if (!ReturnOrderHandler.verifyItem(formView, index)) {
            e.setCancel(true);
            return;
        }

        // Assist units are looked up for the row's material and base unit. The resulting ids limit
        // the units that can be picked.
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
                DynamicObjectUtils.getPkValue(ViewUtil.getF7Value(formView, "materialid", index)),
                DynamicObjectUtils.getPkValue(ViewUtil.getF7Value(formView, "baseunit", index)), "1");
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        F7Utils.addF7Filter(e, fixconFilter);
    }

    /**
     * 退货申请单出库渠道查询事件
     *
     * @param e        事件参数
     * @param formView 表单视图对象
     */
    public static final void beforeOutChannelSelect(BeforeF7SelectEvent e, IFormView formView) {
        DynamicObject returnChannel = ViewUtil.getF7Value(formView, "returnchannel");
        // Without a return channel there is nothing to base the list on, so the user is told and
        // the F7 is cancelled.
        if (returnChannel == null) {
            formView.showTipNotification(ResManager.loadKDString("请录入退货渠道。", "ReturnOrderHandler_1", "occ-ocbsoc-business"));
            e.setCancel(true);
        } else {
            String longId = returnChannel.getString("longid");
            // Channels whose longid begins with the return channel's longid are matched. Each
            // filter added below is ORed onto this one, which widens the list.
            QFilter qFilter = new QFilter("longid", "like", longId + "%");
            long legalChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "legalchannel");
            if (legalChannelId > 0) {
                // The legal-channel condition is added only when the return channel has a legal
                // channel id above zero.
                qFilter.or("legalchannel", "=", legalChannelId);
            }

            long companyChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "companychannel");
            // The company-channel condition is added only when a company channel id above zero is
            // present.
            if (companyChannelId > 0) {
                qFilter.or("companychannel", "=", companyChannelId);
            }

            // 获取渠道授权的受款渠道
            qFilter.or(CUserHelper.getAuthorizedChannelFilter());
            F7Utils.addF7Filter(e, qFilter);
        }
    }

    /**
     * 退货申请单订货渠道查询事件
     *
     * @param e        事件参数
     * @param formView 表单视图对象
     */
    public static final void beforeReturnChannelSelect(BeforeF7SelectEvent e, IFormView formView) {
        // The supply relation selects which header field is required before the order-channel list
        // can be built.
        String supplyRelation = ViewUtil.getStringValue(formView, "supplyrelation");
        if (ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)) {
            if (verifySaleOrg(formView)) {
                // The cast is safe here because verifySaleOrg has just confirmed that a sale org
                // is set. The sale channel is optional and defaults to 0.
                long saleOrgId = (long) ViewUtil.getF7PKValue(formView, "saleorg");
                long saleChannelId = ViewUtil.getF7PKValue(formView, "salechannel") == null ? 0 : (long) (ViewUtil.getF7PKValue(formView, "salechannel"));
                F7Utils.addF7Filter(e,
                        ChannelAuthorizeHelper.getOrderChannelQfilterByChannelAuthorize(supplyRelation, saleOrgId, saleChannelId));
            } else {
                e.setCancel(true);
            }

        } else if (ChannelSupplyRelation.SUPPLY_CHANNEL.toString().equals(supplyRelation)) {
            if (verifySaleChannel(formView)) {
                // In channel supply the roles are reversed: the sale channel is required and the
                // sale org defaults to 0.
                long saleOrgId = (ViewUtil.getF7PKValue(formView, "saleorg") == null) ? 0 : (long) (ViewUtil.getF7PKValue(formView, "saleorg"));
                long saleChannelId = (long) ViewUtil.getF7PKValue(formView, "salechannel");
                F7Utils.addF7Filter(e,
                        ChannelAuthorizeHelper.getOrderChannelQfilterByChannelAuthorize(supplyRelation, saleOrgId, saleChannelId));
            } else {
                e.setCancel(true);
            }
        } else {
            // With no recognised supply relation, an always-false filter leaves the list empty.
            F7Utils.addF7Filter(e, F7Utils.getEveFalseFilter());
        }
    }

    /**
     * 判断销售组织是否有填写
     *
     * @param formView 表单视图对象
     */
    public static final boolean verifySaleOrg(IFormView formView) {
        // Besides the boolean result, this method shows a tip to the user when the field is empty.
        DynamicObject saleOrgDynObj = ViewUtil.getF7Value(formView, "saleorg");
        if (saleOrgDynObj == null) {
            formView.showTipNotification(ResManager.loadKDString("请先选择销售组织。", "ReturnOrderHandler_2", "occ-ocbsoc-business"));
            return false;
        }
        return true;
    }

    /**
     * 判断销售渠道是否有填写
     *
     * @param formView 表单视图对象
     */
    public static final boolean verifySaleChannel(IFormView formView) {
        DynamicObject saleChannel = ViewUtil.getF7Value(formView, "salechannel");
        if (saleChannel == null) {
            formView.showTipNotification(ResManager.loadKDString("请先选择销售渠道。", "ReturnOrderHandler_3", "occ-ocbsoc-business"));
            return false;
        }
        return true;
    }

    /**
     * 商品信息是否已录入
     *
     * @param formView 表单视图对象
     */
    public static final boolean verifyItem(IFormView formView, int rowIndex) {
        // The check is made against the given entry row, using the itemid field in that row.
        Object itemId = ViewUtil.getF7PKValue(formView, "itemid", rowIndex);
        if (itemId == null) {
            formView.showTipNotification(ResManager.loadKDString("请先选择商品", "ReturnOrderHandler_4", "occ-ocbsoc-business"));
            return false;
        }
        return true;
    }

    /**
     * 显示“选择退货商品”表单
     *
     * @param plugin   插件
     * @param formView 表单视图对象
     */
    public static final void showSelectReturnItem(IFormPlugin plugin, IFormView formView) {
        // The dialog opens modally in edit mode. Its result comes back through the close callback
        // registered below.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbsoc_selectreturnitem");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin's closed-callback handler must recognise the "selectreturnitem" key and pass
        // the event to selectReturnItemClosedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "selectreturnitem"));
        formView.showForm(parameter);
    }

    /**
     * “选择退货商品”表单关闭回调处理（下推）
     *
     * @param e        事件参数
     * @param formView 表单视图对象
     */
    public static final void selectReturnItemClosedCallBack(ClosedCallBackEvent e, IFormView formView) {
        // Any other return value, including null when the dialog is closed without OK, leaves the
        // form unchanged.
        Object returnData = e.getReturnData();
        if (returnData instanceof SelectReturnItemReturnData) {
            SelectReturnItemReturnData selectReturnItemReturnData = (SelectReturnItemReturnData) returnData;

            String sourceEntityNumber = "ocbsoc_saleorder";
            String targetEntityNumber = "ocbsoc_returnorder";
            // The rule id comes back from the dialog. selectReturnItemDoOk has already checked
            // that the rule exists and is enabled.
            String ruleId = String.valueOf(selectReturnItemReturnData.getBotpRuleId());
            List<ListSelectedRow> selectedRows = new ArrayList<>(selectReturnItemReturnData.getEntries().size());
            for (SelectReturnItemReturnDataEntry selectReturnItemReturnDataEntry : selectReturnItemReturnData.getEntries()) {
                // Each selected row addresses the sale-order header, its item entry and one
                // delivery subentry by long primary key. The draw then copies exactly those
                // delivery details.
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(selectReturnItemReturnDataEntry.getPrimaryKeyValue());
                listSelectedRow.setPkLongType(true);
                listSelectedRow.setEntryEntityKey("itementry");
                listSelectedRow.setEntryPrimaryKeyValue(selectReturnItemReturnDataEntry.getEntryPrimaryKeyValue());
                listSelectedRow.setEntryPkLongType(true);
                listSelectedRow.setSubEntryEntityKey("deliverysubentity");
                listSelectedRow.setSubEntryPrimaryKeyValue(selectReturnItemReturnDataEntry.getSubEntryPrimaryKeyValue());
                listSelectedRow.setSubEntryPkLongType(true);
                selectedRows.add(listSelectedRow);
            }
            String targetPageId = formView.getPageId();

            // The draw targets the current page, so the new bill replaces the open return order
            // instead of opening a new form.
            DrawArgs args = new DrawArgs(sourceEntityNumber, targetEntityNumber, ruleId, selectedRows, targetPageId);

            // 下推前清空这些分录的数据
            List<String> clearEntrys = new ArrayList<>(3);
            // These entries are cleared before the draw, so the drawn rows replace the user's rows
            // instead of being appended to them.
            clearEntrys.add("itementry");
            clearEntrys.add("recentryentity");
            clearEntrys.add("recdiscountentry");
            args.setClearEntrys(clearEntrys);

            // A failed draw shows the service message and leaves the current data unchanged.
            ConvertOperationResult drawResult = ConvertServiceHelper.draw(args);
            if (drawResult.isSuccess()) {
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
                // Referenced data is filled in while the objects load, so the base-data fields
                // show their values once the model takes the bill.
                List<DynamicObject> targetBillObjs = drawResult.loadTargetDataObjects(new IRefrencedataProvider() {

                    @Override
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }

                }, targetMainType);

                // Only the first target bill is loaded into the model. The draw is expected to
                // produce a single return order.
                formView.getModel().createNewData(targetBillObjs.get(0));
                formView.updateView();

            } else {
                formView.showErrorNotification(drawResult.getMessage());
            }
        }
    }

    /**
     * “选择退货商品”表单OK方法
     *
     * @param formView 基础表单
     */
    public static final void selectReturnItemDoOk(IFormView formView) {
        // The dialog's header fields act as the match criteria for the sale-order delivery
        // details.
        DynamicObject data = formView.getModel().getDataEntity(true);
        // 退货渠道id
        long returnChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "returnchannel");
        // 销售组织id
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "saleorg");
        // 销售渠道id
        long saleChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "salechannel");
        // 受款渠道id
        long balanceChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "balancechannelid");
        // 出库渠道id
        long outChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "outchannel");
        // 结算币别id
        long settleCurrencyId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "settlecurrencyid");
        // 转换规则id
        long botpRuleId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "botprule");
        // The item rows below are also the source of the item and base unit ids used in the query
        // filter.
        DynamicObjectCollection itemEntryCol = data.getDynamicObjectCollection("itementry");

        int batchSize = itemEntryCol.size();
        Set<Long> itemIdSet = new HashSet<>(batchSize);
        Set<Long> baseUnitIdSet = new HashSet<>(batchSize);
        // Only rows with a positive quantity, an item and a base unit take part. All other rows
        // are ignored, both here and in the matching loop.
        for (DynamicObject itemEntry : itemEntryCol) {
            if (ReturnOrderHandler.isValidItemEntry(itemEntry)) {
                itemIdSet.add(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid"));
                baseUnitIdSet.add(DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit"));
            }
        }

        // When no row is valid, the query is not run at all.
        if (CollectionUtils.isEmpty(itemIdSet)) {
            formView.showErrorNotification(ResManager.loadKDString("请输入退货商品数据.", "ReturnOrderHandler_5", "occ-ocbsoc-business"));
            return;
        }

        // 转换规则
        DynamicObject botpRule = BusinessDataServiceHelper.loadSingle(String.valueOf(botpRuleId), "botp_crlist", "enabled");
        if (botpRule == null) {
            formView.showErrorNotification(String.format(ResManager.loadKDString("标识[%1$s]的转换规则已删除,请更换转换规则.", "ReturnOrderHandler_10", "occ-ocbsoc-business"), String.valueOf(botpRuleId)));
            return;
        }
        // A rule that exists but is not enabled stops the process before the draw filter is
        // requested.
        if (!Enable.ENABLE.toString().equals(botpRule.getString("enabled"))) {
            formView.showErrorNotification(String.format(ResManager.loadKDString("标识[%1$s]的转换规则的启用状态不为启用,请启用该转换规则.", "ReturnOrderHandler_11", "occ-ocbsoc-business"), String.valueOf(botpRuleId)));
            return;
        }

        Map<Long, SelectReturnItemReturnDataEntry> entryMap = new HashMap<>(batchSize);
        // The pre-draw check runs against the parent page, which is the return order that will
        // receive the draw.
        BeforeDrawArgs args = new BeforeDrawArgs("ocbsoc_saleorder", "ocbsoc_returnorder", String.valueOf(botpRuleId), formView.getParentView().getPageId());
        BeforeDrawOpResult beforeDrawOpResult = ConvertServiceHelper.beforeDraw(args);
        if (beforeDrawOpResult.isSuccess()) {
            // The filter starts from the draw conditions set by the rule. Each header match is
            // then ANDed onto it.
            QFilter qFilter = QFilter.fromSerializedString(beforeDrawOpResult.getDrawFilter());
            qFilter.and("orderchannelid", "=", returnChannelId);
            qFilter.and("saleorgid", "=", saleOrgId);
            qFilter.and("settlecurrencyid", "=", settleCurrencyId);
            qFilter.and("salechannelid", "=", saleChannelId);
            qFilter.and("balancechannelid", "=", balanceChannelId);
            // These conditions work at delivery-subentry level, so only delivery details for the
            // out channel, units and items entered are returned.
            qFilter.and(String.join(".", "itementry", "deliverysubentity", "deliveryorderchannel"), "=", outChannelId);
            qFilter.and(String.join(".", "itementry", "deliverysubentity", "deliverybaseunit"), "in", baseUnitIdSet);
            qFilter.and(String.join(".", "itementry", "deliverysubentity", "deliveryitem"), "in", itemIdSet);

            // Each result row is one delivery detail, and its returnable quantity has already been
            // computed.
            List<SelectReturnItemQueryData> resultList = ReturnOrderHandler.querySaleOrder(qFilter);
            // Both groupings are built from the same results, because each item row picks one of
            // them depending on whether it has a lot number.
            Map<String, List<SelectReturnItemQueryData>> groupByLotNumberResult = resultList.stream()
                    .collect(
                            Collectors.groupingBy(r -> ReturnOrderHandler.buildGroupKeyByLotNumberResult(r))
                    );
            // Delivery details with a null lot fall into the same two-part key as this grouping.
            // Lotted details are grouped here by item and unit across all their lots.
            Map<String, List<SelectReturnItemQueryData>> groupNoLotNumberResult = resultList.stream()
                    .collect(
                            Collectors.groupingBy(r -> ReturnOrderHandler.buildGroupKeyNoLotNumberResult(r))
                    );

            List<Integer> noDetailErrorSeqList = new ArrayList<>(batchSize);// 未找到要货明细记录的错误分录集合
            List<Integer> shortQtyErrorSeqList = new ArrayList<>(batchSize);// 不满足退货数量要求的错误分录集合
            // Rows are sorted by lot key in descending order. For the same item and unit, "5#7#L1"
            // is greater than "5#7", so lotted rows claim their own details before unlotted rows
            // take from what is left.
            List<DynamicObject> itemEntryList = itemEntryCol.stream()
                    .filter(r -> ReturnOrderHandler.isValidItemEntry(r))
                    .sorted(Comparator.comparing(r -> buildGroupKeyByLotNumberResult(r), Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            // 退货申请单商品分录
            for (DynamicObject itemEntry : itemEntryList) {
                String lotNumber = itemEntry.getString("lotnumber");
                List<SelectReturnItemQueryData> groupedResultList = null;
                // A row with no lot number is matched against every delivery detail of its item
                // and unit, whatever the lot.
                if (StringUtils.isEmpty(lotNumber)) {
                    groupedResultList = groupNoLotNumberResult.get(ReturnOrderHandler.buildGroupKeyNoLotNumberResult(itemEntry));
                } else {
                    groupedResultList = groupByLotNumberResult.get(ReturnOrderHandler.buildGroupKeyByLotNumberResult(itemEntry));
                }

                // A row with no candidate details is recorded by seq for the error message and is
                // not allocated.
                if (CollectionUtils.isEmpty(groupedResultList)) {
                    noDetailErrorSeqList.add(itemEntry.getInt("seq"));
                    continue;
                }

                // The newest deliveries come first, so returns are taken from the latest delivery
                // details before older ones.
                groupedResultList = groupedResultList.stream()
                        .sorted(Comparator.comparing(r -> r.getDeliveryDate(), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                // This is the quantity still to be allocated for the current row. It shrinks as
                // details are claimed.
                BigDecimal baseQty = itemEntry.getBigDecimal("baseqty");
                // 要货订单商品明细
                for (SelectReturnItemQueryData result : groupedResultList) {
                    // Allocation stops as soon as the row is fully covered.
                    if (BigDecimal.ZERO.compareTo(baseQty) >= 0) {
                        break;
                    }
                    // This is the returnable quantity of the detail: delivered base quantity minus
                    // base quantity already joined to returns.
                    BigDecimal fcurretbaseqty = result.getCurretBaseQty();
                    // The claim map is shared by all rows and keyed by detail id. This stops two
                    // rows from claiming more than one detail can return.
                    SelectReturnItemReturnDataEntry selectReturnItemReturnDataEntry = entryMap.get(result.getDetailId());
                    if (selectReturnItemReturnDataEntry == null) {

                        // On the first claim the row takes the smaller of what is available and
                        // what it still needs.
                        if (baseQty.compareTo(fcurretbaseqty) <= 0) {
                            fcurretbaseqty = baseQty;
                        }
                        entryMap.put(result.getDetailId(), new SelectReturnItemReturnDataEntry(result.getId(), result.getEntryId(), result.getDetailId(), fcurretbaseqty));
                        baseQty = baseQty.subtract(fcurretbaseqty);

                    } else {
                        // A detail that another row has already claimed gives only what remains.
                        // For example, available 10, already claimed 6 and need 5 give a claim of
                        // 4, a total of 10, and 1 unit left over for the next detail.
                        if (selectReturnItemReturnDataEntry.getCurretBaseQty().compareTo(fcurretbaseqty) < 0) {
                            fcurretbaseqty = fcurretbaseqty.subtract(selectReturnItemReturnDataEntry.getCurretBaseQty());
                            if (baseQty.compareTo(fcurretbaseqty) <= 0) {
                                fcurretbaseqty = baseQty;
                            }

                            selectReturnItemReturnDataEntry.setCurretBaseQty(selectReturnItemReturnDataEntry.getCurretBaseQty().add(fcurretbaseqty));
                            entryMap.put(result.getDetailId(), selectReturnItemReturnDataEntry);
                            baseQty = baseQty.subtract(fcurretbaseqty);
                        }
                    }
                }

                // Quantity left over after every candidate detail has been tried marks the row as
                // short.
                if (BigDecimal.ZERO.compareTo(baseQty) < 0) {
                    shortQtyErrorSeqList.add(itemEntry.getInt("seq"));
                }
            }

            // The result is returned only when no row failed. An empty claim map leaves the dialog
            // open with no message.
            if (CollectionUtils.isEmpty(noDetailErrorSeqList) && CollectionUtils.isEmpty(shortQtyErrorSeqList)) {
                if (!CollectionUtils.isEmpty(entryMap)) {
                    List<SelectReturnItemReturnDataEntry> entries = entryMap.values().stream().collect(Collectors.toList());
                    //将当前退货数量更新到要货明细表的退货在途数量
                    updateSaleOrderDeliveryCurretBaseQty(entries);
                    // The parent receives the rule id and the claimed details, and
                    // selectReturnItemClosedCallBack then draws the return order from them.
                    formView.returnDataToParent(new SelectReturnItemReturnData(botpRuleId, entries));
                    formView.close();
                }
            } else if (!CollectionUtils.isEmpty(noDetailErrorSeqList) && !CollectionUtils.isEmpty(shortQtyErrorSeqList)) {
                // When both kinds of error occur, the row seqs for each kind are listed together
                // in one message.
                formView.showErrorNotification(String.format(ResManager.loadKDString("第%1$s行未找到符合条件的要货订单发货明细记录，第%2$s行找到的要货订单发货明细可退货数量不满足，请重新输入。", "ReturnOrderHandler_7", "occ-ocbsoc-business"), StringUtils.join(",", noDetailErrorSeqList), StringUtils.join(",", shortQtyErrorSeqList)));
            } else if (!CollectionUtils.isEmpty(noDetailErrorSeqList)) {
                // This message lists only the rows with no matching delivery detail.
                formView.showErrorNotification(String.format(ResManager.loadKDString("第%1$s行未找到符合条件的要货订单发货明细记录，请重新输入。", "ReturnOrderHandler_8", "occ-ocbsoc-business"), StringUtils.join(",", noDetailErrorSeqList)));
            } else if (!CollectionUtils.isEmpty(shortQtyErrorSeqList)) {
                // This message lists only the rows whose matched details could not cover the
                // quantity.
                formView.showErrorNotification(String.format(ResManager.loadKDString("第%1$s行找到的要货订单发货明细可退货数量不满足，请重新输入。", "ReturnOrderHandler_9", "occ-ocbsoc-business"), StringUtils.join(",", shortQtyErrorSeqList)));
            }

        } else {
            // When the pre-draw check fails, its message is shown and no query is run.
            formView.showErrorNotification(beforeDrawOpResult.getMessage());
        }
    }

    /**
     * A valid row needs a positive qty, a positive item id and a positive base unit id.
     */
    private static boolean isValidItemEntry(DynamicObject itemEntry) {
        BigDecimal qty = itemEntry.getBigDecimal("qty");
        long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid");
        long baseUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit");

        return BigDecimal.ZERO.compareTo(qty) < 0
                && itemId > 0
                && baseUnitId > 0;
    }

    /**
     * An empty list does nothing, because the database is updated only when there are claims.
     */
    private static void updateSaleOrderDeliveryCurretBaseQty(List<SelectReturnItemReturnDataEntry> entries) {
        if (!CollectionUtils.isEmpty(entries)) {
            List<Object[]> paramsList = new ArrayList<>(entries.size());
            for (SelectReturnItemReturnDataEntry entry : entries) {
                // Each parameter pair is the total claimed quantity and the delivery-subentry pk.
                // The column is set to that value, not increased by it.
                paramsList.add(new Object[]{entry.getCurretBaseQty(), entry.getSubEntryPrimaryKeyValue()});
            }
            // The batch update runs straight against the OCC database, separately from any bill
            // save.
            DB.executeBatch(DbUtil.OCC_DB, "update t_ocbsoc_delyrecentry set fcurretbaseqty = ? where fdetailid = ? ", paramsList);//更新要货明细表的退货在途数量
        }
    }

    /**
     * The query flattens the sale orders into one row per delivery subentry. Each row carries its
     * header, entry and detail ids.
     */
    private static List<SelectReturnItemQueryData> querySaleOrder(QFilter qFilter) {
        String idField = "id";
        String itemEntityIdField = String.join(".", "itementry", "id");
        String deliverySubEntityIdField = String.join(".", "itementry", "deliverysubentity", "id");
        String deliveryDateField = String.join(".", "itementry", "deliverysubentity", "deliverydate");
        String deliverBaseQtyField = String.join(".", "itementry", "deliverysubentity", "deliverbaseqty");
        String deliveryJoinRetBaseQtyField = String.join(".", "itementry", "deliverysubentity", "deliveryjoinretbaseqty");
        String lotNumberField = String.join(".", "itementry", "deliverysubentity", "deliverylotnumber");
        String itemField = String.join(".", "itementry", "deliverysubentity", "deliveryitem");
        String baseUnitField = String.join(".", "itementry", "deliverysubentity", "deliverybaseunit");
        String selectFields = F7Utils.getSelectCols(
                new String[]{
                        idField,
                        itemEntityIdField,
                        deliverySubEntityIdField,
                        deliveryDateField,
                        deliverBaseQtyField,
                        deliveryJoinRetBaseQtyField,
                        lotNumberField,
                        itemField,
                        baseUnitField
                }
        );

        // The query returns plain rows, not full bills, so each field is read by its dotted path.
        DynamicObjectCollection saleOrderCol = QueryServiceHelper.query("ocbsoc_saleorder", selectFields, qFilter.toArray());
        List<SelectReturnItemQueryData> dataList = new ArrayList<>(saleOrderCol.size());

        for (DynamicObject saleOrder : saleOrderCol) {
            long id = saleOrder.getLong(idField);
            long entryId = saleOrder.getLong(itemEntityIdField);
            long detailId = saleOrder.getLong(deliverySubEntityIdField);
            long itemId = saleOrder.getLong(itemField);
            long baseUnitId = saleOrder.getLong(baseUnitField);
            Date deliveryDate = saleOrder.getDate(deliveryDateField);
            // A missing delivery date is replaced by a very early date, so those details sort last
            // when the list is ordered newest first.
            if (deliveryDate == null) {
                deliveryDate = DateUtil.formatDate("1000-1-1 00:00:00", "yyyy-MM-dd HH:mm:ss");
            }

            // For example, 10 delivered and 3 already joined to returns give 7 returnable.
            BigDecimal curretBaseQty = saleOrder.getBigDecimal(deliverBaseQtyField).subtract(saleOrder.getBigDecimal(deliveryJoinRetBaseQtyField));
            String lotNumber = saleOrder.getString(lotNumberField);
            dataList.add(new SelectReturnItemQueryData(id, entryId, detailId, itemId, baseUnitId, deliveryDate, curretBaseQty, lotNumber));
        }

        return dataList;
    }

    /**
     * The same key layout is used for item rows, so each row can be looked up in the groups built
     * from the query results.
     */
    private static String buildGroupKeyByLotNumberResult(DynamicObject itemEntry) {
        return ReturnOrderHandler.buildGroupKey(
                DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid"),
                DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit"),
                itemEntry.getString("lotnumber")
        );
    }

    /**
     * The key leaves out the lot number, so it matches the grouping built without lots.
     */
    private static String buildGroupKeyNoLotNumberResult(DynamicObject itemEntry) {
        return ReturnOrderHandler.buildGroupKey(
                DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "itemid"),
                DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "baseunit")
        );
    }

    /**
     * A detail with a null lot gets the two-part key. Only details with a lot get the three-part
     * key.
     */
    private static String buildGroupKeyByLotNumberResult(SelectReturnItemQueryData data) {
        return ReturnOrderHandler.buildGroupKey(
                data.getItemId(),
                data.getBaseUnitId(),
                data.getLotNumber()
        );
    }

    /**
     * The key leaves out the lot number, so all lots of an item and unit share one group.
     */
    private static String buildGroupKeyNoLotNumberResult(SelectReturnItemQueryData data) {
        return ReturnOrderHandler.buildGroupKey(
                data.getItemId(),
                data.getBaseUnitId()
        );
    }

    private static String buildGroupKey(long itemId, long baseUnitId) {
        // A null lot selects the two-part form of the key.
        return buildGroupKey(itemId, baseUnitId, null);
    }

    private static String buildGroupKey(long itemId, long baseUnitId, String lotNumber) {
        // For example, (5, 7, null) gives "5#7" and (5, 7, "L1") gives "5#7#L1". An empty lot
        // string still gives the three-part form, "5#7#".
        return lotNumber == null ?
                String.join("#",
                        String.valueOf(itemId),
                        String.valueOf(baseUnitId))
                :
                String.join("#",
                        String.valueOf(itemId),
                        String.valueOf(baseUnitId),
                        lotNumber);
    }

    /**
     * Holds one delivery-detail row from querySaleOrder. curretBaseQty is the quantity still
     * returnable on that detail, as worked out when the row was read.
     */
    static final class SelectReturnItemQueryData {
        private long id;
        private long entryId;
        private long detailId;
        private long itemId;
        private long baseUnitId;
        private Date deliveryDate;
        private BigDecimal curretBaseQty;
        private String lotNumber;

        public SelectReturnItemQueryData(long id, long entryId, long detailId, long itemId, long baseUnitId,
                                         Date deliveryDate, BigDecimal curretBaseQty,
                                         String lotNumber) {
            this.id = id;
            this.entryId = entryId;
            this.detailId = detailId;
            this.itemId = itemId;
            this.baseUnitId = baseUnitId;
            this.deliveryDate = deliveryDate;
            this.curretBaseQty = curretBaseQty;
            this.lotNumber = lotNumber;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getEntryId() {
            return entryId;
        }

        public void setEntryId(long entryId) {
            this.entryId = entryId;
        }

        public long getDetailId() {
            return detailId;
        }

        public void setDetailId(long detailId) {
            this.detailId = detailId;
        }

        public long getItemId() {
            return itemId;
        }

        public void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public long getBaseUnitId() {
            return baseUnitId;
        }

        public void setBaseUnitId(long baseUnitId) {
            this.baseUnitId = baseUnitId;
        }

        public Date getDeliveryDate() {
            return deliveryDate;
        }

        public void setDeliveryDate(Date deliveryDate) {
            this.deliveryDate = deliveryDate;
        }

        public BigDecimal getCurretBaseQty() {
            return curretBaseQty;
        }

        public void setCurretBaseQty(BigDecimal curretBaseQty) {
            this.curretBaseQty = curretBaseQty;
        }

        public String getLotNumber() {
            return lotNumber;
        }

        public void setLotNumber(String lotNumber) {
            this.lotNumber = lotNumber;
        }

    }

    /**
     * 判断退货申请单是否已下推退货单，或者退货申请单是否由其他的表单源头单据下推过来。
     * @param returnOrder 退货申请单
     * @param billPNames 下推到B2B的表单名称集合 or 下推前的B2B表单名称集合。参数为空时判断任一商品分录是否有源单
     * @return true:已下推退货单或者退货申请单由其他的表单源头单据下推过来。
     */
    public static final boolean isPushedReturnOrder(DynamicObject returnOrder,String ...billPNames) {
        // With names given, the result is true when any item row's srcbillentity equals one of
        // them. Without names, any non-empty srcbillentity is enough. An empty item entry gives
        // false.
        boolean isPushed = false;
        if (billPNames != null && billPNames.length >0 ) {
            isPushed = returnOrder.getDynamicObjectCollection("itementry").stream().anyMatch(r-> {
                String srcBillEntity = r.getString("srcbillentity");
                return StringUtils.isNotEmpty(srcBillEntity)
                        && Arrays.stream(billPNames).anyMatch(y-> y.equals(srcBillEntity));
            });
        } else {
            isPushed = returnOrder.getDynamicObjectCollection("itementry")
                    .stream()
                    .anyMatch(r-> StringUtils.isNotEmpty(r.getString("srcbillentity")));
        }

        return isPushed;
    }

    // endregion

}
