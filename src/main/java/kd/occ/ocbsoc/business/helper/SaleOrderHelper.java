/*
 * Keeps a sale order's receipt rows, cash-discount allocation rows and line amounts in step, and
 * turns receipt rows into account records for a remote rebate-account pool service. Allocation
 * runs through setOrderEntryRecDiscount and autoCalRecEntryUseAmount, which split receipt-row
 * amounts over order lines into recdiscountentry and then let SaleOrderAlgorithmForBotp recompute
 * each line; CancelCalRecDiscount undoes this. Submit, audit, change and close steps build
 * AccountRecord lists through createAccountRecord and send them in one batch through
 * saleOrderBatchUpdateRebateAccount, which sends nothing unless the rebate-amount system parameter
 * is on. Close and unclose also set close amounts, write close status by SQL, handle reservations
 * and repeat the release on source orders. Inventory helpers build match parameters from order
 * lines and query a remote service.
 */
package kd.occ.ocbsoc.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.billalgorithm.B2BOrderAlgorithmForBotp;
import kd.occ.ocbase.business.helper.BizServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.DBRouteConst;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ISetAccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.pagemodel.OcbsocSaleorder;
import kd.occ.ocbase.common.status.SaleOrderReceStatus;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForBotp;
import kd.sdk.occ.ocbsoc.extpoint.ISaleOrderSetEntryRecDiscount;
import kd.sdk.occ.ocbsoc.extpoint.SaleOrderSetEntryRecDiscount;

public class SaleOrderHelper {

    private final static Log logger = LogFactory.getLog(SaleOrderHelper.class);
    /**
     * Fixed distribution mode id put into every inventory match parameter that
     * buildInventoryParamByEntry builds; callers cannot choose another mode through these helpers.
     */
    private static final long DISTRIBUTIONMODECONST_LEN_PS_JIZHONG = 926596971228197888L;

    /**
     * Extension proxy read by setEntryRecDiscountByAccountId. SaleOrderSetEntryRecDiscount is the
     * default implementation, and extensions registered under OCBSOC_SETENTRYRECDISCOUNT_EXT run
     * through callAfter, filling maps that can replace the proportional split for chosen accounts
     * or receipt rows.
     */
    private static PluginProxy<ISaleOrderSetEntryRecDiscount> pluginProxy = PluginProxy.create(new SaleOrderSetEntryRecDiscount(),
            ISaleOrderSetEntryRecDiscount.class, "OCBSOC_SETENTRYRECDISCOUNT_EXT", null);
    //禁止创建该工具类的实例
    private SaleOrderHelper() {
    }

    /**
     * @method:cancelPaymentRecEntryUsedAmount
     * @description 清空收款单使用金额及自动使用返利金额
     * @param billDynObjList - 订单单据列表
     * @return void
     */
    public static void cancelPaymentRecEntryUsedAmount(List<DynamicObject> billDynObjList) {
        // Works on each order in memory only; nothing is saved here. A receipt row is reset only
        // when its bill amount is zero and its receipt offset is the fixed offset id compared
        // below, so rows that carry a bill amount keep their used amounts.
        for (DynamicObject billDynObj : billDynObjList) {
            DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
            boolean isSetRec = false;
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                // Used and auto-use amounts drop to zero, and actualusedamount is re-derived as
                // usedamount − closeusedamount, which leaves it as the negated close amount.
                // Example: closeusedamount 15 gives actualusedamount −15.
                if (billAmount.compareTo(BigDecimal.ZERO) == 0
                        && DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L) {
                    recEntryDynObj.set("usedamount", BigDecimal.ZERO);
                    recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                    BigDecimal closeUsedAmount = recEntryDynObj.getBigDecimal("closeusedamount");
                    recEntryDynObj.set("actualusedamount", BigDecimal.ZERO.subtract(closeUsedAmount));
                    isSetRec = true;
                }
            }
            DynamicObjectCollection recDiscountEntryColl = billDynObj.getDynamicObjectCollection("recdiscountentry");
            // Discount rows booked on the fixed account id compared here are taken out, so the
            // shares that the reset rows had spread no longer appear in recdiscountentry. The
            // stream runs before the isNull check, so it also runs on an empty collection and
            // simply finds nothing.
            List<DynamicObject> paymentList = recDiscountEntryColl.stream().filter(o -> 1176015964144286720L == o.getLong("recaccounttypeid_id")).collect(Collectors.toList());
            if (!CommonUtils.isNull(recDiscountEntryColl) && !CommonUtils.isNull(paymentList)) {
                recDiscountEntryColl.removeAll(paymentList);
            }
            // Pay status and the received and unreceived totals change only when some row was
            // reset; isIgnorePayment false makes setSumUnRecAmount rewrite the totals even while
            // type 2 rows still carry used amounts.
            if (isSetRec) {
                billDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
                setSumUnRecAmount(billDynObj, false);
            }
        }
    }

    /**
     * @method:inventoryMatch
     * @description 存货接口单笔匹配调拨仓
     * @param param
     * @return JSONObject
     */
    public static JSONObject inventoryMatch(JSONObject param) {
        // Wraps one parameter into a one-element batch so the single and the batch lookups share
        // inventoryMatchQuery. A null parameter, an empty reply or a reply without a matching
        // customerKey all yield null.
        if(param!=null){
            List<JSONObject> params =new ArrayList<>(1);
            params.add(param);
            List<JSONObject> results = inventoryMatchQuery(params);
            if (!CollectionUtils.isEmpty(results)) {
                for (JSONObject result : results) {
                    if(result.getString("customerKey").equals(param.getString("customerKey"))){
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @method:inventoryMatchQuery
     * @description 存货接口匹配调拨仓
     * @param params
     * @return List<JSONObject>
     */
    private static List<JSONObject> inventoryMatchQuery(List<JSONObject> params) {
        // Calls the matchDistributionWarehouse operation of the remote SharedInventoryService and
        // casts its reply to a list of JSON objects; the cast is unchecked, so a reply of another
        // shape only fails when its elements are read.
        return (List<JSONObject>) DispatchServiceHelper
                .invokeBizService("occ", "ococic", "SharedInventoryService", "matchDistributionWarehouse",
                        new Object[]{params});
    }


    /**
     * @method:inventoryMatch
     * @description 存货接口批量匹配调拨仓
     * @param params
     * @param invStatus-存货接口状态
     * @return Map<String, JSONObject>
     */
    public static Map<String, JSONObject> inventoryMatch(List<JSONObject> params, List<String> invStatus) {
        // Returns an empty map, never null, when there are no parameters or no results. With
        // invStatus given, only results whose invstatus is in that list are kept; an empty or null
        // invStatus keeps every result. Results are keyed by customerKey, and two results with the
        // same key make Collectors.toMap throw IllegalStateException.
        Map<String, JSONObject> resultMap = new HashMap<>(0);
        if (!CollectionUtils.isEmpty(params)) {
            List<JSONObject> results = inventoryMatchQuery(params);
            if (!CollectionUtils.isEmpty(results)) {
                Stream<JSONObject> resultsStream = results.stream();
                if (!CollectionUtils.isEmpty(invStatus)) {
                    resultsStream = resultsStream.filter(r -> invStatus.contains(r.getString("invstatus")));
                }
                resultMap = resultsStream.collect(Collectors.toMap(r -> r.getString("customerKey"), r -> r));
            }
        }
        return resultMap;
    }

    /**
     * buildInventoryParamByEntry:根据订单行构建存货匹配参数. <br/>
     *
     * @param bill
     * @param entryDynObj
     * @return
     */
    public static JSONObject buildInventoryParamByEntry(DynamicObject bill, DynamicObject entryDynObj) {
        // Returns null unless the sale organisation, the line address, item, material and base
        // unit ids are all positive and the approved base quantity is non-zero; the order channel,
        // auxiliary property and stock type may be 0. entryaddressid is parsed as a long, so a
        // non-numeric value throws NumberFormatException.
        JSONObject paramJsonObj = null;
        long orderChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "orderchannelid");
        long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "saleorgid");
        long adminDivisionId = 0;
        if (!CommonUtils.isNull(entryDynObj.getString("entryaddressid"))) {
            adminDivisionId = Long.parseLong(entryDynObj.getString("entryaddressid"));
        }

        long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "itemid");
        long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "materialid");
        long auxptyId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "auxptyid");
        long baseUnitId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "baseunit");
        // The approved base quantity is what is matched, not the ordered quantity; the unit
        // quantity sent alongside is the approved quantity in the line's own unit.
        BigDecimal baseUnitQty = entryDynObj.getBigDecimal("approvebaseqty");

        if (saleOrgId > 0 && adminDivisionId > 0
                && itemId > 0 && materialId > 0
                && baseUnitId > 0
                && BigDecimal.ZERO.compareTo(baseUnitQty) != 0) {
            paramJsonObj = new JSONObject();
            paramJsonObj.put("saleChannelID", orderChannelId);//订货渠道id
            paramJsonObj.put("saleOrgId", saleOrgId);//销售组织id
            paramJsonObj.put("adminDivisionId", adminDivisionId);//行政区划id
            paramJsonObj.put("itemId", itemId);//商品id
            paramJsonObj.put("materialId", materialId);//物料id
            paramJsonObj.put("auxPtyID", auxptyId);//辅助属性id
            paramJsonObj.put("baseUnitID", baseUnitId);//基本单位id
            paramJsonObj.put("baseUnitQty", baseUnitQty);//实发基本数量
            paramJsonObj.put("unitId", DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "unit"));//物料单位id
            paramJsonObj.put("unitQty", entryDynObj.getBigDecimal("approveqty"));//物料单位实发数量
            // Every parameter carries the same fixed distribution mode. customerKey is the line's
            // primary key so replies can be matched back to lines; an unsaved line has key 0,
            // which buildInventoryParamByBill replaces with the line position.
            paramJsonObj.put("distributionModeId", DISTRIBUTIONMODECONST_LEN_PS_JIZHONG);
            paramJsonObj.put("deliveryDate", bill.get("requestdate"));//需求日期
            long stockTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(entryDynObj, "stocktype");
            paramJsonObj.put("invtypeid", stockTypeId);//存货类型
            paramJsonObj.put("customerKey", entryDynObj.getPkValue());//参数唯一标识
        }
        return paramJsonObj;
    }

    /**
     * buildInventoryParamByBill:根据订单构建存货匹配参数列表. <br/>
     *
     * @param bill
     * @return
     */
    public static List<JSONObject> buildInventoryParamByBill(DynamicObject bill) {
        // Builds parameters only when the order has lines and CustomerParamsUtil.isInventoryMatch
        // allows matching for the order's sale organisation; otherwise an empty list is returned,
        // never null.
        List<JSONObject> params = null;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("itementry");
        if (!CollectionUtils.isEmpty(entries)) {
            long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(bill, "saleorgid");
            if (CustomerParamsUtil.isInventoryMatch(saleOrgId)) {
                params = new ArrayList<>(entries.size());
                JSONObject param = null;
                // seq counts every line, including lines for which no parameter is built, so a
                // replaced customerKey equals the line's one-based position. Example: if the third
                // line is unsaved (key 0), its parameter gets customerKey 3 even when the second
                // line produced no parameter.
                int seq = 1;
                for (DynamicObject entry : entries) {
                    param = buildInventoryParamByEntry(bill, entry);
                    if (param != null && param.getLong("customerKey") == 0) {
                        param.put("customerKey", seq);
                    }
                    seq++;
                    if (param != null) {
                        params.add(param);
                    }
                }
            }
        }
        return params == null ? new ArrayList<>(0) : params;
    }

    /**
     * @method:calculateKneadtaxamount
     * @description 计算揉搓计划子单据含税金额
     * @param orderDynObjs - 订单单据列表
     * @return void
     */
    public static void calculateKneadtaxamount(DynamicObject[] orderDynObjs) {
        // A null or empty array is a no-op. Each order is handled on its own; only lines flagged
        // iskneadprice take part.
        if (CommonUtils.isNull(orderDynObjs)) {
            return;
        }
        // amountPrecision is declared outside the loop, so an order without a settlement currency
        // uses the precision of the last earlier order that had one, or 2 when none did.
        int amountPrecision = 2;
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObject currency = orderDynObj.getDynamicObject("settlecurrencyid");
            if (currency != null) {
                amountPrecision = currency.getInt("amtprecision");
            }
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            // Combination-goods parents are left out so their amounts are not counted next to the
            // amounts of their child lines.
            List<DynamicObject> kneadPriceList = entryColl.stream().filter(obj -> obj.getBoolean("iskneadprice") && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils.getPkValue(obj.getDynamicObject("itemid"), "itemtypeid")).collect(Collectors.toList());
            BigDecimal sumTaxAmount = kneadPriceList.stream().map(obj -> obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumStandardAmount = kneadPriceList.stream().filter(obj -> !obj.getBoolean("isspecifykneadprice")).map(obj -> obj.getBigDecimal("standardamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            int precision = amountPrecision;
            // Lines with isspecifykneadprice keep a fixed amount of approveqty × kneadprice
            // rounded half-up to the currency precision; only what is left of the knead lines'
            // total tax is spread. Example: knead lines with tax 300 in total and one specified
            // line of 2 × 50 = 100 leave 200 for the other lines.
            BigDecimal sumKneadStandardAmount = kneadPriceList.stream().filter(obj -> obj.getBoolean("isspecifykneadprice")).map(obj -> obj.getBigDecimal("approveqty").multiply(obj.getBigDecimal("kneadprice")).setScale(precision, BigDecimal.ROUND_HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);

            // Only unspecified lines with a positive standard amount receive a share, while
            // sumStandardAmount, the divisor, counts every unspecified line's standard amount.
            List<DynamicObject> list = kneadPriceList.stream().filter(dynObj -> !dynObj.getBoolean("isspecifykneadprice") && dynObj.getBigDecimal("standardamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
            sumTaxAmount = sumTaxAmount.subtract(sumKneadStandardAmount);
            calculateKneadtaxamount(list, sumTaxAmount, sumStandardAmount, amountPrecision);
        }
    }

    /**
     * @method:calculateKneadtaxamount
     * @description 计算揉搓计划子单据含税金额
     * @param kneadPriceList    - 揉搓计划行信息
     * @param sumTaxAmount      - 揉搓计划行总的含税金额
     * @param sumStandardAmount - 标准含税金额
     * @param amountPrecision   - 精度
     * @return void
     */
    private static void calculateKneadtaxamount(List<DynamicObject> kneadPriceList, BigDecimal sumTaxAmount, BigDecimal sumStandardAmount, int amountPrecision) {
        // Splits sumTaxAmount over the lines in proportion to standardamount, rounded half-up to
        // amountPrecision, and gives the last line the remainder so the shares add up exactly.
        // Example: 100 over three lines of standard amount 1 each gives 33.33, 33.33 and 100 −
        // 66.66 = 33.34. When sumStandardAmount is zero every share is zero.
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        int i = 0;
        for (DynamicObject entryDynObj : kneadPriceList) {
            BigDecimal standardAmount = entryDynObj.getBigDecimal("standardamount");
            BigDecimal sumKneadTaxAmount = sumStandardAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : standardAmount.multiply(sumTaxAmount).divide(sumStandardAmount, amountPrecision, BigDecimal.ROUND_HALF_UP);
            // The remainder replaces the last share only when that share is positive; a last share
            // of zero stays zero.
            if (i == kneadPriceList.size() - 1 && sumKneadTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                sumKneadTaxAmount = sumTaxAmount.subtract(useKneadTaxAmount);
            }
            // Each line's share is then spread over its sub-plan rows by setKneadtaxamount, with
            // the line's own standard amount as the standard total to split.
            setKneadtaxamount(entryDynObj, sumKneadTaxAmount, standardAmount, amountPrecision);
            useKneadTaxAmount = useKneadTaxAmount.add(sumKneadTaxAmount);
            i++;
        }
    }

    //分摊信用金
    public static void calRecDiscount(DynamicObject[] orderDynObjs) {
        // Order matters: discounts are first rebuilt from the receipt rows' used amounts while
        // line discounts are rewritten, then each auto-use receipt row folds its auto amount into
        // its used amount and spreads it, and knead amounts are computed last from the line values
        // as they stand after both discount steps.
        if (CommonUtils.isNull(orderDynObjs)) {
            return;
        }
        setOrderEntryRecDiscount(orderDynObjs, true, false);
        autoCalRecEntryUseAmount(orderDynObjs, true);
        calculateKneadtaxamount(orderDynObjs);
    }

    /**
     * @method:autoCalRecEntryUseAmount
     * @description 自动计算使用现金账户金额
     * @param orderDynObjs - 销售订单
     * @param isAdd - 是否增加返利金额
     * @return void
     */
    private static void autoCalRecEntryUseAmount(DynamicObject[] orderDynObjs, boolean isAdd) {
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            // When adding, the rows taken are those whose offset is not type 4, is marked
            // isautouse, and whose account type does not support items. When removing, the rows
            // taken are those that still carry a non-zero auto-use amount, so removal touches only
            // rows that were given one.
            List<DynamicObject> recEntryList = recEntryColl.stream().filter(o -> isAdd ?
                    !"4".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"), "type"))
                            && DynamicObjectUtils.getBoolean(o.getDynamicObject("receiptoffsetid"), "isautouse")
                            && !DynamicObjectUtils.getBoolean(o.getDynamicObject("accounttypeid"), "issupportitem")
                    : o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
            // When the order's accountusemodel is B, the row choice above is discarded and every
            // row whose account type is C is used instead, both when adding and when removing.
            boolean isDefined = "B".equals(DynamicObjectUtils.getString(orderDynObj, "accountusemodel"));
            if (isDefined) {
                recEntryList = recEntryColl.stream().filter(o -> "C".equals(DynamicObjectUtils.getString(o.getDynamicObject("accounttypeid"), "accounttype"))).collect(Collectors.toList());
            }
            autoCalRecEntryUseAmount(orderDynObj, recEntryList, isAdd);
            // On a change bill every receipt row records diffuseamount = usedamount −
            // oldusedamount after the update. Example: old 300 and new 350 give 50.
            boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
            if (isChangeBill) {
                for (DynamicObject recEntryDynObj : recEntryColl) {
                    BigDecimal diffUseAmount = recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("oldusedamount"));
                    recEntryDynObj.set("diffuseamount", diffUseAmount);
                }
            }
        }
    }

    /**
     * @method:autoCalRecEntryUseAmount
     * @description 自动计算使用现金账户金额
     * @param orderDynObj
     * @param recEntryList
     * @param isAdd
     * @return void
     */
    private static void autoCalRecEntryUseAmount(DynamicObject orderDynObj, List<DynamicObject> recEntryList, boolean isAdd) {
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
        boolean isSet = false;
        for (DynamicObject recEntryDynObj : recEntryList) {
            BigDecimal useAmount = recEntryDynObj.getBigDecimal("usedamount");
            // Adding folds autouserebateamount into usedamount and re-derives actualusedamount as
            // usedamount − closeusedamount. Example: used 100, auto 40 and close 10 give used 140
            // and actual 130.
            if (isAdd) {
                BigDecimal autoUseRebateAmount = recEntryDynObj.getBigDecimal("autouserebateamount");
                recEntryDynObj.set("usedamount", useAmount.add(autoUseRebateAmount));
                recEntryDynObj.set("actualusedamount", recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("closeusedamount")));
                // A positive auto amount is spread over lines with positive tax that are neither
                // combination parents nor on a line type with offsettype 1, in proportion to their
                // tax, using the sum of those taxes as the base; the new discount rows are
                // appended to recdiscountentry.
                if (autoUseRebateAmount.compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
                    List<DynamicObject> orderEntryList = entryColl.stream().filter(o -> o.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0
                            && !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(o.getDynamicObject("itemid"), "itemtypeid"))
                            && !"1".equals(DynamicObjectUtils.getString(o.getDynamicObject("orderlinetypeid"), "offsettype"))).collect(Collectors.toList());
                    BigDecimal sumTaxAmount = orderEntryList.stream().map(obj -> obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    List<DynamicObject> recDiscountEntryList = setEntryRecDiscountByAccountId(orderDynObj, recEntryDynObj, recDiscountEntryColl, orderEntryList, sumTaxAmount, autoUseRebateAmount, true);
                    // Discount rows are linked to the receipt row before they join the collection,
                    // so every row added here already knows its receipt row.
                    setRecDiscountRecEntryId(recDiscountEntryList, recEntryDynObj, isChangeBill);
                    recDiscountEntryColl.addAll(recDiscountEntryList);
                    isSet = true;
                }
            } else {
                // Removing puts usedamount back to the row's billamount and clears the auto
                // amount. Example: bill 0, used 140 and auto 40 become used 0 and auto 0.
                recEntryDynObj.set("usedamount", recEntryDynObj.getBigDecimal("billamount"));
                recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                recEntryDynObj.set("actualusedamount", recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("closeusedamount")));
            }
        }
        // Lines are recomputed and references loaded only if some row was spread. seq − 1 turns
        // the one-based sequence into the row index that calByEntryChange expects; loadRefence
        // fills the reference fields of the new discount rows.
        if (isSet) {
            SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            for (DynamicObject entryDynObj : entryColl) {
                orderAlgo.calByEntryChange("recdiscount", entryDynObj.getInt("seq") - 1);
            }
            if (!CommonUtils.isNull(recDiscountEntryColl)) {
                BusinessDataServiceHelper.loadRefence(recDiscountEntryColl.toArray(), recDiscountEntryColl.getDynamicObjectType());
            }
        }
    }

    /**
     * @method:setAutoUseRebateAmount
     * @description 按返利规则设置自动使用返利金额
     * @param orderDynObj - 销售订单
     * @return void
     */
    public static void setAutoUseRebateAmount(DynamicObject orderDynObj) {
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        List<String> accountTypeList = Arrays.asList(new String[]{"A", "B"});
        // Rows whose account type is A or B are grouped by ruleid; the LinkedHashMap keeps rules
        // in the order their first row appears, and that order decides which rule is served first
        // when the cap runs out.
        Map<Long, List<DynamicObject>> recEntryMap = recEntryColl.stream().filter(o -> accountTypeList.contains(DynamicObjectUtils.getString(o.getDynamicObject("accounttypeid"), "accounttype"))).collect(Collectors.groupingBy(o -> o.getLong("ruleid"), LinkedHashMap::new, Collectors.toList()));
        // sumReceivableAmount becomes the receivable total less what type 2 rows use and is the
        // base for every percentage; maxAutoReceivableAmount is the receivable total less what all
        // rows use and caps the sum of auto amounts. Example: receivable 1000, a type 2 row using
        // 200 and a type 1 row using 100 give base 800 and cap 700.
        BigDecimal sumReceivableAmount = orderDynObj.getBigDecimal("sumreceivableamount");
        BigDecimal maxAutoReceivableAmount = sumReceivableAmount;
        for (DynamicObject recEntryObj : recEntryColl) {
            BigDecimal usedAmount = recEntryObj.getBigDecimal("usedamount");
            if ("2".equals(DynamicObjectUtils.getString(recEntryObj.getDynamicObject("receiptoffsetid"), "type"))) {
                sumReceivableAmount = sumReceivableAmount.subtract(usedAmount);
            }
            maxAutoReceivableAmount = maxAutoReceivableAmount.subtract(usedAmount);
        }
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : recEntryMap.entrySet()) {
            // Once the cap reaches zero, later rules get nothing; the loop continues but changes
            // none of them.
            if (maxAutoReceivableAmount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            List<DynamicObject> recEntryList = mapEntry.getValue();
            DynamicObject recEntryDynObj = recEntryList.get(0);
            // With sharepercent set on the rule's first row the whole rule is one pool: its target
            // is base × amountpercent / 100 less what the rule's rows already use, clipped to the
            // cap. Example: base 800, 30 percent and 50 already used give a target of 190.
            if (recEntryDynObj.getBoolean("sharepercent")) {
                BigDecimal sumUsedAmount = recEntryList.stream().map(o -> o.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal autoUsedAmount = sumReceivableAmount.multiply(recEntryDynObj.getBigDecimal("amountpercent").divide(BigDecimalConstants.ONEHUNDRED));
                autoUsedAmount = autoUsedAmount.subtract(sumUsedAmount);
                if (maxAutoReceivableAmount.compareTo(autoUsedAmount) < 0) {
                    autoUsedAmount = maxAutoReceivableAmount;
                }
                // The amount actually placed may be below the target when account balances are
                // short; only the placed amount lowers the cap, so the shortfall remains for later
                // rules.
                BigDecimal actualDiscountAmount = setRecAutoUseRebateAmount(orderDynObj, recEntryList, autoUsedAmount);
                maxAutoReceivableAmount = maxAutoReceivableAmount.subtract(actualDiscountAmount);
            } else {
                // Otherwise each row gets its own target from its own percentage, yet the
                // subtraction still uses the whole rule's used total, and the cap shrinks after
                // each row, so later rows in the rule may get less.
                for (DynamicObject selfRecEntry : recEntryList) {
                    BigDecimal sumUsedAmount = recEntryList.stream().map(o -> o.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal autoUsedAmount = sumReceivableAmount.multiply(selfRecEntry.getBigDecimal("amountpercent").divide(BigDecimalConstants.ONEHUNDRED));
                    autoUsedAmount = autoUsedAmount.subtract(sumUsedAmount);
                    if (maxAutoReceivableAmount.compareTo(autoUsedAmount) < 0) {
                        autoUsedAmount = maxAutoReceivableAmount;
                    }
                    List<DynamicObject> autoRecEntryList = new ArrayList<>(1);
                    autoRecEntryList.add(selfRecEntry);
                    BigDecimal actualDiscountAmount = setRecAutoUseRebateAmount(orderDynObj, autoRecEntryList, autoUsedAmount);
                    maxAutoReceivableAmount = maxAutoReceivableAmount.subtract(actualDiscountAmount);
                }
            }
        }
    }

    /**
     * @method:setRecAutoUseRebateAmount
     * @description 设置收款行自动使用返利金额
     * @param orderDynObj - 销售订单
     * @param recEntryList - 单据返利信息
     * @param autoDiscountAmount - 自动抵扣返利返利金额
     * @return BigDecimal - 实际使用返利金额
     */
    private static BigDecimal setRecAutoUseRebateAmount(DynamicObject orderDynObj, List<DynamicObject> recEntryList, BigDecimal autoDiscountAmount) {
        boolean isCal = false;
        BigDecimal actualDiscountAmount = BigDecimal.ZERO;
        // A zero or negative target changes nothing. Only type 1 rows marked isautouse whose
        // account type does not support items can take an amount, in their order in the list.
        if (autoDiscountAmount.compareTo(BigDecimal.ZERO) > 0) {
            List<DynamicObject> autoRecEntryList = recEntryList.stream().filter(o -> "1".equals(DynamicObjectUtils.getString(o.getDynamicObject("receiptoffsetid"), "type"))
                    && DynamicObjectUtils.getBoolean(o.getDynamicObject("receiptoffsetid"), "isautouse")
                    && !DynamicObjectUtils.getBoolean(o.getDynamicObject("accounttypeid"), "issupportitem")).collect(Collectors.toList());
            for (DynamicObject recEntryDynObj : autoRecEntryList) {
                long accountId = DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid");
                BigDecimal useAmount = recEntryDynObj.getBigDecimal("usedamount");
                // Each row's room is the account's available balance less what the row already
                // uses, clamped at zero. Example: a target of 500 and rooms of 200 and 400 give
                // auto amounts 200 and 300, and 500 is returned.
                BigDecimal availableBalanceAmount = getAvailableBalanceAmount(orderDynObj, accountId).subtract(useAmount);
                // Rows reached after the target is met are skipped and keep the auto amount they
                // had.
                if (autoDiscountAmount.compareTo(BigDecimal.ZERO) > 0) {
                    if (autoDiscountAmount.compareTo(availableBalanceAmount) > 0) {
                        availableBalanceAmount = availableBalanceAmount.compareTo(BigDecimal.ZERO) > 0 ? availableBalanceAmount : BigDecimal.ZERO;
                        recEntryDynObj.set("autouserebateamount", availableBalanceAmount);
                        autoDiscountAmount = autoDiscountAmount.subtract(availableBalanceAmount);
                    } else {
                        recEntryDynObj.set("autouserebateamount", autoDiscountAmount);
                        autoDiscountAmount = BigDecimal.ZERO;
                    }
                    // The returned total is what was placed, read back from the rows, so it never
                    // exceeds the target passed in.
                    actualDiscountAmount = actualDiscountAmount.add(recEntryDynObj.getBigDecimal("autouserebateamount"));
                    isCal = true;
                }
            }
        }
        // The order's received and unreceived totals are refreshed only if some row was given an
        // amount.
        if (isCal) {
            setSumUnRecAmount(orderDynObj, false);
        }
        return actualDiscountAmount;
    }

    /**
     * @method:getAvailableBalanceAmount
     * @description 获取可用余额金额
     * @param orderDynObj - 销售订单
     * @param accountId - 返利账户
     * @return BigDecimal - 可用余额
     */
    private static BigDecimal getAvailableBalanceAmount(DynamicObject orderDynObj, long accountId) {
        // Collects the keys the balance is kept under: settlement organisation, the balance
        // channel's customer, the balance channel, the sale channel, the settlement currency and
        // the account; SaleOrderBusinessHelper does the lookup.
        long settleOrgId = DynamicObjectUtils.getPkValue(orderDynObj, "settleorgid");
        long customerId = DynamicObjectUtils.getPkValue(orderDynObj.getDynamicObject("balancechannelid"), "customer");
        long channelId = DynamicObjectUtils.getPkValue(orderDynObj, "balancechannelid");
        long settleCurrencyId = DynamicObjectUtils.getPkValue(orderDynObj, "settlecurrencyid");
        long saleChannelId = DynamicObjectUtils.getPkValue(orderDynObj, "salechannelid");
        return SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId, accountId);
    }

    /**
     * @method:createEntryRecDiscount
     * @description 生成销售订单行现金折扣
     * @param orderDynObj
     * @return void
     */
    public static void createEntryRecDiscount(DynamicObject orderDynObj) {
        // Rebuilds the discount rows without changing line recdiscount values (setRecDiscount
        // false) and weighs each line by tax plus its present recdiscount (containRecDiscount
        // true), so the split is measured against line amounts before discount.
        setOrderEntryRecDiscount(new DynamicObject[]{orderDynObj}, false, true);
    }

    /**
     * @method:setOrderEntryRecDiscount
     * @description 设置销售订单行现金折扣
     * @param orderDynObjs - 销售订单
     * @param setRecDiscount - 重新赋值
     * @return void
     */
    private static void setOrderEntryRecDiscount(DynamicObject[] orderDynObjs, boolean setRecDiscount, boolean containRecDiscount) {
        for (DynamicObject orderDynObj : orderDynObjs) {
            BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
            // Orders whose receivable total is zero or negative are left as they are, including
            // their existing discount rows.
            if (sumreceivableamount.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                // isshareoffset is copied from each row's receipt offset first, because
                // setEntryRecDiscountByAccountId reads it from the row to decide whether a line's
                // own recdiscount changes.
                for (DynamicObject recEntryDynObj : recEntryColl) {
                    recEntryDynObj.set("isshareoffset", DynamicObjectUtils.getBoolean(recEntryDynObj.getDynamicObject("receiptoffsetid"), "isshareoffset"));
                }
                SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
                DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
                // Discount rows are cleared and rebuilt from scratch, so no row from an earlier
                // run survives; rows from plain receipt rows are added first, then rows for
                // offsettype 1 line types.
                recDiscountEntryColl.clear();

                setEntryRecDiscountByStandard(orderDynObj, recEntryColl, sumreceivableamount, setRecDiscount, containRecDiscount);
                setEntryRecDiscountByOrderLineType(orderDynObj, recEntryColl, setRecDiscount, containRecDiscount);
                DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
                // Each line is recomputed after all shares are placed, so the line algorithm sees
                // the final recdiscount.
                for (DynamicObject entryDynObj : entryColl) {
                    orderAlgo.calByEntryChange("recdiscount", entryDynObj.getInt("seq") - 1);
                }
                if (!CommonUtils.isNull(recDiscountEntryColl)) {
                    BusinessDataServiceHelper.loadRefence(recDiscountEntryColl.toArray(), recDiscountEntryColl.getDynamicObjectType());
                }
                // actualusedamount is re-derived for every receipt row as usedamount −
                // closeusedamount once the rebuild is done.
                for (DynamicObject recEntryDynObj : recEntryColl) {
                    recEntryDynObj.set("actualusedamount", recEntryDynObj.getBigDecimal("usedamount").subtract(recEntryDynObj.getBigDecimal("closeusedamount")));
                }
            }
        }
    }

    /**
     * @method:CancelCalRecDiscount
     * @description 清除销售订单行现金折扣
     * @param orderDynObjs
     * @return void
     */
    public static void CancelCalRecDiscount(DynamicObject[] orderDynObjs) {
        // A null or empty array is a no-op. Works in memory; nothing is saved.
        if (CommonUtils.isNull(orderDynObjs)) {
            return;
        }
        // Auto-use amounts are taken back out first, so usedamount returns to billamount before
        // the zero-bill rows of the fixed offset are cleared by cancelPaymentRecEntryUsedAmount.
        autoCalRecEntryUseAmount(orderDynObjs, false);
        cancelPaymentRecEntryUsedAmount(DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
        for (DynamicObject orderDynObj : orderDynObjs) {
            int amountPrecision = getAmtPrecision(orderDynObj.getDynamicObject("settlecurrencyid"));
            SaleOrderAlgorithmForBotp orderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
            int size = entryColl.size();
            // For each line, recdiscount is zeroed, the line recomputed, and its sub-plan knead
            // and standard amounts set to zero by passing zero totals to setKneadtaxamount.
            for (int i = 0; i < size; i++) {
                entryColl.get(i).set("recdiscount", BigDecimal.ZERO);
                orderAlgo.calByEntryChange("recdiscount", i);
                setKneadtaxamount(entryColl.get(i), BigDecimal.ZERO, BigDecimal.ZERO, amountPrecision);
            }

            // Pay status is forced back only when an unreceived amount remains; an order that is
            // still fully covered keeps its status.
            setSumUnRecAmount(orderDynObj, false);
            BigDecimal sumUnRecAmount = orderDynObj.getBigDecimal("sumunrecamount");
            if (sumUnRecAmount.compareTo(BigDecimal.ZERO) > 0) {
                orderDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
            }
            // All discount rows are dropped last, once no line carries a discount.
            DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
            recDiscountEntryColl.clear();
        }
    }

    /**
     * @method:calcualteSumUnRecAmount
     * @description 计算已收金额及未收金额
     * @param orderDynObj - 销售单
     * @return void
     */
    public static void calcualteSumUnRecAmount(DynamicObject orderDynObj) {
        // Takes the received total from B2BOrderAlgorithmForBotp.sumRecEntryUsedAmount, unlike
        // setSumUnRecAmount, which sums rows by offset type itself; unreceived is the receivable
        // total less that sum.
        BigDecimal sumUsedAmount = new B2BOrderAlgorithmForBotp(orderDynObj).sumRecEntryUsedAmount();
        orderDynObj.set("sumrecamount", sumUsedAmount);
        orderDynObj.set("sumunrecamount", orderDynObj.getBigDecimal("sumreceivableamount").subtract(sumUsedAmount));
    }

    /**
     * @method:setSumUnRecAmount
     * @description 计算未返金额
     * @param orderDynObj - 销售单
     * @param isIgnorePayment - 是否忽略收款单
     * @return void
     */
    private static void setSumUnRecAmount(DynamicObject orderDynObj, boolean isIgnorePayment) {
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        BigDecimal sumPaymentUsedAmount = recEntryColl.stream().filter(obj-> {return "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"));}).map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // With isIgnorePayment true the totals are left unchanged whenever type 2 rows use a
        // positive amount in total; saveSaleOrderBill calls it this way before
        // createDefaultPaymentRecEntry recomputes the totals.
        if (isIgnorePayment && sumPaymentUsedAmount.compareTo(BigDecimal.ZERO) > 0) {
            return;
        }
        BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
        // Received is taken from getRebateSumUsedAmount and unreceived is the receivable total
        // less it. Example: receivable 1000 and rebate use 90 give received 90 and unreceived 910.
        BigDecimal sumUsedAmount = getRebateSumUsedAmount(orderDynObj);
        orderDynObj.set("sumrecamount", sumUsedAmount);
        orderDynObj.set("sumunrecamount", sumreceivableamount.subtract(sumUsedAmount));
    }

    /**
     * @method:getRebateSumUsedAmount
     * @description 汇总返利使用金额
     * @param orderDynObj - 销售单
     * @return BigDecimal - 使用现金金额
     */
    private static BigDecimal getRebateSumUsedAmount(DynamicObject orderDynObj) {
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");

        // Rows of type 2 and 3 are left out of the positive sum, and type 3 amounts are then
        // subtracted. In draft or pre-submit orders, pending auto-use amounts count as used.
        // Example: a draft order with a type 1 row using 100 plus auto 20 and a type 3 row using
        // 30 gives 120 − 30 = 90.
        List<String> typeList = Arrays.asList("3", "2");
        boolean isDraft = StatusEnum.DRAFT.getValue().equals(DynamicObjectUtils.getString(orderDynObj, "billstatus"))
                || StatusEnum.PRESUBMIT.getValue().equals(DynamicObjectUtils.getString(orderDynObj, "billstatus"));
        BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj-> !typeList.contains(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                .map(obj -> isDraft ? obj.getBigDecimal("usedamount").add(obj.getBigDecimal("autouserebateamount")) : obj.getBigDecimal("usedamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal manualUsedAmount = recEntryColl.stream().filter(obj-> {return "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"));}).map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        return sumUsedAmount;
    }

    /**
     * @method:saveSaleOrderPaystatus
     * @description 更新支付状态并保存
     * @param billDynObjList - 订单单据列表
     * @param checkResultList - 返利信息
     * @return void
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> billDynObjList, List<OrderRecCheckResult> checkResultList) {
        // Always saves the orders that have a check result.
        saveSaleOrderBill(billDynObjList, checkResultList, true);

    }

    /**
     * @method:saveSaleOrderPaystatus
     * @description 更新支付状态
     * @param billDynObjList - 订单单据列表
     * @param checkResultList - 返利信息
     * @param isAutoSave - 是否保存
     * @return void
     */
    public static void saveSaleOrderPaystatus(List<DynamicObject> billDynObjList, List<OrderRecCheckResult> checkResultList, boolean isAutoSave) {
        // Same as the two-argument form but lets the caller skip the save.
        saveSaleOrderBill(billDynObjList, checkResultList, isAutoSave);
    }

    /**
     * @method:saveSaleOrderBill
     * @description 更新现金返利支付状态
     * @param billDynObjList - 订单单据列表
     * @param checkResultList - 返利信息
     * @return void
     */
    private static void saveSaleOrderBill(List<DynamicObject> billDynObjList, List<OrderRecCheckResult> checkResultList, boolean isAutoSave) {

        List<DynamicObject> saveDynObjList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject billDynObj : billDynObjList) {
            // Each order takes the first check result whose order id equals its id; orders without
            // a result are neither changed nor saved.
            List<OrderRecCheckResult> saleOrderCheckResultList = checkResultList.stream().filter(checkResult ->
                    billDynObj.getLong("id") == checkResult.getOrderId()).collect(Collectors.toList());
            if (!CommonUtils.isNull(saleOrderCheckResultList)) {
                OrderRecCheckResult orderRecCheckResult = saleOrderCheckResultList.get(0);
                // Only a result with status PAYMENT marks the order as received; every other
                // status marks it as not received.
                if (RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                    billDynObj.set("paystatus", SaleOrderReceStatus.ALREADY_RECE.getFlagStr());
                } else {
                    billDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
                }
                String value =DynamicObjectUtils.getString(billDynObj,"updatemoneytime");
                // updatemoneytime is taken from the check result only when the order does not
                // already hold the submit or audit control time value.
                if (!ControlTimeEnum.SUBMIT.getValue().equals(value) && !ControlTimeEnum.AUDIT.getValue().equals(value)){
                    billDynObj.set("updatemoneytime", orderRecCheckResult.getUpdateMoneyTime().getValue());
                }
                // Totals are refreshed, then the payment receipt row is created or updated;
                // createDefaultPaymentRecEntry recomputes the totals itself once the row is set.
                setSumUnRecAmount(billDynObj, true);
                createDefaultPaymentRecEntry(billDynObj, orderRecCheckResult);
                saveDynObjList.add(billDynObj);
            }
        }
        // Saving is skipped when isAutoSave is false, leaving the changed orders for the caller to
        // save.
        if (!CommonUtils.isNull(saveDynObjList) && isAutoSave) {
            SaveServiceHelper.save(saveDynObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @method:batchEditSourceOrder
     * @description 批量编辑销售订单
     * @param sourceBillNeedChangeQtyMap - 调整销售单单据主键和单据分录主键
     * @param isNeedSave - 是否需要保存
     * @return String - 错误信息
     */
    public static String batchEditSourceOrder(Map<String, BigDecimal> sourceBillNeedChangeQtyMap, boolean isNeedSave) {
        List<Long> ids = sourceBillNeedChangeQtyMap.keySet().stream().map(r -> Long.parseLong(r.split("_")[0])).collect(Collectors.toList());
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] saleOrderList = BusinessDataServiceHelper.load(ids.toArray(), dataType);
        if (CommonUtils.isNull(saleOrderList)) {
            return "";
        }
        List<DynamicObject> billList = DynamicObjectUtils.convertDynamicObjList(saleOrderList);
        // Only orders whose pursalemodel is G are edited; when none qualify, an empty message is
        // returned and nothing is saved.
        billList = billList.stream().filter(o -> "G".equals(o.getString("pursalemodel"))).collect(Collectors.toList());
        if (CommonUtils.isNull(billList)) {
            return "";
        }
        saleOrderList = billList.toArray(new DynamicObject[billList.size()]);
        Map<Long, BigDecimal> oldRecDiscountMap = new HashMap<>();
        // Money rule results are fetched once for all orders and then picked per order.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(saleOrderList);
        for (DynamicObject saleOrder : saleOrderList) {
            long billId = saleOrder.getLong("id");
            // The pay status is kept before editing because CancelCalRecDiscount may reset it; it
            // is put back afterwards.
            String payStatus = saleOrder.getString("paystatus");
            OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultBySaleOrder(resultMap, saleOrder);
            SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(saleOrder);
            boolean isEdit = false;
            // Every key is checked against every order; keys for other orders and lines not found
            // are skipped.
            for (Map.Entry<String, BigDecimal> qtyEntry : sourceBillNeedChangeQtyMap.entrySet()) {
                long needChangeBillId = Long.parseLong(qtyEntry.getKey().split("_")[0]);
                long needChangeEntryId = Long.parseLong(qtyEntry.getKey().split("_")[1]);
                if (billId == needChangeBillId) {
                    DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                    DynamicObject entry = itemEntry.stream().filter(r -> r.getLong("id") == needChangeEntryId).findFirst().orElse(null);
                    if (entry == null) {
                        continue;
                    }
                    //调整销售数量
                    entry.set("approveqty", qtyEntry.getValue());
                    DynamicObjectCollection subEntryList = entry.getDynamicObjectCollection("subentryentity");
                    // When the line has sub rows, only the first sub row takes the new quantity
                    // before quantities are recalculated from it.
                    if (subEntryList != null && !subEntryList.isEmpty()) {
                        subEntryList.get(0).set("sub_qty", qtyEntry.getValue());
                        saleOrderAlgo.calQtysBySubQty(subEntryList.get(0));
                    }
                    // seq is one-based while itemEntry is indexed from zero, so seq − 1 is the row
                    // index; this relies on seq matching the row position.
                    int needChangeRowId = entry.getInt("seq") - 1;
                    //清除分摊的现金返利
                    itemEntry.get(needChangeRowId).set("recdiscount", BigDecimal.ZERO);
                    //更新销售数量、基本数量、标准金额
                    saleOrderAlgo.calQtysByApproveQty(needChangeRowId);
                    // Quantities follow from the approved quantity, then amounts from quantities,
                    // then the standard amount, in that order.
                    saleOrderAlgo.calByQty(needChangeRowId);
                    saleOrderAlgo.calStandardAmount(needChangeRowId);

                    // Combination children of the edited line are scaled to its new quantity.
                    editCombEntry(saleOrder, needChangeRowId, saleOrderAlgo);
                    isEdit = true;
                }
            }
            // The map snapshot is taken before CancelCalRecDiscount so it holds used amounts as
            // they were before the edit; batchEditUpdateRecDiscount later books the difference
            // between these and the new amounts.
            if (isEdit) {
                //重新计算合计
                saleOrderAlgo.calTotalFields();
                //记录调整前的收款行使用金额
                setRecDiscountMap(saleOrder, oldRecDiscountMap);
                //清除分摊现金返利，并还原支付状态
                CancelCalRecDiscount(new DynamicObject[]{saleOrder});
                saleOrder.set("paystatus", payStatus);
                // setRecEntry sets receipt rows against the new line amounts and writes new
                // totals; sumrecamount is then cleared and setPaymentRecEntry adds the unreceived
                // remainder to the payment row.
                setRecEntry(saleOrder, ruleResult);
                //清空已收金额
                saleOrder.set("sumrecamount", BigDecimal.ZERO);
                //期初收款、未返金额
                setPaymentRecEntry(saleOrder, oldRecDiscountMap);
            }

        }
        //重新分摊现金返利
        calRecDiscount(saleOrderList);
        //保存销售订单
        if (isNeedSave) {
            // Discounts are rebuilt for every filtered order, edited or not. The save runs with
            // the ignorereccheck option set to true; on a failed save its error text is returned
            // and the account update below is not made.
            OperateOption operateOption = CommonUtils.getOperateOption();
            operateOption.setVariableValue("ignorereccheck", String.valueOf(true));
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", saleOrderList, operateOption);
            if (!saveResult.isSuccess()) {
                return OperationResultUtil.getErrorInfoMsg(saveResult);
            }
        }
        //调用记录返利接口
        batchEditUpdateRecDiscount(saleOrderList, oldRecDiscountMap);
        // An empty string means success.
        return "";
    }

    /**
     * @method:setPaymentRecEntry
     * @description 设置期初收款单使用金额
     * @param saleOrder - 销售订单
     * @param oldRecDiscountMap -原返利信息
     * @return void
     */
    private static void setPaymentRecEntry(DynamicObject saleOrder, Map<Long, BigDecimal> oldRecDiscountMap) {
        // When an unreceived amount remains, it is added to the used amount of each fixed-offset
        // row that used a positive amount before the edit. Every row of an edited order is in the
        // map, because setRecDiscountMap records the whole collection. Example: unreceived 50 and
        // a row that used 200 before raise that row's current used amount by 50.
        BigDecimal sumunrecamount = saleOrder.getBigDecimal("sumunrecamount");
        if (sumunrecamount.compareTo(BigDecimal.ZERO) > 0) {
            DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryList) {
                if (recEntryDynObj.getLong("receiptoffsetid.id") == 1026781817216422912L
                        && oldRecDiscountMap.get(recEntryDynObj.getLong("id")).compareTo(BigDecimal.ZERO) > 0) {
                    recEntryDynObj.set("usedamount", recEntryDynObj.getBigDecimal("usedamount").add(sumunrecamount));
                }
            }
        }
    }

    /**
     * @method:editCombEntry
     * @description 修改成套商品
     * @param saleOrder - 销售订单
     * @param needChangeRowId -修改单据行号
     * @param saleOrderAlgo
     * @return void
     */
    public static void editCombEntry(DynamicObject saleOrder, int needChangeRowId, SaleOrderAlgorithmForBotp saleOrderAlgo) {
        DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
        DynamicObject entry = itemEntry.get(needChangeRowId);
        // Runs only when the edited line is a combination parent. Children are looked for in the
        // rows after it, to the end of the collection, and matched by combineparentid equal to the
        // parent's id; a parent with id 0 (unsaved) matches nothing.
        if (isCombEntry(entry.getDynamicObject("itemid"))) {
            int index = 1;
            long entryId = entry.getLong("id");
            int count = itemEntry.size() - needChangeRowId;
            for (int i = 1; i < count; i++) {
                index = needChangeRowId + i;
                DynamicObject entryDynObj = itemEntry.get(index);
                if (entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                    //单位成分
                    BigDecimal approveQty = entry.getBigDecimal("approveqty");
                    BigDecimal subItemQty = entryDynObj.getBigDecimal("subitemqty");
                    // Child quantity is parent quantity × subitemqty. Example: parent 2 and
                    // subitemqty 3 give 6, after which the child's quantities, amounts and first
                    // sub row are recomputed.
                    entryDynObj.set("approveqty", approveQty.multiply(subItemQty));
                    saleOrderAlgo.calQtysByApproveQty(index);
                    saleOrderAlgo.calByQty(index);
                    saleOrderAlgo.calStandardAmount(index);
                    DynamicObjectCollection subEntryList = entryDynObj.getDynamicObjectCollection("subentryentity");
                    if (subEntryList != null && !subEntryList.isEmpty()) {
                        subEntryList.get(0).set("sub_qty", approveQty.multiply(subItemQty));
                        saleOrderAlgo.calQtysBySubQty(subEntryList.get(0));
                    }
                }
            }
        }
    }

    /**
     * @method:setRecDiscountMap
     * @description 记录收款行使用金额
     * @param saleOrder - 销售订单
     * @param recDiscountMap - 现金折扣返利信息
     * @return void
     */
    private static void setRecDiscountMap(DynamicObject saleOrder, Map<Long, BigDecimal> recDiscountMap) {
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryList) {
            // Keyed by receipt row id; the map gathers rows across all edited orders and a
            // repeated id overwrites the earlier value.
            recDiscountMap.put(recEntryDynObj.getLong("id"), recEntryDynObj.getBigDecimal("usedamount"));
        }
    }

    /**
     * @method:setRecEntry
     * @description 重新设置收款行使用金额
     * @param saleOrder - 销售订单
     * @param ruleResult - 规则结果
     * @return void
     */
    public static void setRecEntry(DynamicObject saleOrder, OcdbdMoneyRuleResult ruleResult) {
        DynamicObjectCollection recEntryList = saleOrder.getDynamicObjectCollection("recentryentity");

        DynamicObjectCollection itemEntryColl = saleOrder.getDynamicObjectCollection("itementry");
        // Accounts linked to lines whose line type has offsettype 1 are collected; fixed-offset
        // rows on any other account have their used amount cleared to null before the amounts are
        // rebuilt.
        Set<Long> accountIdSet = itemEntryColl.stream().filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .map(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")).collect(Collectors.toSet());
        for (DynamicObject recEntryDynObj : recEntryList) {
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L
                    && !accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"))) {
                recEntryDynObj.set("usedamount", null);
            }
        }
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream().filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));

        Set<Long> accountIds = orderLineTypeMap.keySet();
        // For each such account other than 0, the first receipt row on it gets used and bill
        // amount equal to the tax of those lines, combination parents excluded, and is marked
        // enough; other rows on the same account are untouched.
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long accountId = entry.getKey();
            if (accountId == 0) {
                continue;
            }
            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream().filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid")))
                    .map(dynObj -> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> recEntryDynObjList = recEntryList.stream()
                    .filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttypeid") == accountId).collect(Collectors.toList());
            if (!CommonUtils.isNull(recEntryDynObjList)) {
                DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
                recEntryDynObj.set("usedamount", sumTaxAmount);
                recEntryDynObj.set("billamount", sumTaxAmount);
                recEntryDynObj.set("isenough", Boolean.TRUE);
            }
        }

        // The rule cap below uses the tax of all lines, combination parents included.
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject itemEntry : itemEntryColl) {
            sumTaxAmount = sumTaxAmount.add(itemEntry.getBigDecimal("taxamount"));
        }

        BigDecimal sumManualUsedAmount = BigDecimal.ZERO;
        for (DynamicObject recEntryDynObj : recEntryList) {
            DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            if (receiptOffsetDynObj != null && !"2".equals(receiptOffsetDynObj.getString("type"))) {
                sumManualUsedAmount = sumManualUsedAmount.add(usedAmount);
            }
        }
        // Rows not of type 2 count as manually used; when they exceed total tax × amount rate /
        // 100, the excess is removed. Example: tax 1000 and rate 30 give 300; manual use of 400
        // leaves 100 to remove.
        BigDecimal billAmount = sumTaxAmount.multiply(ruleResult.getAmountRate().divide(BigDecimalConstants.ONEHUNDRED));
        if (sumManualUsedAmount.compareTo(billAmount) > 0) {
            BigDecimal balance = sumManualUsedAmount.subtract(billAmount);
            for (DynamicObject recEntryDynObj : recEntryList) {
                DynamicObject receiptOffsetDynObj = recEntryDynObj.getDynamicObject("receiptoffsetid");
                // The excess is taken from non-type-2 rows in order, skipping rows on the
                // line-type accounts, so amounts tied to offsettype 1 lines are kept.
                if (receiptOffsetDynObj != null && !"2".equals(receiptOffsetDynObj.getString("type"))
                        && !accountIds.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"))) {
                    BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                    // A row that can absorb the whole remaining excess is reduced and the loop
                    // stops; otherwise the row drops to zero and the rest of the excess moves on
                    // to the next row.
                    if (usedAmount.compareTo(balance) >= 0) {
                        recEntryDynObj.set("usedamount", usedAmount.subtract(balance));
                        recEntryDynObj.set("isenough", Boolean.TRUE);
                        break;
                    } else {
                        recEntryDynObj.set("usedamount", BigDecimal.ZERO);
                        recEntryDynObj.set("isenough", Boolean.TRUE);
                        balance = balance.subtract(usedAmount);
                    }
                }
            }
        }

        // Received is the sum of types 1 and 4 less type 3; unreceived is the receivable total
        // less that.
        BigDecimal sumUsedAmount = recEntryList.stream().filter(obj-> {return "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")) || "4".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"));})
                .map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal manualUsedAmount = recEntryList.stream().filter(obj-> {return "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"));}).map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);

        BigDecimal sumReceivableAmount = saleOrder.getBigDecimal("sumreceivableamount");
        saleOrder.set("sumrecamount", sumUsedAmount);
        saleOrder.set("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
    }

    /**
     * @method:setEntryRecDiscount
     * @description 按收款行生成现金折扣分摊
     * @param orderDynObj - 销售订单
     * @param mapEntry     - 收款行主键及收款行
     * @param recDiscountEntryColl -现金折扣分录
     * @param entryColl    - 销售订单分录
     * @param sumreceivableamount - 应收总金额
     * @param setRecDiscount - 是否重新设置现金折扣
     * @return List<DynamicObject>
     */
    private static List<DynamicObject> setEntryRecDiscount(DynamicObject orderDynObj, Map.Entry<Long, DynamicObject> mapEntry, DynamicObjectCollection recDiscountEntryColl,
                                                           List<DynamicObject> entryColl, BigDecimal sumreceivableamount, boolean setRecDiscount) {
        // No lines means no discount rows.
        if (entryColl.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject recEntryDynObj = mapEntry.getValue();
        BigDecimal sumUsedAmount = recEntryDynObj.getBigDecimal("usedamount");
        // Type 3 rows are spread as a negative amount, so their discount rows lower what other
        // rows added on the same lines.
        boolean isAdjust = "3".equals(recEntryDynObj.getDynamicObject("receiptoffsetid").getString("type"));
        if (isAdjust) {
            sumUsedAmount = sumUsedAmount.negate();
        }
        return setEntryRecDiscountByAccountId(orderDynObj, recEntryDynObj, recDiscountEntryColl, entryColl, sumreceivableamount, sumUsedAmount, setRecDiscount);
    }

    /**
     * @method:setEntryRecDiscountByAccountId
     * @description 按账户分摊现金折扣到订单行
     * @param orderDynObj - 销售订单
     * @param recEntryDynObj - 分录收款信息
     *
     * @param recDiscountEntryColl -现金折扣分录
     * @param entryColl      - 销售订单分录
     * @param sumreceivableamount - 应收总金额
     * @param sumUsedAmount - 使用金额
     * @param setRecDiscount - 是否重新设置现金折扣
     * @return List<DynamicObject>
     */
    private static List<DynamicObject> setEntryRecDiscountByAccountId(DynamicObject orderDynObj,
                                                                      DynamicObject recEntryDynObj,
                                                                      DynamicObjectCollection recDiscountEntryColl,
                                                                      List<DynamicObject> entryColl,
                                                                      BigDecimal sumreceivableamount,
                                                                      BigDecimal sumUsedAmount, boolean setRecDiscount) {
        int amountPrecision = getAmtPrecision(orderDynObj.getDynamicObject("settlecurrencyid"));
        if (entryColl.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> recDiscountEntryList = new ArrayList<>(entryColl.size());
        BigDecimal recdiscount = BigDecimal.ZERO;
        BigDecimal sumRecdiscount = BigDecimal.ZERO;
        // Combination parents get no share, and lines are sorted by ascending tax so the last
        // line, which takes the remainder, is the largest.
        entryColl = entryColl.stream().filter(obj -> !GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(obj.getDynamicObject("itemid"), "itemtypeid")))
                .sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxamount"))).collect(Collectors.toList());
        // Change-bill mode is read from the parent of the first line rather than passed in.
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(((DynamicObject) entryColl.get(0).getParent()).getDynamicObjectType().getName());

        //扩展：按现金返利账户返回是否使用扩展分摊
        Map<Long, Boolean> modelTypeMap = new HashMap<>(entryColl.size());
        pluginProxy.callAfter(extPlugin -> {
            extPlugin.setAutoModelType(orderDynObj, modelTypeMap);
            return null;
        });

        //扩展：按现金返利账户返回各订单行的现金折扣金额
        Map<Long, Map<Integer, BigDecimal>> recDiscountMap = new HashMap<>(entryColl.size());
        pluginProxy.callAfter(extPlugin -> {
            extPlugin.setRecDiscountAmount(orderDynObj, recDiscountMap);
            return null;
        });

        //扩展：按收款行返回各订单行的现金折扣金额
        Map<Long, Map<Integer, BigDecimal>> recEntryDiscountMap = new HashMap<>(entryColl.size());
        pluginProxy.callAfter(extPlugin -> {
            extPlugin.setRecDiscountAmountByRecEntryId(orderDynObj, recEntryDiscountMap);
            return null;
        });

        // Extension mode applies only if the extension maps this row's account to true, and never
        // when the row carries a positive auto-use amount, so auto amounts are always split
        // proportionally.
        long moneyAccountId = DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid");
        boolean isExt = false;
        if (modelTypeMap.containsKey(moneyAccountId)) {
            isExt = modelTypeMap.get(moneyAccountId);
        }
        if (recEntryDynObj.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO) > 0) {
            isExt = false;
        }

        // The per-account map is preferred over the per-receipt-row map; lines missing from the
        // per-account map get no discount row at all.
        Map<Integer, BigDecimal> accountRecDiscountMap = recDiscountMap.get(moneyAccountId);

        long recEntryId = DynamicObjectUtils.getPkValue(recEntryDynObj);
        Map<Integer, BigDecimal> accountRecEntryDiscountMap = recEntryDiscountMap.get(recEntryId);

        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryDynObj = entryColl.get(i);
            if (isExt) {
                if (!CommonUtils.isNull(accountRecDiscountMap)) {
                    int seq = entryDynObj.getInt("seq");
                    if (!accountRecDiscountMap.containsKey(seq)) {
                        continue;
                    }
                    BigDecimal discountAmount = accountRecDiscountMap.get(entryDynObj.getInt("seq"));
                    recdiscount = Convert.toBigDecimal(discountAmount);
                } else if (!CommonUtils.isNull(accountRecEntryDiscountMap)) {
                    BigDecimal discountAmount = accountRecEntryDiscountMap.get(entryDynObj.getInt("seq"));
                    recdiscount = Convert.toBigDecimal(discountAmount);
                }
            } else {
                // In the proportional split each line gets tax × amount to spread / base, rounded
                // half-up to currency precision, and the last line gets the remainder. Example:
                // 100 over lines with tax 50, 100 and 150 on a base of 300 gives 16.67, 33.33 and
                // 100 − 50 = 50. A zero base gives zero shares and the whole amount to the last
                // line.
                if (i == size - 1) {
                    recdiscount = sumUsedAmount.subtract(sumRecdiscount);
                } else {
                    // Without setRecDiscount a line is weighed by tax plus its present
                    // recdiscount, because the line's own discount is not being rewritten.
                    BigDecimal taxAmount = setRecDiscount ? entryDynObj.getBigDecimal("taxamount") : entryDynObj.getBigDecimal("recdiscount").add(entryDynObj.getBigDecimal("taxamount"));
                    recdiscount = sumreceivableamount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : taxAmount.multiply(sumUsedAmount).divide(sumreceivableamount, amountPrecision, RoundingMode.HALF_UP);
                }
            }

            DynamicObject recDiscountEntry = new DynamicObject(recDiscountEntryColl.getDynamicObjectType());
            recDiscountEntryList.add(recDiscountEntry);
            // On a change bill, a line copied from the original order points the discount row at
            // billentrysrcid instead of its own id.
            boolean setSrcId = isChangeBill && entryDynObj.getLong("billentrysrcid") > 0;
            recDiscountEntry.set("itementryid", setSrcId ? entryDynObj.getLong("billentrysrcid") : entryDynObj.getPkValue());
            recDiscountEntry.set("recaccounttypeid_id", moneyAccountId);
            recDiscountEntry.set("recdiscountamount", recdiscount);
            boolean isShareOffset = recEntryDynObj.getBoolean("isshareoffset");
            recDiscountEntry.set("isshareoffset1", isShareOffset);

            BigDecimal baseQty = entryDynObj.getBigDecimal("approvebaseqty");
            // unitrecdiscount is the share per base unit at scale 10, later multiplied by
            // unshipped quantity when a line closes. Example: 25 over 10 units gives 2.5; a zero
            // base quantity gives 0.
            BigDecimal unitRecDiscount = baseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : recdiscount.divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);
            recDiscountEntry.set("unitrecdiscount", unitRecDiscount);
            sumRecdiscount = sumRecdiscount.add(recdiscount);
            // The line's own recdiscount grows only when discounts are being rewritten and the
            // receipt row shares offset; otherwise only the discount row records the share.
            if (setRecDiscount && isShareOffset) {
                entryDynObj.set("recdiscount", entryDynObj.getBigDecimal("recdiscount").add(recdiscount));
            }
        }
        return recDiscountEntryList;
    }

    /**
     * @method:setEntryRecDiscountByStandard
     * @description 收款行设置折扣金额
     * @param orderDynObj - 销售订单
     * @param recEntryColl - 收款行
     * @param sumreceivableamount - 应收总额
     * @return void
     */
    private static void setEntryRecDiscountByStandard(DynamicObject orderDynObj, DynamicObjectCollection recEntryColl, BigDecimal sumreceivableamount, boolean setRecDiscount, boolean containRecDiscount) {
        DynamicObjectCollection entryColl =  orderDynObj.getDynamicObjectCollection("itementry");
        // Lines on an offsettype 1 line type are left to setEntryRecDiscountByOrderLineType; the
        // rest need a positive tax, or a positive tax plus recdiscount when containRecDiscount.
        List<DynamicObject> orderEntryList = entryColl.stream().filter(dynObj ->
                (containRecDiscount ? dynObj.getBigDecimal("recdiscount").add(dynObj.getBigDecimal("taxamount")).compareTo(BigDecimal.ZERO) > 0
                        : dynObj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0) && !"1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))).collect(Collectors.toList());
        // Plain rows have zero bill amount, a non-zero used amount and a type other than 3; they
        // are keyed by id with the first kept on a clash. The map is a HashMap, so rows are spread
        // in no fixed order.
        Map<Long, DynamicObject> recEntryCollMap = recEntryColl.stream().filter(obj -> obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO) == 0 && obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                && !"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))).collect(Collectors.toMap(obj -> DynamicObjectUtils.getPkValue(obj), obj -> obj, (r1, r2) -> r1));
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
        for (Map.Entry<Long, DynamicObject> mapEntry : recEntryCollMap.entrySet()) {
            List<DynamicObject> recDiscountEntryList = setEntryRecDiscount(orderDynObj, mapEntry, recDiscountEntryColl, orderEntryList, sumreceivableamount, setRecDiscount);
            setRecDiscountRecEntryId(recDiscountEntryList, mapEntry.getValue(), isChangeBill);
            recDiscountEntryColl.addAll(recDiscountEntryList);
        }

        // Type 3 rows are spread in a second pass, so their negative discount rows follow the
        // positive ones; unlike the first pass, they are not required to have a zero bill amount.
        Map<Long, DynamicObject> adjustRecEntryCollMap = recEntryColl.stream().filter(obj -> obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                && "3".equals(obj.getDynamicObject("receiptoffsetid").getString("type"))).collect(Collectors.toMap(obj -> DynamicObjectUtils.getPkValue(obj), obj -> obj, (r1, r2) -> r1));
        for (Map.Entry<Long, DynamicObject> mapEntry : adjustRecEntryCollMap.entrySet()){
            List<DynamicObject> recDiscountEntryList = setEntryRecDiscount(orderDynObj, mapEntry, recDiscountEntryColl, orderEntryList, sumreceivableamount, setRecDiscount);
            setRecDiscountRecEntryId(recDiscountEntryList, mapEntry.getValue(), isChangeBill);
            recDiscountEntryColl.addAll(recDiscountEntryList);
        }
    }

    /**
     * @method:setEntryRecDiscountByOrderLineType
     * @description 积分使用行设置折扣金额
     * @param orderDynObj - 销售订单
     * @param recEntryColl - 收款行
     * @return void
     */
    private static void setEntryRecDiscountByOrderLineType(DynamicObject orderDynObj, List<DynamicObject> recEntryColl, boolean setRecDiscount, boolean containRecDiscount) {
        DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("itementry");
        // Lines with positive tax (plus recdiscount if containRecDiscount) on an offsettype 1 line
        // type, combination parents excluded, are grouped by the line type's money account.
        Map<Long, List<DynamicObject>> orderLineTypeMap = entryColl.stream().filter(dynObj ->
                        (containRecDiscount ? dynObj.getBigDecimal("recdiscount").add(dynObj.getBigDecimal("taxamount")).compareTo(BigDecimal.ZERO) > 0
                                : dynObj.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0) && "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype"))
                                && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("itemid"), "itemtypeid"))
                .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(orderDynObj.getDynamicObjectType().getName());
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long moneyAccountId = entry.getKey();
            // Only receipt rows on that account with a positive bill amount and a non-zero used
            // amount are spread, each over that group's lines only. Callers may pass a
            // pre-filtered row list instead of the whole collection.
            Map<Long, DynamicObject> recEntryCollMap = recEntryColl.stream().filter(obj -> obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO) > 0 && obj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                    && moneyAccountId == DynamicObjectUtils.getPkValue(obj, "accounttypeid")).collect(Collectors.toMap(obj -> DynamicObjectUtils.getPkValue(obj), obj -> obj, (r1, r2) -> r1));
            for (Map.Entry<Long, DynamicObject> mapEntry : recEntryCollMap.entrySet()) {
                // The base is the group's tax total, plus recdiscount when containRecDiscount.
                // Example: group lines with tax 60 and 40 and a row using 50 give shares 20 and
                // 30.
                BigDecimal sumreceivableamount = entry.getValue().stream().map(obj -> obj.getBigDecimal("taxamount").add(containRecDiscount ? obj.getBigDecimal("recdiscount") : BigDecimal.ZERO)).reduce(BigDecimal.ZERO, BigDecimal::add);
                List<DynamicObject> recDiscountEntryList = setEntryRecDiscount(orderDynObj, mapEntry, recDiscountEntryColl, entry.getValue(), sumreceivableamount, setRecDiscount);
                setRecDiscountRecEntryId(recDiscountEntryList, mapEntry.getValue(), isChangeBill);
                recDiscountEntryColl.addAll(recDiscountEntryList);
            }
        }
    }

    /**
     * @method:setRecDiscountRecEntryId
     * @description 设置现金折扣分录对应的收款行主键
     * @param recDiscountEntryList -现金折扣分录
     * @param recEntryDynObj - 收款行
     * @param isChangeBill - 是否变更单
     * @return void
     */
    private static void setRecDiscountRecEntryId(List<DynamicObject> recDiscountEntryList, DynamicObject recEntryDynObj, boolean isChangeBill) {
        for (DynamicObject recDiscountEntry : recDiscountEntryList) {
            // A change bill's row that came from the original order links its discount rows to
            // recentrysrcid, the original receipt row; every other row links to its own id.
            if (isChangeBill && recEntryDynObj.getLong("recentrysrcid") > 0) {
                recDiscountEntry.set("recentryid", recEntryDynObj.getLong("recentrysrcid"));
            } else {
                recDiscountEntry.set("recentryid", recEntryDynObj.getPkValue());
            }
        }
    }

    /**
     * @method:setKneadtaxamount
     * @description 设置揉搓计划含税金额
     * @param entryDynObj - 物料明细行
     * @param sumKneadTaxAmount - 揉搓计划含税金额
     * @param sumStandardAmount - 标准含税金额
     * @param amountPrecision   - 精度
     * @return void
     */
    private static void setKneadtaxamount(DynamicObject entryDynObj, BigDecimal sumKneadTaxAmount, BigDecimal sumStandardAmount, int amountPrecision) {
        // Splits both totals over the line's sub-plan rows in proportion to sub_qty / approveqty,
        // rounded half-up, with the last row taking the remainder. Example: 10 over approveqty 3
        // with sub quantities 1, 1 and 1 gives 3.33, 3.33 and 3.34. Passing zero totals, as
        // CancelCalRecDiscount does, sets every sub row to zero.
        BigDecimal kneadTaxAmount = BigDecimal.ZERO;
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        BigDecimal standardAmount = BigDecimal.ZERO;
        BigDecimal useStandardAmount = BigDecimal.ZERO;
        DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
        int size = subPlanEntryColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject subPlanEntryDynObj = subPlanEntryColl.get(i);
            if (i == size - 1) {
                kneadTaxAmount = sumKneadTaxAmount.subtract(useKneadTaxAmount);
                standardAmount = sumStandardAmount.subtract(useStandardAmount);
            } else {
                BigDecimal subqty = subPlanEntryDynObj.getBigDecimal("sub_qty");
                BigDecimal approveqty = entryDynObj.getBigDecimal("approveqty");
                if (approveqty != null && approveqty.compareTo(BigDecimal.ZERO) != 0) {
                    kneadTaxAmount = sumKneadTaxAmount.multiply(subqty).divide(approveqty, amountPrecision, RoundingMode.HALF_UP);
                    standardAmount = sumStandardAmount.multiply(subqty).divide(approveqty, amountPrecision, RoundingMode.HALF_UP);
                }
            }
            subPlanEntryDynObj.set("kneadtaxamount", kneadTaxAmount);
            subPlanEntryDynObj.set("substandardamount", standardAmount);
            useKneadTaxAmount = useKneadTaxAmount.add(kneadTaxAmount);
            useStandardAmount = useStandardAmount.add(standardAmount);
        }
    }

    /**
     * @method:getAmtPrecision
     * @description 获取币别金额精度，默认2位
     * @param settleCurrencyDynObj
     * @return
     */
    private static int getAmtPrecision(DynamicObject settleCurrencyDynObj) {
        int amountPrecision = 2;
        if (settleCurrencyDynObj != null) {
            amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
        }
        return amountPrecision;
    }

    /**
     * @method:getOcdbdMoneyRuleResult
     * @description 获取现金折扣返利规则
     * @param resultMap
     * @param settleOrgId
     * @param channelId
     * @return OcdbdMoneyRuleResult
     */
    public static OcdbdMoneyRuleResult getOcdbdMoneyRuleResult(Map<String, OcdbdMoneyRuleResult> resultMap, long settleOrgId, long channelId) {
        // Without a match a new default result is returned: enabled, rate 30, amount 0. A fresh
        // default is built on every call, so a caller may change it without affecting others.
        OcdbdMoneyRuleResult defaultMoneyRuleVO = new OcdbdMoneyRuleResult();
        defaultMoneyRuleVO.setEnable("1");
        defaultMoneyRuleVO.setAmountRate(BigDecimal.valueOf(30.0));
        defaultMoneyRuleVO.setAmount(BigDecimal.ZERO);
        if (CommonUtils.isNull(resultMap)) {
            return defaultMoneyRuleVO;
        }
        // The lookup key is settleOrgId and channelId joined by StringUtils.join with "."; the map
        // passed in must be keyed the same way.
        String key = StringUtils.join(".", settleOrgId, channelId);
        OcdbdMoneyRuleResult result = resultMap.get(key);
        if (result != null) {
            return result;
        }
        return defaultMoneyRuleVO;
    }

    /**
     * @method:isCombEntry
     * @description 是否成套商品
     * @param itemDynObj - 物料
     * @return boolean
     */
    private static boolean isCombEntry(DynamicObject itemDynObj) {
        // Compares the item's itemtypeid_id value as a string with the combination goods type
        // value; a null item is not a combination.
        return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
    }

    /**
     * @method:batchEditUpdateRecDiscount
     * @description 批量更新现金折扣
     * @param saleOrderList - 销售订单
     * @param oldRecDiscountMap - 原让利金额
     * @return void
     */
    public static void batchEditUpdateRecDiscount(DynamicObject[] saleOrderList, Map<Long, BigDecimal> oldRecDiscountMap) {
        if (CommonUtils.isNull(saleOrderList)) {
            return;
        }
        // All records of all orders go to the rebate account pool service in one
        // batchUpdateRebateAccountList call; no call is made when nothing changed, and the call's
        // reply is not read.
        List<AccountRecord> accountRecordList = new ArrayList<>(saleOrderList.length);
        for (DynamicObject orderDynObj : saleOrderList) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal oldUseamount = oldRecDiscountMap.getOrDefault(recEntryDynObj.getLong("id"), usedamount);
                // A receipt row without a key in oldRecDiscountMap (its order was not edited) is
                // unchanged. A positive change (old above new) releases the amount; a negative one
                // is booked as use without occupation. Example: old 300, new 200 releases 100.
                BigDecimal changeAmount = oldUseamount.subtract(usedamount);
                if (changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The record starts with the full used amount from createAccountRecord and is then
                // given the absolute difference.
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                if (changeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmountRelease.getValue());
                } else {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                    accountRecord.setUpdateOccupy(false);
                }
                accountRecord.setAmount(changeAmount.abs());
                accountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(accountRecordList)) {
            DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService", "batchUpdateRebateAccountList", new Object[]{accountRecordList});
        }
    }

    /**
     * @method:getSaleOrderAccountOccupyResult
     * @description 获取销售订单返利账户占用结果
     * @param orderDynObjList - 销售订单
     * @return OperationResult
     */
    public static OperationResult getSaleOrderAccountOccupyResult(List<DynamicObject> orderDynObjList) {
        OperationResult operationResult = new OperationResult();
        if (CommonUtils.isNull(orderDynObjList)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList = new ArrayList<>(orderDynObjList.size());
        for (DynamicObject orderDynObj : orderDynObjList) {

            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                // One record is built for every receipt row, whatever its amount, so rows with no
                // usage are also checked.
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                accountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(accountRecordList)) {
            List<ServiceResult> serviceResultList = BizServiceHelper.getSaleOrderAccountOccupyResult(accountRecordList);
            if (!CollectionUtils.isEmpty(serviceResultList)) {
                for (ServiceResult serviceResult : serviceResultList) {
                    // Only failed service results become errors, each keyed by the bill id the
                    // service returns; an empty input gives an empty result.
                    if (!serviceResult.isSuccess()) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo("accountoccupyresult_error", ErrorLevel.Error, serviceResult.getBillId());
                        errorInfo.setMessage(serviceResult.getErrorMsg());
                        operationResult.addErrorInfo(errorInfo);
                    }
                }
            }
        }
        return operationResult;
    }

    /**
     * @method:batchUpdateOccupyAmountBySubmit
     * @description 批量订单提交时 ，更新现金返利的占用金额
     * @param orderDynObjs - 订单单据列表
     * @param isBillChange - 是否变更单
     * @return OperationResult
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs, boolean isBillChange) {
        // Same as the three-argument form without a record customiser.
        return batchUpdateOccupyAmountBySubmit(orderDynObjs, isBillChange, null);
    }

    /**
     * Returns null, not an empty result, when there are no orders or no records, so callers must
     * check for null. iAccountRecord, when given, may change each record before its update type is
     * set.
     */
    public static OperationResult batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "submit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * @method:saleOrderBatchUpdateRebateAccount
     * @description 批量更新返利账户
     * @param accountRecordList- 现金返利
     * @return OperationResult
     */
    private static OperationResult saleOrderBatchUpdateRebateAccount(List<AccountRecord> accountRecordList) {
        OperationResult operationResult = new OperationResult();

        // When the rebate-amount system parameter is off, nothing is collected and no service call
        // is made; the returned result is empty.
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        List<AccountRecord> recordList = new ArrayList<>(accountRecordList.size());
        if (isuserebateamount) {
            // Records are grouped by order, and a whole order is refused with an error when its
            // first record has account use model B; records from createAccountRecord copy the
            // order's model, so the first stands for the rest.
            Map<Long, List<AccountRecord>> accountRecordMap = accountRecordList.stream().collect(Collectors.groupingBy(AccountRecord::getSourceBillId));
            for (Map.Entry<Long, List<AccountRecord>> mapEntry : accountRecordMap.entrySet()) {
                if ("B".equals(mapEntry.getValue().get(0).getAccountUseModel())) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("saleordererrorcode", ErrorLevel.Error, mapEntry.getKey());
                    errorInfo.setMessage(ResManager.loadKDString("按自定义维度抵扣的资金池抵扣模式下，不支持采用“资金池余额接口”更新资金池。", "SaleOrderHelper_2", "occ-ocbsoc-business"));
                    operationResult.addErrorInfo(errorInfo);
                    continue;
                }
                recordList.addAll(mapEntry.getValue());
            }
        }
        // Only failed service results become errors, keyed by the bill id the service reports.
        if (!recordList.isEmpty()){
            List<ServiceResult> serviceResultList = BizServiceHelper.batchUpdateRebateAccount(recordList);
            if (!CollectionUtils.isEmpty(serviceResultList)) {
                for (ServiceResult serviceResult : serviceResultList) {
                    if (!serviceResult.isSuccess()) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo("saleordererrorcode_001", ErrorLevel.Error, serviceResult.getBillId());
                        errorInfo.setMessage(serviceResult.getErrorMsg());
                        operationResult.addErrorInfo(errorInfo);
                    }
                }
            }
        }
        return operationResult;
    }

    /**
     * @method:batchUpdateOccupyAmountByCancel
     * @description 撤销提交时，释放现金返利的占用金额
     * @param orderDynObjs- 订单单据列表
     * @param isBillChange-是否变更单
     * @return OperationResult
     */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs, boolean isBillChange) {
        return batchUpdateOccupyAmountByCancel(orderDynObjs, isBillChange, null);
    }

    /**
     * Same flow as submit with the unsubmit step, which maps to amount release.
     */
    public static OperationResult batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "unsubmit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * @method:batchUpdateOccupyAmountByAudit
     * @description 审核时，更新现金返利的使用金额
     * @param orderDynObjs- 订单单据列表
     * @param isBillChange- 是否变更单
     * @return OperationResult
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orderDynObjs, boolean isBillChange) {
        return batchUpdateOccupyAmountByAudit(orderDynObjs, isBillChange, null);
    }

    /**
     * Same flow with the audit step, which maps to use; change-bill records with negative amounts
     * become use releases.
     */
    public static OperationResult batchUpdateOccupyAmountByAudit(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "audit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * @method:batchUpdateOccupyAmountByUnAudit
     * @description 反审核时，释放现金返利的使用金额
     * @param orderDynObjs- 订单单据列表
     * @param isBillChange- 是否变更单
     * @return OperationResult
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs, boolean isBillChange) {
        return batchUpdateOccupyAmountByUnAudit(orderDynObjs, isBillChange, null);
    }

    /**
     * Same flow with the unaudit step, which maps to use release; change-bill records do not
     * change occupation.
     */
    public static OperationResult batchUpdateOccupyAmountByUnAudit(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord) {
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, iAccountRecord, "unaudit");
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
        }
        return operationResult;
    }

    /**
     * @method:batchUpdateAccountAmountByBizValid
     * @description 变更生效时，按使用金额差额更新返利账户
     * @param orderDynObjs- 订单单据列表
     * @return OperationResult
     */
    public static OperationResult batchUpdateAccountAmountByBizValid(DynamicObject[] orderDynObjs) {
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return null;
        }

        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        List<AccountRecord> paymentAccountRecordList = new ArrayList<>(orderDynObjs.length);
        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal oldUsedAmount = recEntryDynObj.getBigDecimal("oldusedamount");
                // A row is sent when it had an old amount or the parameter is on, it has an
                // account, and its used amount changed.
                if ((oldUsedAmount.compareTo(BigDecimal.ZERO) > 0 || isuserebateamount) && DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid") > 0
                        && BigDecimal.ZERO.compareTo(usedamount.subtract(oldUsedAmount)) != 0) {
                    AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, true);
                    // The amount is new − old: a positive difference is booked as use, a negative
                    // one as release, both without changing occupation. Example: old 300 and new
                    // 500 book use of 200; new 100 releases 200.
                    BigDecimal amount = accountRecord.getAmount().subtract(oldUsedAmount);
                    accountRecord.setAmount(amount.abs());
                    accountRecord.setUpdateOccupy(false);
                    accountRecord.setUpdateType(amount.compareTo(BigDecimal.ZERO) > 0 ? AccountUpdateTypeEnum.useAmount.getValue() : AccountUpdateTypeEnum.useAmountRelease.getValue());
                    paymentAccountRecordList.add(accountRecord);
                }
            }
        }
        if (!CommonUtils.isNull(paymentAccountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(paymentAccountRecordList);
        }
        return operationResult;
    }

    /**
     * @method:releaseRebateAccountByRecCheck
     * @description 收款校验后更新支付状态并更新期初收款返利
     * @param orderDynObjs - 销售订单
     * @param isAutoSave - 是否保存
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountByRecCheck(DynamicObject[] orderDynObjs, boolean isAutoSave) {
        OperationResult operationResult = null;
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        // Returns null without any change when the rebate-amount parameter is off.
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        if (!isuserebateamount) {
            return operationResult;
        }
        // Orders are checked only when their bill type has a money use setting (see
        // getVerifyOrderDynObjList); the check results set pay status and the payment row without
        // saving.
        Map<Long, String> moneyUseSetDataMap = RebateServiceHelper.getMoneyUseSettingDataMap("ocbsoc_saleorder");
        List<DynamicObject> billDynObjList = getVerifyOrderDynObjList(orderDynObjs, moneyUseSetDataMap);
        List<OrderRecCheckResult> checkResultList = RebateServiceHelper.verifySaleOrderRebateAccountAmount(billDynObjList);
        saveSaleOrderPaystatus(billDynObjList, checkResultList, false);
        List<AccountRecord> accountRecordList = new ArrayList<>(billDynObjList.size());
        for (DynamicObject orderDynObj : billDynObjList) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            // For each fixed-offset row with a used or auto amount, one use record of used + auto
            // is sent without changing occupation. Example: used 0 and auto 120 book 120.
            List<DynamicObject> recEntryList = recEntryColl.stream().filter(o -> (o.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                    || o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO) != 0)
                    && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
            for (DynamicObject recEntryDynObj : recEntryList) {
                BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal autoUsedAmount = recEntryDynObj.getBigDecimal("autouserebateamount");
                AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                accountRecord.setUpdateOccupy(false);
                accountRecord.setAmount(usedAmount.add(autoUsedAmount));
                accountRecordList.add(accountRecord);
            }
        }
        if (!CommonUtils.isNull(accountRecordList)) {
            operationResult = saleOrderBatchUpdateRebateAccount(accountRecordList);
            // Only orders whose records succeeded get the payment row spread over offsettype 1
            // lines and their auto amount folded in and spread; the others keep the amounts set by
            // the check.
            List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, billDynObjList);
            for (DynamicObject orderDynObj : successDynObjList) {
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                List<DynamicObject> recPaymentEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                        && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                //分摊信用金
                setEntryRecDiscountByOrderLineType(orderDynObj, recPaymentEntryList, true, false);

                List<DynamicObject> recEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO) != 0
                        && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                //自动抵扣返利
                autoCalRecEntryUseAmount(orderDynObj, recEntryList, true);
            }
        }
        // All checked orders are saved when isAutoSave, including those whose account update
        // failed.
        if (isAutoSave && !billDynObjList.isEmpty()) {
            SaveServiceHelper.save(billDynObjList.toArray(new DynamicObject[billDynObjList.size()]));
        }
        return operationResult;
    }

    /**
     * @method:getVerifyOrderDynObjList
     * @description 筛选需要校验收款的订单
     * @param dynObjs - 订单单据列表
     * @param moneyUseSetDataMap - 现金折扣设置
     * @return List<DynamicObject>
     */
    private static List<DynamicObject> getVerifyOrderDynObjList(DynamicObject[] dynObjs, Map<Long, String> moneyUseSetDataMap) {
        List<DynamicObject> billDynObjList = new ArrayList<>(dynObjs.length);
        for (DynamicObject orderDynObj : dynObjs) {
            long billTypeId = DynamicObjectUtils.getPkValue(orderDynObj, "billtypeid");
            String valueStr = moneyUseSetDataMap.get(billTypeId);
            if (StringUtils.isNotEmpty(valueStr)) {
                // The setting value is split on underscores and its third part is compared with
                // the submit control time; a value with fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String value = valueStr.split("_")[2];

                String updateMoneyTime = DynamicObjectUtils.getString(orderDynObj,"updatemoneytime");
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                BigDecimal sumUsedAmount = recEntryColl.stream().filter(o -> DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L)
                        .map(o -> o.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                // An order is checked only when its fixed-offset rows use nothing yet, it is not a
                // draft, and either the bill type setting or the order's own updatemoneytime is
                // the submit control time.
                if (sumUsedAmount.compareTo(BigDecimal.ZERO) == 0
                        && !SaleOrderStatus.DRAFT.getValue().equals(orderDynObj.getString("billstatus"))
                        && (ControlTimeEnum.SUBMIT.getValue().equals(value)
                        ||ControlTimeEnum.SUBMIT.getValue().equals(updateMoneyTime))) {
                    billDynObjList.add(orderDynObj);
                }
            }
        }
        return billDynObjList;
    }

    /**
     * @method:releaseRebateAccountBySaleOrderClose
     * @description 单据关闭时，释放返利金额
     * @param billDynObjs -订单单据列表
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountBySaleOrderClose(DynamicObject[] billDynObjs) {
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        // Closes every line not already closed; without an operate option the orders are saved
        // inside the release.
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, true);
        return releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, false, null);
    }

    /**
     * @method:releaseRebateAccountBySaleOrderClose
     * @description 单据关闭时，释放返利金额
     * @param billDynObjs -订单单据列表
     * @param operateOption -操作选项
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountBySaleOrderClose(DynamicObject[] billDynObjs, OperateOption operateOption) {
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        // Passing an operateOption skips the save inside releaseRebateAccountByClose and lets the
        // source-order step store the ids of released source orders in the option.
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, true);
        return releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, false, operateOption);
    }

    /**
     * @method:releaseRebateAccountBySaleOrderBizClose
     * @description 单据关闭时，释放返利
     * @param billDynObjs -订单单据列表
     * @param operationKey - 资金池操作类型
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountBySaleOrderBizClose(DynamicObject[] billDynObjs, String operationKey) {
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, true);
        // After the release, orders that released without errors also get
        // RebateAccountServiceHelper.balanceUpdate with the given operation key.
        OperationResult operationResult = releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, false, null);

        // 变更资金池返利账户余额/使用量
        List<DynamicObject> dynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        if (dynObjList != null && dynObjList.size() > 0){
            RebateAccountServiceHelper.balanceUpdate(dynObjList.toArray(new DynamicObject[0]), operationKey, new HashMap<>(0));
        }

        return operationResult;
    }

    /**
     * @method:releaseRebateAccountByEntryClose
     * @description 单据关闭时，释放返利金额
     * @param billDynObjs -订单单据列表
     * @param orderEntryIdList -订单行id
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList) {
        // Returns null when no line ids are given; isEntryOp true also releases the reservations
        // of the given lines.
        if (CommonUtils.isNull(orderEntryIdList)) {
            return null;
        }
        return releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, true, null);
    }

    /**
     * @method:releaseRebateAccountByEntryClose
     * @description 单据关闭时，释放返利
     * @param billDynObjs -订单单据列表
     * @param orderEntryIdList -订单行id
     * @param operateOption -操作选项
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountByEntryClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, OperateOption operateOption) {
        if (CommonUtils.isNull(orderEntryIdList)) {
            return null;
        }
        return releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, true, operateOption);
    }

    /**
     * @method:releaseRebateAccountByRowClose
     * @description 整行关闭时，重新计算资金池余额
     * @param billDynObjs -订单单据列表
     * @param orderEntryIdList -订单行id
     * @param operationKey - 资金池操作类型
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountByRowClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, String operationKey) {
        if (CommonUtils.isNull(orderEntryIdList)) {
            return null;
        }
        // Line close followed by a balance update for the orders that succeeded, under the given
        // operation key.
        OperationResult operationResult = releaseRebateAccountByBillClose(billDynObjs, orderEntryIdList, true, null);

        // 变更资金池返利金额
        List<DynamicObject> dynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        if (dynObjList != null && dynObjList.size() > 0){
            RebateAccountServiceHelper.balanceUpdate(dynObjList.toArray(new DynamicObject[0]), operationKey, new HashMap<>(0));
        }

        return operationResult;
    }


    /**
     * @method:releaseRebateAccountByBillClose
     * @description 单据关闭时，释放返利金额
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @param isEntryOp - 是否行关闭
     * @return OperationResult
     */
    private static OperationResult releaseRebateAccountByBillClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isEntryOp, OperateOption operateOption) {

        boolean isOperate = operateOption != null;
        // Releases the orders themselves first, then repeats the release on their source orders
        // for the lines of the orders that succeeded; errors from both are merged into the first
        // result.
        OperationResult operationResult = releaseRebateAccountBySaleOrder(billDynObjs, orderEntryIdList, true, isEntryOp, isOperate);
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        OperationResult operationSrcBillResult = releaseRebateAccountBySourceSaleOrder(successDynObjList, orderEntryIdList, true, isEntryOp, operateOption);
        operationResult.mergeOperateResult(operationSrcBillResult);
        return operationResult;
    }


    /**
     * @method:releaseRebateAccountBySaleOrderUnClose
     * @description 解除关闭时，重新计算资金池余额
     * @param billDynObjs - 订单单据列表
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountBySaleOrderUnClose(DynamicObject[] billDynObjs) {
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        // Uncloses only the lines that are currently closed.
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, false);
        return releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, false, null);
    }

    /**
     * 批量解除关闭，返回资金池
     * @param billDynObjs
     * @param operateOption
     * @return
     */
    public static OperationResult releaseRebateAccountBySaleOrderUnClose(DynamicObject[] billDynObjs, OperateOption operateOption) {
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, false);
        return releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, false, operateOption);
    }

    /**
     * 调用资金池余额接口--解除关闭释放资金池资金
     * @param billDynObjs    - 订单单据列表
     * @param operationKey - 资金池操作类型
     * @return
     */
    public static OperationResult releaseRebateAccountBySaleOrderUnBizClose(DynamicObject[] billDynObjs, String operationKey) {
        if (CommonUtils.isNull(billDynObjs)) {
            return null;
        }
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(billDynObjs, false);
        // Order unclose followed by a balance update for the orders that succeeded, under the
        // given operation key.
        OperationResult operationResult = releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, false, null);

        // 变更资金池返利账户余额/使用量
        List<DynamicObject> dynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        if (dynObjList != null && dynObjList.size() > 0){
            RebateAccountServiceHelper.balanceUpdate(dynObjList.toArray(new DynamicObject[0]), operationKey, new HashMap<>(0));
        }

        return operationResult;
    }

    /**
     * @method:releaseRebateAccountByRowUnClose
     * @description 单据解除关闭时，重新计算资金池余额
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountByRowUnClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, String operationKey) {
        if (CommonUtils.isNull(orderEntryIdList)) {
            return null;
        }
        // Line unclose followed by a balance update for the orders that succeeded.
        OperationResult operationResult = releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, true, null);

        // 变更资金池返利账户余额/使用量
        List<DynamicObject> dynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        if (dynObjList != null && dynObjList.size() > 0){
            RebateAccountServiceHelper.balanceUpdate(dynObjList.toArray(new DynamicObject[0]), operationKey, new HashMap<>(0));
        }

        return operationResult;
    }

    /**
     * @method:releaseRebateAccountByEntryUnClose
     * @description 单据解除关闭时，重新计算资金池余额
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @return OperationResult
     */
    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList) {
        if (CommonUtils.isNull(orderEntryIdList)) {
            return null;
        }
        return releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, true, null);
    }

    /**
     * 单据行解除关闭时，重新计算资金池余额
     * @param billDynObjs
     * @param orderEntryIdList
     * @param operateOption
     * @return
     */
    public static OperationResult releaseRebateAccountByEntryUnClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, OperateOption operateOption) {
        if (CommonUtils.isNull(orderEntryIdList)) {
            return null;
        }

        return releaseRebateAccountByBillUnClose(billDynObjs, orderEntryIdList, true, operateOption);
    }

    /**
     * @method:releaseRebateAccountByBillUnClose
     * @description 单据解除关闭时，重新计算资金池余额
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @param isEntryOp - 是否整行关闭
     * @return OperationResult
     */
    private static OperationResult releaseRebateAccountByBillUnClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isEntryOp, OperateOption operateOption) {

        boolean isOperate = operateOption != null;
        // Mirrors the close path: own orders first, then their source orders for lines of
        // successful orders, with results merged.
        OperationResult operationResult = releaseRebateAccountBySaleOrder(billDynObjs, orderEntryIdList, false, isEntryOp, isOperate);
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        OperationResult operationSrcBillResult = releaseRebateAccountBySourceSaleOrder(successDynObjList, orderEntryIdList, false, isEntryOp, operateOption);
        operationResult.mergeOperateResult(operationSrcBillResult);
        return operationResult;
    }

    /**
     * @method:setOrderCloseAmount
     * @description 设置关闭单据的分录关闭金额
     * @param orderDynObj - 订单
     * @return void
     */
    public static void setOrderCloseAmount(DynamicObject orderDynObj) {

        // Sets close amounts for every line not yet closed, without touching accounts or saving.
        List<Long> orderEntryIdList = getSaleOrderEntryIdList(new DynamicObject[]{orderDynObj}, true);

        setOrderCloseAmountByEntryId(orderDynObj, orderEntryIdList);
    }

    /**
     * @method:setOrderCloseAmountByEntryId
     * @description 设置关闭单据的分录关闭金额
     * @param orderDynObj - 订单
     * @param orderEntryIdList - 订单行id
     * @return void
     */
    private static void setOrderCloseAmountByEntryId(DynamicObject orderDynObj, List<Long> orderEntryIdList) {
        SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
        DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");
        int amountPrecision = getAmtPrecision(orderDynObj.getDynamicObject("settlecurrencyid"));
        for (DynamicObject entryDynObj : itemEntryColl) {
            if (!orderEntryIdList.contains(entryDynObj.getLong("id"))) {
                continue;
            }
            // The close tax amount is the tax on what has not shipped: (approvebaseqty −
            // totaloutstockbaseqty) × taxamount / approvebaseqty, rounded to currency precision.
            // Example: base 10, shipped 4 and tax 200 give 120. A zero base gives zero.
            BigDecimal outBaseQty = entryDynObj.getBigDecimal("totaloutstockbaseqty");
            BigDecimal baseQty = entryDynObj.getBigDecimal("approvebaseqty");
            BigDecimal diffBaseQty = baseQty.subtract(outBaseQty);

            BigDecimal taxAmount = entryDynObj.getBigDecimal("taxamount");
            BigDecimal closeTaxAmount = baseQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : diffBaseQty.multiply(taxAmount).divide(baseQty, amountPrecision, RoundingMode.HALF_UP);
            entryDynObj.set("closetaxamount", closeTaxAmount);

            // Close discounts are set before the line is recomputed from closetaxamount.
            setEntryCloseRecDiscount(orderDynObj, entryDynObj, amountPrecision);
            int rowIndex = entryDynObj.getInt("seq") - 1;
            saleOrderAlgo.calByEntryChange("closetaxamount", rowIndex);
        }
    }

    /**
     * @method:releaseRebateAccountBySaleOrder
     * @description  更新占用金额，获取关闭结果，更新销售单
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @param isClose - 是否关闭
     * @param isEntryOp - 是否行关闭
     * @return OperationResult
     */
    private static OperationResult releaseRebateAccountBySaleOrder(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isClose, boolean isEntryOp, boolean isOperate) {
        OperationResult operationResult = new OperationResult();
        // No line ids means nothing is changed and an empty result is returned.
        if (CommonUtils.isNull(orderEntryIdList)) {
            return operationResult;
        }
        // closerefundamount is reset on every receipt row so it holds only what this close or
        // unclose moves.
        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                recEntryDynObj.set("closerefundamount", BigDecimal.ZERO);
            }
        }

        // On close the close amounts are written before the records are built, because
        // releaseRebateAccountByClose reads entrycloseusedamount from the discount rows.
        if (isClose) {
            for (DynamicObject orderDynObj : billDynObjs) {
                setOrderCloseAmountByEntryId(orderDynObj, orderEntryIdList);
            }
            operationResult = releaseRebateAccountByClose(billDynObjs, orderEntryIdList, true, isOperate);
        } else {
            // On unclose the records are built first from the close amounts stored at close, and
            // only then does setEntryUnCloseRecDiscount clear them; in the other order every sum
            // would be zero and nothing would be released.
            operationResult = releaseRebateAccountByClose(billDynObjs, orderEntryIdList, false, isOperate);
            List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
            for (DynamicObject orderDynObj : successDynObjList) {
                SaleOrderAlgorithmForBotp saleOrderAlgo = new SaleOrderAlgorithmForBotp(orderDynObj);
                DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");
                for (DynamicObject entryDynObj : itemEntryColl) {
                    if (!orderEntryIdList.contains(DynamicObjectUtils.getPkValue(entryDynObj))) {
                        continue;
                    }
                    entryDynObj.set("closerecdiscount", BigDecimal.ZERO);
                    entryDynObj.set("closetaxamount", BigDecimal.ZERO);
                    int rowIndex = entryDynObj.getInt("seq") - 1;
                    saleOrderAlgo.calByEntryChange("closetaxamount", rowIndex);
                    setEntryUnCloseRecDiscount(orderDynObj, entryDynObj);
                }
            }
        }

        // orderEntryIdList is narrowed in place to lines of successful orders; the caller holds
        // the same list, so the source-order step that follows sees only these lines.
        List<DynamicObject> successDynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(billDynObjs));
        DynamicObject[] successDynObjs = successDynObjList.toArray(new DynamicObject[successDynObjList.size()]);
        if (!CommonUtils.isNull(successDynObjList)) {
            List<Long> entryIdList = new ArrayList<>(orderEntryIdList.size());
            for (DynamicObject billDynObj : successDynObjs) {
                entryIdList.addAll(billDynObj.getDynamicObjectCollection("itementry").stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            }
            orderEntryIdList.retainAll(entryIdList);
        }

        // 更新销售单据分录行关闭状态
        updateSaleOrderCloseStatus(successDynObjs, orderEntryIdList, isClose);

        // Order-level status is recalculated in memory once line status is written: close uses
        // shipped and received quantities, unclose also resets sign status.
        if (isClose){
            closeUpdateOrderStatus(successDynObjs);
        }else{
            unCloseUpdateOrderStatus(successDynObjs);
            unCloseUpdateSignStatus(successDynObjs);
        }

        // Reservations are released or restored only for line operations; the sub-row ids of the
        // affected lines are queried from the database, so the lines must already be saved.
        if (isEntryOp) {
            //整行关闭或整行反关闭时处理预留
            if (!CommonUtils.isNull(orderEntryIdList)) {

                QFilter filter = new QFilter(OcbsocSaleorder.E_itementry_id, "in", orderEntryIdList);
                DynamicObjectCollection orderDynColl = QueryServiceHelper.query("ocbsoc_saleorder", String.join(",", OcbsocSaleorder.EF_subentryentity_id), filter.toArray());
                List<Long> detailIdList = orderDynColl.stream().map(o -> o.getLong(OcbsocSaleorder.EF_subentryentity_id)).collect(Collectors.toList());
                releaseReserveByEntryIds(detailIdList, isClose);
            }
        }
        return operationResult;
    }

    /**
     * @method:releaseReserveByEntryIds
     * @description 行关闭释放预留，行反关闭恢复预留
     * @param detailIdList - 订单明细行id
     * @param isClose - 是否关闭
     * @return void
     */
    private static void releaseReserveByEntryIds(List<Long> detailIdList, boolean isClose) {
        //在独立事务中处理预留
        try (TXHandle h = TX.requiresNew()) {
            if (!CommonUtils.isNull(detailIdList)) {
                // Sub-row ids go to the reservation service as a JSON array, to
                // doReleaseReserveByEntryIds on close and unDoReleaseReserveByEntryIds on unclose,
                // both under the rowclose operation.
                String entryIdsStr = JSON.toJSONString(detailIdList.toArray(new Long[detailIdList.size()]));
                if (isClose) { //行关闭调用
                    DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "doReleaseReserveByEntryIds", new Object[]{"ocbsoc_saleorder", "rowclose", entryIdsStr});
                } else {//反关闭调用
                    DispatchServiceHelper.invokeBizService("scmc", "sbs", "ReserveService", "unDoReleaseReserveByEntryIds", new Object[]{"ocbsoc_saleorder", "rowclose", entryIdsStr});
                }
            }
        }
    }

    /**
     * @method:updateSaleOrderCloseStatus
     * @description 更新销售订单行的关闭状态
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @param isClose - 是否关闭
     * @return void
     */
    private static void updateSaleOrderCloseStatus(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isClose) {
        // Sets entryclosestatus in memory and then writes the same status with three SQL
        // statements on the DRP route; an empty id list or order array does nothing.
        if (CommonUtils.isNull(orderEntryIdList) || CommonUtils.isNull(billDynObjs)) {
            return;
        }
        //做行关闭或关闭，则关闭状态为已关闭，否则变为初始化状态为正常
        String closeStatus = isClose ? CloseStatus.CLOSED.toString() : CloseStatus.NORMAL.toString();
        //更新dynObject
        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection itemEntry = orderDynObj.getDynamicObjectCollection("itementry");
            if (CollectionUtils.isEmpty(itemEntry)) {
                continue;
            }
            for (DynamicObject item : itemEntry) {
                long entryId = DynamicObjectUtils.getPkValue(item);
                if (orderEntryIdList.contains(entryId)) {
                    item.set("entryclosestatus", closeStatus);
                }
            }
        }

        StringBuilder updateSql = new StringBuilder();
        //更新销售订单行的行关闭状态
        updateSql.append("UPDATE T_OCBSOC_ORDERENTRY_R SET FENTRYCLOSESTATUS='").append(closeStatus).append("' WHERE FENTRYID IN ").append(CommonUtils.getSqlInStr(orderEntryIdList.size()));
        List<Object[]> paramsList = new ArrayList<>(3);
        paramsList.add(orderEntryIdList.toArray());
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);

        // Each of the next two statements uses the order-id IN list three times, so the id list is
        // bound three times in a row to fill the placeholders.
        int idSize = billDynObjs.length;
        String orderIdInStr = CommonUtils.getSqlInStr(idSize);
        List<Long> idList = getSaleOrderIdList(billDynObjs);
        List<Long> paramIdList = new ArrayList<>(idSize*3);
        paramIdList.addAll(idList);
        paramIdList.addAll(idList);
        paramIdList.addAll(idList);
        paramsList.clear();
        paramsList.add(paramIdList.toArray());

        //更新销售订单成套商品子行状态与主行一致
        updateSql.setLength(0);
        // Combination parents take the MIN of their children's status, where a child that is B or
        // has no status counts as B and a blank status counts as A; a parent is therefore B only
        // when every child is B.
        updateSql.append("UPDATE T_OCBSOC_ORDERENTRY_R T SET (FENTRYCLOSESTATUS)= ");
        updateSql.append("(SELECT TT.FENTRYCLOSESTATUS ");
        updateSql.append("FROM (SELECT MIN(ISNULL(T2.FENTRYCLOSESTATUS,'B')) FENTRYCLOSESTATUS,MAX(T1.FCOMBINEPARENTID) FCOMBINEPARENTID,T1.FID ");
        updateSql.append("FROM T_OCBSOC_ORDERENTRY T1 LEFT OUTER JOIN ");
        updateSql.append("(SELECT CASE WHEN (T1.FENTRYCLOSESTATUS=' ') THEN 'A' ELSE ISNULL(T1.FENTRYCLOSESTATUS,'B') END FENTRYCLOSESTATUS, T1.FENTRYID ");
        updateSql.append("FROM T_OCBSOC_ORDERENTRY_R T1 INNER JOIN T_OCBSOC_ORDERENTRY T2 ON T1.FENTRYID=T2.FENTRYID WHERE T1.FID IN ");
        updateSql.append(orderIdInStr).append(" AND T1.FENTRYCLOSESTATUS <> 'B' AND T2.FCOMBINATIONID > 0 AND T2.FCOMBINEPARENTID > 0");
        updateSql.append(" ) T2 ON T1.FENTRYID = T2.FENTRYID WHERE T1.FCOMBINATIONID > 0 AND T1.FID IN ").append(orderIdInStr);
        updateSql.append(" GROUP BY T1.FID ) TT WHERE T.FID=TT.FID AND T.FENTRYID=TT.FCOMBINEPARENTID ) WHERE T.FENTRYID IN ");
        updateSql.append(" (SELECT FCOMBINEPARENTID FROM T_OCBSOC_ORDERENTRY WHERE FCOMBINATIONID > 0 AND FID IN ").append(orderIdInStr).append(" )");
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);

        paramsList.clear();
        paramsList.add(paramIdList.toArray());
        long userId = UserUtil.getCurrUserId();
        String nowDate = DateUtil.getDateTimeFormat(KDDateUtils.now());

        //更新订单关闭状态
        updateSql.setLength(0);
        // The order takes the MIN over all its lines with the same mapping, so it is B only when
        // every line is B; then FCLOSERID is the current user and FCLOSETIME now, otherwise 0 and
        // NULL.
        updateSql.append("UPDATE T_OCBSOC_ORDER T SET (FCLOSESTATUS,FCLOSERID,FCLOSETIME)= ");
        updateSql.append("(SELECT TT.FCLOSESTATUS,CASE WHEN TT.FCLOSESTATUS='B' THEN ").append(userId).append(" ELSE 0 END FCLOSERID, ");
        updateSql.append("CASE WHEN TT.FCLOSESTATUS='B' THEN CONVERT(DATETIME,'").append(nowDate).append("') ELSE NULL END FCLOSETIME ");
        updateSql.append("FROM (SELECT MIN(ISNULL(T2.FENTRYCLOSESTATUS,'B')) FCLOSESTATUS,T1.FID ");
        updateSql.append("FROM T_OCBSOC_ORDERENTRY_R T1 LEFT OUTER JOIN ");
        updateSql.append("(SELECT CASE WHEN (FENTRYCLOSESTATUS=' ') THEN 'A' ELSE ISNULL(FENTRYCLOSESTATUS,'B') END FENTRYCLOSESTATUS, FENTRYID ");
        updateSql.append("FROM T_OCBSOC_ORDERENTRY_R WHERE FID IN ");
        updateSql.append(orderIdInStr).append(" AND FENTRYCLOSESTATUS <> 'B'");
        updateSql.append(" ) T2 ON T1.FENTRYID = T2.FENTRYID WHERE T1.FID IN ").append(orderIdInStr);
        updateSql.append(" GROUP BY T1.FID ) TT WHERE T.FID=TT.FID ) WHERE T.FID IN ").append(orderIdInStr);
        DB.executeBatch(DBRouteConst.DRP, updateSql.toString(), paramsList);
    }

    /**
     * @method:setEntryUnCloseRecDiscount
     * @description 设置销售订单行解除关闭现金折扣
     * @param orderDynObj - 订单
     * @param entryDynObj - 订单行
     * @return void
     */
    private static void setEntryUnCloseRecDiscount(DynamicObject orderDynObj, DynamicObject entryDynObj) {
        // Reverses setEntryCloseRecDiscount for one line: each receipt row gets back the close
        // amounts stored on its discount rows for this line, closerefundamount grows by the same
        // amount, and the discount rows lose their close time and amount. Example: stored 10 on a
        // row with close 10 and used 100 leaves close 0 and actual 100.
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        Map<Long, List<DynamicObject>> itemDiscountMap = recDiscountEntryColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("itementryid")));
        List<DynamicObject> itemDetailDiscountList = itemDiscountMap.get(entryDynObj.getLong("id"));
        if (!CommonUtils.isNull(itemDetailDiscountList)) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            Map<Long, List<DynamicObject>> recDiscountMap = itemDetailDiscountList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("recentryid")));
            for (DynamicObject recDynObj : recEntryColl) {
                List<DynamicObject> list = recDiscountMap.get(recDynObj.getLong("id"));
                if (CommonUtils.isNull(list)) {
                    continue;
                }
                BigDecimal sumCloseUsedAmount = list.stream().map(o -> o.getBigDecimal("entrycloseusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                recDynObj.set("closeusedamount", recDynObj.getBigDecimal("closeusedamount").subtract(sumCloseUsedAmount));
                recDynObj.set("closerefundamount", sumCloseUsedAmount.add(recDynObj.getBigDecimal("closerefundamount")));
                recDynObj.set("actualusedamount", recDynObj.getBigDecimal("usedamount").subtract(recDynObj.getBigDecimal("closeusedamount")));
                for (DynamicObject discountDynObj : list) {
                    discountDynObj.set("entryclosetime", null);
                    discountDynObj.set("entrycloseusedamount", BigDecimal.ZERO);
                }
            }
        }

    }

    /**
     * @method:setEntryCloseRecDiscount
     * @description 设置销售订单行现金关闭金额
     * @param orderDynObj - 订单
     * @param entryDynObj - 订单行
     * @param amountPrecision - 精度
     * @return void
     */
    private static void setEntryCloseRecDiscount(DynamicObject orderDynObj, DynamicObject entryDynObj, int amountPrecision) {
        DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
        Map<Long, List<DynamicObject>> itemDiscountMap = recDiscountEntryColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("itementryid")));
        List<DynamicObject> itemDetailDiscountList = itemDiscountMap.get(entryDynObj.getLong("id"));
        if (!CommonUtils.isNull(itemDetailDiscountList)) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            BigDecimal outBaseQty = entryDynObj.getBigDecimal("totaloutstockbaseqty");
            BigDecimal baseQty = entryDynObj.getBigDecimal("approvebaseqty");
            BigDecimal diffBaseQty = baseQty.subtract(outBaseQty);
            // The line's close discount sums only discount rows that share offset: the full
            // discount when nothing has shipped, otherwise unitrecdiscount × unshipped base
            // quantity. Example: unit 2.5, base 10 and shipped 4 give 15.
            BigDecimal closerecdiscount = itemDetailDiscountList.stream().filter(o->o.getBoolean("isshareoffset1")).map(obj -> outBaseQty.compareTo(BigDecimal.ZERO) == 0 ? obj.getBigDecimal("recdiscountamount") : obj.getBigDecimal("unitrecdiscount").multiply(diffBaseQty).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
            entryDynObj.set("closerecdiscount", closerecdiscount);
            Map<Long, List<DynamicObject>> recDiscountMap = itemDetailDiscountList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("recentryid")));
            for (DynamicObject recDynObj : recEntryColl) {
                List<DynamicObject> list = recDiscountMap.get(recDynObj.getLong("id"));
                if (CommonUtils.isNull(list)) {
                    continue;
                }
                // Each receipt row's close amount uses unitrecdiscount × unshipped quantity
                // whether or not the discount row shares offset; it is added to closeusedamount
                // and closerefundamount, and each discount row keeps its own part and the close
                // time.
                BigDecimal sumCloseUsedAmount = list.stream().map(obj -> obj.getBigDecimal("unitrecdiscount").multiply(diffBaseQty).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
                recDynObj.set("closeusedamount", sumCloseUsedAmount.add(recDynObj.getBigDecimal("closeusedamount")));
                recDynObj.set("closerefundamount", sumCloseUsedAmount.add(recDynObj.getBigDecimal("closerefundamount")));
                recDynObj.set("actualusedamount", recDynObj.getBigDecimal("usedamount").subtract(recDynObj.getBigDecimal("closeusedamount")));
                Date nowDate = KDDateUtils.now();
                for (DynamicObject discountDynObj : list) {
                    discountDynObj.set("entryclosetime", nowDate);
                    BigDecimal closeUsedamount = discountDynObj.getBigDecimal("unitrecdiscount").multiply(diffBaseQty).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                    discountDynObj.set("entrycloseusedamount", closeUsedamount);
                }
            }
        }
    }

    /**
     * @method:releaseRebateAccountBySourceSaleOrder
     * @description 释放源单占用
     * @param successDynObjList - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @param isClose - 是否关闭
     * @param isEntryOp - 是否整行关闭
     * @return OperationResult
     */
    private static OperationResult releaseRebateAccountBySourceSaleOrder(List<DynamicObject> successDynObjList, List<Long> orderEntryIdList, boolean isClose, boolean isEntryOp, OperateOption operateOption) {
        OperationResult operationResult = new OperationResult();
        if (CommonUtils.isNull(successDynObjList)) {
            return operationResult;
        }
        // Source orders are those referenced by lines whose srcbillentity is ocbsoc_saleorder;
        // sourceEntryIdList takes srcbillentryid of every affected line, whatever its source.
        Set<Long> orderSrcIdSet = new HashSet<>(successDynObjList.size());
        List<Long> sourceEntryIdList = new ArrayList<>(orderEntryIdList.size());
        for (DynamicObject orderDynObj : successDynObjList) {
            DynamicObjectCollection itemEntryColl = orderDynObj.getDynamicObjectCollection("itementry");
            orderSrcIdSet.addAll(itemEntryColl.stream().filter(obj -> "ocbsoc_saleorder".equalsIgnoreCase(DynamicObjectUtils.getStrPkValue(obj, "srcbillentity"))).map(obj -> obj.getLong("srcbillid")).collect(Collectors.toSet()));
            for (DynamicObject entryDynObj : itemEntryColl) {
                if (orderEntryIdList.contains(entryDynObj.getLong("id"))) {
                    sourceEntryIdList.add(entryDynObj.getLong("srcbillentryid"));
                }
            }
        }

        if (CommonUtils.isNull(orderSrcIdSet)) {
            return operationResult;
        }
        DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
        DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(orderSrcIdSet.toArray(), dataType);
        if (CommonUtils.isNull(orderDynObjs)) {
            return operationResult;
        }
        List<DynamicObject> billList = DynamicObjectUtils.convertDynamicObjList(orderDynObjs);
        // Only source orders with pursalemodel G are released, and only their lines that are
        // eligible now (not closed on close, closed on unclose) and are sources of the affected
        // lines.
        billList = billList.stream().filter(o -> "G".equals(o.getString("pursalemodel"))).collect(Collectors.toList());
        if (CommonUtils.isNull(billList)) {
            return operationResult;
        }
        orderDynObjs = billList.toArray(new DynamicObject[billList.size()]);
        List<Long> entryIdList = getSaleOrderEntryIdList(orderDynObjs, isClose);
        sourceEntryIdList.retainAll(entryIdList);
        if (CommonUtils.isNull(sourceEntryIdList)) {
            return operationResult;
        }
        boolean isOperate = operateOption != null;
        // Source orders go through the same release path and those that succeeded are saved, also
        // on the operate-option path that skips saving inside the release.
        operationResult = releaseRebateAccountBySaleOrder(orderDynObjs, sourceEntryIdList, isClose, isEntryOp, isOperate);

        List<DynamicObject> dynObjList = CommonUtils.getOperateSuccessDynObjList(new OperationResult(), operationResult, DynamicObjectUtils.convertDynamicObjList(orderDynObjs));
        Set<Long> successOrderSrcIdSet = new HashSet<>(0);
        if (!CommonUtils.isNull(dynObjList)) {
            successOrderSrcIdSet.addAll(dynObjList.stream().map(DynamicObjectUtils::getPkValue).collect(Collectors.toSet()));
            SaveServiceHelper.save(dynObjList.toArray(new DynamicObject[dynObjList.size()]));
        }

        logger.info(String.format("启用资金池余额服务,调用资金池接口,operateOption:%s,isEnableBalModel:%s", operateOption == null ? "0" : "1", SysParamsUtil.isEnableBalModel()));

        // 记录处理成功的源订单id到操作参数
        if (operateOption != null && SysParamsUtil.isEnableBalModel() && successOrderSrcIdSet.size() > 0) {

            // With the balance model on, the ids of released source orders are stored as JSON in
            // the option's orderSrcIdSet variable for the caller.
            operateOption.setVariableValue("orderSrcIdSet", String.join(",", SerializationUtils.toJsonString(successOrderSrcIdSet)));
        }
        return operationResult;
    }


    /**
     * @method:releaseRebateAccountByClose
     * @description 释放返利账户金额
     * @param billDynObjs - 订单单据列表
     * @param orderEntryIdList - 订单行id
     * @param isClose - 是否关闭
     * @return OperationResult
     */
    private static OperationResult releaseRebateAccountByClose(DynamicObject[] billDynObjs, List<Long> orderEntryIdList, boolean isClose, boolean isOperate) {
        List<AccountRecord> accountRecordList = new ArrayList<>(billDynObjs.length);
        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection recDiscountEntryColl = orderDynObj.getDynamicObjectCollection("recdiscountentry");
            Map<Long, List<DynamicObject>> itemDiscountMap = recDiscountEntryColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("itementryid")));
            // For each affected line and receipt row, the close amounts on the line's discount
            // rows for that receipt row make one record; a zero sum makes none. Close books
            // billClose, unclose billUnClose, both without changing occupation.
            for (Long entryId : orderEntryIdList) {
                List<DynamicObject> itemDetailDiscountList = itemDiscountMap.get(entryId);
                if (CommonUtils.isNull(itemDetailDiscountList)) {
                    continue;
                }
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                Map<Long, List<DynamicObject>> recDiscountMap = itemDetailDiscountList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("recentryid")));
                for (DynamicObject recEntryDynObj : recEntryColl) {
                    List<DynamicObject> list = recDiscountMap.get(recEntryDynObj.getLong("id"));
                    if (CommonUtils.isNull(list)) {
                        continue;
                    }
                    BigDecimal sumCloseUsedAmount = list.stream().map(o -> o.getBigDecimal("entrycloseusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (BigDecimal.ZERO.compareTo(sumCloseUsedAmount) != 0) {
                        AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, false);
                        accountRecord.setUpdateType(isClose ? AccountUpdateTypeEnum.billClose.getValue() : AccountUpdateTypeEnum.billUnClose.getValue());
                        accountRecord.setUpdateOccupy(false);
                        accountRecord.setAmount(sumCloseUsedAmount);
                        accountRecordList.add(accountRecord);
                    }
                }
            }
        }
        // Orders are saved here unless an operate option was given, so the close amounts written
        // on them persist.
        if (!isOperate){
            SaveServiceHelper.save(billDynObjs);
        }
        OperationResult operationResult = new OperationResult();
        if (!CommonUtils.isNull(accountRecordList)) {
            // Records are merged per receipt row: the first keeps its fields and takes the sum
            // over all lines. Example: two closed lines giving 10 and 15 on one row send one
            // record of 25.
            Map<Long, List<AccountRecord>> accountRecordMap = accountRecordList.stream().collect(Collectors.groupingBy(AccountRecord::getSourceEntryId));
            List<AccountRecord> closeAccountRecordList = new ArrayList<>(accountRecordMap.size());
            for (Map.Entry<Long, List<AccountRecord>> mapEntry : accountRecordMap.entrySet()) {
                List<AccountRecord> list = mapEntry.getValue();
                AccountRecord accountRecord = list.get(0);
                BigDecimal sumCloseUsedAmount = list.stream().map(AccountRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                accountRecord.setAmount(sumCloseUsedAmount);
                closeAccountRecordList.add(accountRecord);
            }
            operationResult = saleOrderBatchUpdateRebateAccount(closeAccountRecordList);
        }
        return operationResult;
    }


    /**
     * 关闭时修改订单状态
     * @param billDynObjs
     */
    private static void closeUpdateOrderStatus(DynamicObject[] billDynObjs) {
        if (billDynObjs == null || billDynObjs.length == 0) {
            return;
        }

        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection itemEntry = orderDynObj.getDynamicObjectCollection("itementry");

            // Combination parents are left out: only ordinary lines and combination children
            // count, and lines with status A and status B are summed separately.
            List<DynamicObject> itemEntryDynObjList = itemEntry.stream().filter(m -> (m.getLong(String.join("_", "combinationid", "id")) == 0 || m.getLong("combineparentid") > 0) && m.getString("entryclosestatus").equals("A")).collect(Collectors.toList());
            List<DynamicObject> itemEntryDynObjList_Close = itemEntry.stream().filter(m -> (m.getLong(String.join("_", "combinationid", "id")) == 0 || m.getLong("combineparentid") > 0) && m.getString("entryclosestatus").equals("B")).collect(Collectors.toList());

            BigDecimal totalInStockBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalApproveBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("approvebaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalOutStockBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal totalInStockBaseQty_Close = itemEntryDynObjList_Close.stream().map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalOutStockBaseQty_Close = itemEntryDynObjList_Close.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // F is set when open lines have received at least their approved quantity and closed
            // lines have received at least what they shipped; signstatus also becomes D unless
            // billstatus was C. Otherwise E is set when open lines have shipped at least their
            // approved quantity; else billstatus is unchanged.
            boolean inQty_GE_ApproveQty = totalInStockBaseQty.compareTo(totalApproveBaseQty) >= 0;
            boolean inQty_GE_OutQty_Close = totalInStockBaseQty_Close.compareTo(totalOutStockBaseQty_Close) >= 0;

            String billStatus = DynamicObjectUtils.getString(orderDynObj, "billstatus");

            if (inQty_GE_ApproveQty && inQty_GE_OutQty_Close && !billStatus.equals("C")) {
                orderDynObj.set("billstatus", "F");
                orderDynObj.set("signstatus", "D");
            } else if (inQty_GE_ApproveQty && inQty_GE_OutQty_Close) {
                orderDynObj.set("billstatus", "F");
            } else if (totalOutStockBaseQty.compareTo(totalApproveBaseQty) >= 0) {
                orderDynObj.set("billstatus", "E");
            }
        }
    }

    /**
     * 关闭解除时还原订单状态
     * @param billDynObjs
     */
    private static void unCloseUpdateOrderStatus(DynamicObject[] billDynObjs) {
        if (billDynObjs == null || billDynObjs.length == 0) {
            return;
        }

        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection itemEntry = orderDynObj.getDynamicObjectCollection("itementry");
            BigDecimal totalOutStockBaseQty = itemEntry.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Nothing shipped on any line sets C; otherwise D is set when some line with status A
            // has shipped less than its approved quantity. Unlike close, combination parents are
            // counted here.
            long cnt = itemEntry.stream().filter(m -> m.getString("entryclosestatus").equals("A") && m.getBigDecimal("totaloutstockbaseqty").compareTo(m.getBigDecimal("approvebaseqty")) < 0).count();
            if (totalOutStockBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                orderDynObj.set("billstatus", "C");
            } else if (cnt > 0) {
                orderDynObj.set("billstatus", "D");
            }
        }
    }

    /**
     * 反关闭时还原订单签收状态
     * @param billDynObjs
     */
    private static void unCloseUpdateSignStatus(DynamicObject[] billDynObjs) {
        if (billDynObjs == null || billDynObjs.length == 0) {
            return;
        }

        for (DynamicObject orderDynObj : billDynObjs) {
            DynamicObjectCollection itemEntry = orderDynObj.getDynamicObjectCollection("itementry");
            BigDecimal totalOutStockBaseQty = itemEntry.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Sign status becomes A when nothing has shipped; a D sign status becomes C when an
            // open line has shipped nothing or received less than it shipped. The second check
            // reads the status after the first may have changed it.
            if (totalOutStockBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                orderDynObj.set("signstatus", "A");
            }

            String signStatus = DynamicObjectUtils.getString(orderDynObj, "signstatus");
            if (signStatus.equals("D")) {
                long cnt = itemEntry.stream().filter(m -> (m.getString("entryclosestatus").equals("A") && (m.getBigDecimal("totaloutstockbaseqty").compareTo(BigDecimal.ZERO) == 0 || m.getBigDecimal("totalinstockbaseqty").compareTo(m.getBigDecimal("totaloutstockbaseqty")) < 0))).count();
                if (cnt > 0) {
                    orderDynObj.set("signstatus", "C");
                }
            }
        }
    }

    /**
     * @method:getAccountRecordList
     * @description 按操作类型生成返利账户更新记录
     * @param orderDynObjs -订单单据列表
     * @param isBillChange-是否变更单
     * @param operatorStr-表单操作类型
     * @return List<AccountRecord>
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs, boolean isBillChange, ISetAccountRecord iAccountRecord, String operatorStr) {
        List<AccountRecord> paymentAccountRecordList = new ArrayList<>(orderDynObjs.length);
        // submit and unsubmit are both treated as submit when choosing rows; only unaudit sets
        // isUnAudit. Type 2 records are built into paymentAccountRecordList and are also appended
        // to the returned list.
        boolean isSubmit = "submit".equals(operatorStr) || "unsubmit".equals(operatorStr);
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isBillChange, "unaudit".equals(operatorStr), isSubmit, paymentAccountRecordList, iAccountRecord);
        AccountUpdateTypeEnum updateType = AccountUpdateTypeEnum.amountOccupy;
        switch (operatorStr) {
            case "submit":
                updateType = AccountUpdateTypeEnum.amountOccupy;
                break;
            case "unsubmit":
                updateType = AccountUpdateTypeEnum.amountRelease;
                break;
            case "audit":
                updateType = AccountUpdateTypeEnum.useAmount;
                break;
            case "unaudit":
                updateType = AccountUpdateTypeEnum.useAmountRelease;
                break;
            default:
                break;
        }
        for (AccountRecord accountRecord : accountRecordList) {
            // On a change bill a negative amount is made positive and the direction flipped for
            // audit and unaudit. Submit and unsubmit never see a negative amount, because
            // isCanCreateRecord keeps only positive amounts on submit.
            if (isBillChange && accountRecord.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                accountRecord.setAmount(accountRecord.getAmount().abs());
                if ("audit".equals(operatorStr)) {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmountRelease.getValue());
                } else if ("unaudit".equals(operatorStr)) {
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.useAmount.getValue());
                }
            } else {
                accountRecord.setUpdateType(updateType.getValue());
            }
        }
        // Type 2 records were typed by the loop above and are overwritten here: use for submit,
        // use release for unsubmit; for audit and unaudit they take the value from the switch,
        // replacing any flipped direction.
        for (AccountRecord accountRecord : paymentAccountRecordList) {
            if ("submit".equals(operatorStr)) {
                updateType = AccountUpdateTypeEnum.useAmount;
            } else if ("unsubmit".equals(operatorStr)) {
                updateType = AccountUpdateTypeEnum.useAmountRelease;
            }
            accountRecord.setUpdateType(updateType.getValue());
        }
        return accountRecordList;
    }

    /**
     * @method:getAccountRecordList
     * @description 生成返利账户更新记录，期初收款记录单独放入paymentAccountRecordList
     * @param orderDynObjs -订单单据列表
     * @param isBillChange-是否变更单
     * @param isUnAudit-是否反审核
     * @param isSubmit-是否提交或撤销提交
     * @param paymentAccountRecordList-期初收款信息
     * @return List<AccountRecord>
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs, boolean isBillChange, boolean isUnAudit,
                                                            boolean isSubmit, List<AccountRecord> paymentAccountRecordList, ISetAccountRecord iAccountRecord) {
        List<AccountRecord> accountRecordList = new ArrayList<>(orderDynObjs.length);

        for (DynamicObject orderDynObj : orderDynObjs) {
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for (DynamicObject recEntryDynObj : recEntryColl) {
                if (isCanCreateRecord(recEntryDynObj, isBillChange, isSubmit)) {
                    AccountRecord accountRecord = createAccountRecord(orderDynObj, recEntryDynObj, isBillChange);
                    // On unaudit of a change bill, occupation is left unchanged.
                    if (isUnAudit && isBillChange) {
                        accountRecord.setUpdateOccupy(false);
                    }
                    // The customiser runs before the type 2 check, so it sees every record built.
                    if (null != iAccountRecord) {
                        iAccountRecord.setAccountRecord(accountRecord, orderDynObj);
                    }
                    //期初收款单记录单独区分
                    if ("2".equals(DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("receiptoffsetid"), "type"))) {
                        String value = DynamicObjectUtils.getString(orderDynObj, "updatemoneytime");
                        if ((isSubmit || isUnAudit)&& ControlTimeEnum.SUBMIT.getValue().equals(value)
                                || !isSubmit && ControlTimeEnum.AUDIT.getValue().equals(value)) {
                            accountRecord.setUpdateOccupy(false);
                            paymentAccountRecordList.add(accountRecord);
                        }
                    } else {
                        accountRecordList.add(accountRecord);
                    }
                }
            }
        }
        accountRecordList.addAll(paymentAccountRecordList);
        return accountRecordList;
    }

    /**
     * @method:isCanCreateRecord
     * @description 是否允许创建返利
     * @param recEntryDynObj - 收款信息
     * @param isBillChange-是否变更单
     * @return boolean
     */
    private static boolean isCanCreateRecord(DynamicObject recEntryDynObj, boolean isBillChange, boolean isSubmit) {
        // Rows with zero used amount, change-bill rows copied from the original order, and rows
        // without an account give no record. On submit or unsubmit the used amount must also be
        // positive; audit and unaudit accept negative amounts too.
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        if (usedamount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        boolean isCreateRecord = true;
        if (isBillChange && recEntryDynObj.getLong("recentrysrcid") > 0) {
            isCreateRecord = false;
        }
        if (isCreateRecord && DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid") > 0) {
            return !isSubmit || BigDecimal.ZERO.compareTo(usedamount) < 0;
        }
        return false;
    }

    /**
     * @method:createAccountRecord
     * @description 生成返利账户
     * @param orderDynObj - 销售单据
     * @param recEntryDynObj - 返利行数据
     * @param isBillChange-是否变更单
     * @return AccountRecord
     */
    static AccountRecord createAccountRecord(DynamicObject orderDynObj, DynamicObject recEntryDynObj, boolean isBillChange) {
        // Change bills are recorded as bill type D under the change entity and its change number,
        // other orders as B under ocbsoc_saleorder. The amount is the row's full used amount;
        // callers replace it with a difference where needed.
        AccountRecord accountRecord = new AccountRecord();
        String accountUseModel = orderDynObj.getString("accountusemodel");
        accountRecord.setAccountUseModel(accountUseModel);
        if (isBillChange) {
            accountRecord.setBillType("D");
            accountRecord.setBillEntity("ocbsoc_xsaleorder");
            accountRecord.setSourceBillNo(orderDynObj.getString("changebillno"));
        } else {
            accountRecord.setBillType("B");
            accountRecord.setBillEntity("ocbsoc_saleorder");
            accountRecord.setSourceBillNo(orderDynObj.getString("billno"));
        }
        accountRecord.setChannelId(DynamicObjectUtils.getPkValue(orderDynObj, "balancechannelid"));
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(orderDynObj));
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntryDynObj));
        accountRecord.setAccountType(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"));
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        accountRecord.setAmount(usedamount);
        accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(orderDynObj, "settlecurrencyid"));
        // Item details come from lines whose line type points at the record's account.
        accountRecord.setSupList(getItemSupList(orderDynObj.getDynamicObjectCollection("itementry"), accountRecord.getAccountType()));
        long saleChannelId = DynamicObjectUtils.getPkValue(orderDynObj, "salechannelid");
        // A sale channel makes a channel pool keyed by that channel; without one the pool is the
        // brands pool keyed by the balance channel's customer and the settlement organisation.
        if (saleChannelId > 0) {
            accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
            accountRecord.setReceiveChannelId(saleChannelId);
        } else {
            accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
            accountRecord.setCustomerId(DynamicObjectUtils.getPkValue(orderDynObj.getDynamicObject("balancechannelid"), "customer"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(orderDynObj, "settleorgid"));
        }

        return accountRecord;
    }

    /**
     * @method:getItemSupList
     * @description 获取账户对应的商品明细
     * @param itemEntryColl
     * @param moneyAccountId
     * @return List<ItemSup>
     */
    private static List<ItemSup> getItemSupList(DynamicObjectCollection itemEntryColl, long moneyAccountId) {
        // Combination parents are left out; each remaining line gives its item, material,
        // auxiliary property, unit and approved quantity.
        return itemEntryColl.stream().filter(dynObj -> moneyAccountId == DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid") && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue()) != DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("itemid"), "itemtypeid")).map(dynObj -> {
            ItemSup itemSup = new ItemSup();
            itemSup.setItemId(DynamicObjectUtils.getPkValue(dynObj, "itemid"));
            itemSup.setMaterialId(DynamicObjectUtils.getPkValue(dynObj, "materialid"));
            itemSup.setAuxptyId(DynamicObjectUtils.getPkValue(dynObj, "auxptyid"));
            itemSup.setUnitId(DynamicObjectUtils.getPkValue(dynObj, "unit"));
            itemSup.setUpdateQty(dynObj.getBigDecimal("approveqty"));
            return itemSup;
        }).collect(Collectors.toList());
    }

    /**
     * @method:createDefaultPaymentRecEntry
     * @description 设置期初收款行
     * @param billDynObj - 销售单据
     * @param orderRecCheckResult - 返利信息
     * @return void
     */
    private static void createDefaultPaymentRecEntry(DynamicObject billDynObj, OrderRecCheckResult orderRecCheckResult) {
        DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
        // A fixed-offset row is created only when none exists and an offset configuration is
        // found.
        List<DynamicObject> recList = recEntryColl.stream().filter(o -> DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
        if (CommonUtils.isNull(recList)) {
            createDefaultPaymentRec(recEntryColl, orderRecCheckResult);
        }
        int amountPrecision = getAmtPrecision(billDynObj.getDynamicObject("settlecurrencyid"));
        // Only the first fixed-offset row is processed; the break at the end of the body stops
        // after it.
        for (DynamicObject recEntryDynObj : recEntryColl) {
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") != 1026781817216422912L) {
                continue;
            }
            // isEnough follows the pay status that saveSaleOrderBill just set. When received, used
            // becomes the bill amount, or zero when there is none.
            boolean isEnough = SaleOrderReceStatus.ALREADY_RECE.getFlagStr().equals(billDynObj.getString("paystatus"));
            if (isEnough) {
                BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
                BigDecimal usedAmount = billAmount.compareTo(BigDecimal.ZERO) != 0 ? billAmount : BigDecimal.ZERO;
                // On a change bill the auto amount is the receivable total less rebate use; when
                // the check reports a non-negative unreceived amount, that amount plus the old
                // used amounts of type 2 rows replaces it. The used amount is then taken off.
                // Example: unreceived 80, old type 2 use 20 and bill 0 give auto 100.
                if ("ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName())) {
                    //返利使用金额
                    BigDecimal sumRebateUsedAmount = getRebateSumUsedAmount(billDynObj);
                    //自动使用金额
                    BigDecimal autoUsedAmount = billDynObj.getBigDecimal("sumreceivableamount").subtract(sumRebateUsedAmount);
                    if (orderRecCheckResult.getUnRecAmount().compareTo(BigDecimal.ZERO) >= 0) {
                        BigDecimal oldUsedAmount = recEntryColl.stream().filter(obj -> "2".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
                                .map(obj -> obj.getBigDecimal("oldusedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        autoUsedAmount = orderRecCheckResult.getUnRecAmount().add(oldUsedAmount);
                    }
                    autoUsedAmount = autoUsedAmount.subtract(usedAmount);
                    recEntryDynObj.set("autouserebateamount", autoUsedAmount);
                } else {
                    // On a normal order the auto amount is the unreceived amount less used, not
                    // below zero. Example: unreceived 300 and bill 100 give 200.
                    BigDecimal sumUnRecAmount = orderRecCheckResult.getUnRecAmount().subtract(usedAmount);
                    sumUnRecAmount = sumUnRecAmount.compareTo(BigDecimal.ZERO) >= 0 ? sumUnRecAmount : BigDecimal.ZERO;
                    //自动抵扣返利
                    recEntryDynObj.set("autouserebateamount", sumUnRecAmount);
                }
                recEntryDynObj.set("usedamount", usedAmount);
            } else {
                // Not received: both amounts are cleared.
                recEntryDynObj.set("autouserebateamount", BigDecimal.ZERO);
                recEntryDynObj.set("usedamount", BigDecimal.ZERO);
            }
            BigDecimal availableBalanceAmount = orderRecCheckResult.getAvailableBalanceAmount();
            BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
            // When received with a positive bill and used amount the tip says the balance is
            // enough. When not received and the bill is positive, the tip gives bill − available
            // balance, rounded to currency precision, as the sum still to pay. Example: bill 500
            // and available 320.456 at precision 2 give 179.54.
            if (isEnough) {
                if (billAmount.compareTo(BigDecimal.ZERO) > 0) {
                    recEntryDynObj.set("tipmsg", recEntryDynObj.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) > 0 ? ResManager.loadKDString("余额充足", "SaleOrderHelper_0", "occ-ocbsoc-business") : "");
                } else {
                    recEntryDynObj.set("tipmsg", "");
                }
                recEntryDynObj.set("isenough", Boolean.TRUE);
            } else {
                if (billAmount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal diffAmount = billAmount.subtract(availableBalanceAmount).setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                    String tipMsg = MessageFormat.format(ResManager.loadKDString("订单超额，至少还需打款{0}元", "SaleOrderHelper_1", "occ-ocbsoc-business"), diffAmount);
                    recEntryDynObj.set("tipmsg", tipMsg);
                } else {
                    recEntryDynObj.set("tipmsg", "");
                }
                recEntryDynObj.set("isenough", Boolean.FALSE);
            }
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            BigDecimal closeUsedAmount = recEntryDynObj.getBigDecimal("closeusedamount");
            recEntryDynObj.set("actualusedamount", usedAmount.subtract(closeUsedAmount));
            break;
        }

        // Totals are recomputed from the rows through calcualteSumUnRecAmount.
        calcualteSumUnRecAmount(billDynObj);
        //审核更新现金折扣分摊
        String billStatus = DynamicObjectUtils.getString(billDynObj, "billstatus");
        // Discounts are re-spread only for a submitted order whose check result has the audit
        // control time, or for a change bill that is submitted or audited. Old discount rows on
        // the fixed account are removed first; new ones are built only when the check status is
        // PAYMENT.
        boolean isNormalBill = StatusEnum.SUBMIT.getValue().equals(billStatus)
                && ControlTimeEnum.AUDIT.equals(orderRecCheckResult.getUpdateMoneyTime());
        boolean isChangeBill = (StatusEnum.SUBMIT.getValue().equals(billStatus)
                || StatusEnum.AUDIT.getValue().equals(billStatus))
                && "ocbsoc_xsaleorder".equals(billDynObj.getDynamicObjectType().getName());
        if (isNormalBill || isChangeBill) {
            DynamicObjectCollection recDiscountEntryColl = billDynObj.getDynamicObjectCollection("recdiscountentry");
            List<DynamicObject> paymentList = recDiscountEntryColl.stream().filter(o -> 1176015964144286720L == o.getLong("recaccounttypeid_id")).collect(Collectors.toList());
            if (!CommonUtils.isNull(recDiscountEntryColl) && !CommonUtils.isNull(paymentList)) {
                recDiscountEntryColl.removeAll(paymentList);
            }
            if (RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                List<DynamicObject> recPaymentEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("usedamount").compareTo(BigDecimal.ZERO) != 0
                        && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                //分摊信用金
                setEntryRecDiscountByOrderLineType(billDynObj, recPaymentEntryList, true, false);
                //自动抵扣返利
                List<DynamicObject> recEntryList = recEntryColl.stream().filter(o -> o.getBigDecimal("autouserebateamount").compareTo(BigDecimal.ZERO) != 0
                        && DynamicObjectUtils.getPkValue(o, "receiptoffsetid") == 1026781817216422912L).collect(Collectors.toList());
                autoCalRecEntryUseAmount(billDynObj, recEntryList, true);
            }
        }
    }

    /**
     * @method:createDefaultPaymentRec
     * @description 新增默认期初收款行
     * @param recEntryColl - 期初收款分录
     * @param orderRecCheckResult - 返利信息
     * @return void
     */
    private static void createDefaultPaymentRec(DynamicObjectCollection recEntryColl, OrderRecCheckResult orderRecCheckResult) {

        // The first offset from SaleOrderBusinessHelper and its money account are the fallback; if
        // the list holds the fixed offset id, that id with the fixed account id is used instead.
        // Nothing is added unless both ids are positive.
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getPaymentReceiptOffsetDynObjColl();
        if (!CommonUtils.isNull(offsetDynObjColl)) {
            long receiptOffsetId = DynamicObjectUtils.getPkValue(offsetDynObjColl.get(0));
            long accountTypeId = DynamicObjectUtils.getPkValue(offsetDynObjColl.get(0), "moneyaccountid");
            for (DynamicObject offsetDynObj : offsetDynObjColl) {
                if (1026781817216422912L == offsetDynObj.getLong("id")) {
                    receiptOffsetId = offsetDynObj.getLong("id");
                    accountTypeId = 1176015964144286720L;
                    break;
                }
            }
            if (receiptOffsetId > 0 && accountTypeId > 0) {
                DynamicObject recEntryDynObj = new DynamicObject(recEntryColl.getDynamicObjectType());
                // The new row gets a generated id, a seq after the last row, loaded offset and
                // account objects, and used and auto amounts both equal to the check's used
                // amount.
                recEntryDynObj.set("id", DB.genLongId(recEntryDynObj.getDataEntityType().getAlias()));
                recEntryDynObj.set("seq", recEntryColl.size() + 1);
                recEntryDynObj.set("receiptoffsetid", BusinessDataServiceHelper.loadSingle(receiptOffsetId, "ocdbd_receiptoffset"));
                recEntryDynObj.set("accounttypeid", BusinessDataServiceHelper.loadSingle(accountTypeId, "ocdbd_incentiveaccount"));
                recEntryDynObj.set("usedamount", orderRecCheckResult.getUsedAmount());
                recEntryDynObj.set("autouserebateamount", orderRecCheckResult.getUsedAmount());
                recEntryColl.add(recEntryDynObj);
            }
        }
    }

    /**
     * @method:getSaleOrderEntryIdList
     * @description 获取订单行id：关闭时取未关闭的行，解除关闭时取已关闭的行
     * @param billDynObjs - 订单单据列表
     * @param isClose - 是否关闭
     * @return List<Long>
     */
    private static List<Long> getSaleOrderEntryIdList(DynamicObject[] billDynObjs, boolean isClose) {
        List<Long> orderEntryIdList = new ArrayList<>(billDynObjs.length * 30);
        for (DynamicObject billDynObj : billDynObjs) {
            // Close takes lines whose status is not CLOSED, including empty status; unclose takes
            // lines that are CLOSED. Ids from all orders are merged into one list.
            List<Long> entryIdList = billDynObj.getDynamicObjectCollection("itementry").stream().filter(o -> isClose ? !CloseStatus.CLOSED.toString().equals(o.getString("entryclosestatus"))
                    : CloseStatus.CLOSED.toString().equals(o.getString("entryclosestatus"))).map(o -> o.getLong("id")).collect(Collectors.toList());
            orderEntryIdList.addAll(entryIdList);
        }
        return orderEntryIdList;
    }

    /**
     * @method:getSaleOrderIdList
     * @description 获取订单id
     * @param billDynObjs - 订单单据列表
     * @return List<Long>
     */
    private static List<Long> getSaleOrderIdList(DynamicObject[] billDynObjs) {
        List<Long> orderIdList = new ArrayList<>(billDynObjs.length);
        // Ids come in array order and bind the order-id IN lists in updateSaleOrderCloseStatus.
        for (DynamicObject billDynObj : billDynObjs) {
            orderIdList.add(billDynObj.getLong("id"));
        }
        return orderIdList;
    }

}
