/*
 * Static helpers for delivery records (ocbsoc_delivery_record): they create and delete logistics
 * records, register lots and serial main files through remote ococic services, check whether
 * outbound bills can be unaudited, and sign records automatically, in bulk or one serial at a
 * time. Lot and serial creation form a chain: batchCreateItemLot returns a map keyed
 * "lotnumber_entryid", batchCreateItemSnMainFile reads that map to link serials to lots, and
 * setDeliveryBillSnMainFile writes the returned serial ids back onto the serial rows. The only
 * shared state is the logger. Most methods change the DynamicObjects passed in, and the caller
 * saves them, except where a method saves or runs an operation itself.
 */
package kd.occ.ocbsoc.business.handle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.MoveDirectEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * Holds only static methods. Callers pass in loaded delivery records, and the methods fill, save,
 * sign or delete them through platform services and remote ococic calls.
 */
public class DeliveryRecordHandler {

    /**
     * Shared by all static methods. Used to log unaudit failures and auto-sign save failures.
     */
    private static Log logger = LogFactory.getLog(DeliveryRecordHandler.class);

    /**
     * The private constructor stops instances, so every member is reached statically.
     */
    private DeliveryRecordHandler() {

    }


    /**
     * @Description 批量删除物流详情
     * @Param deliveryIdList
     */
    public static void batchDeleteLogisticRecord(List<Long> deliveryIdList) {
        // A null or empty id list returns at once, so no delete runs with an empty filter value.
        if (CommonUtils.isNull(deliveryIdList)) {
            return;
        }
        // Only logistics records that carry both the delivery-record source type and the
        // sale-order source entity are matched. These are the same two values that
        // batchCreateLogisticRecord writes, so this removes exactly what that method created for
        // these deliveries.
        QFilter filter = new QFilter("deliveryid", "in", deliveryIdList);
        filter.and(new QFilter("sourcebilltypeid", "=", "ocbsoc_delivery_record"));
        filter.and(new QFilter("srcbillentity", "=", "ocbsoc_saleorder"));
        DeleteServiceHelper.delete("ocdbd_logisticrecord", filter.toArray());
    }


    /**
     * @Description 创建物流信息
     * @Param deliveryDynObjList
     * @return
     */
    public static OperationResult batchCreateLogisticRecord(List<DynamicObject> deliveryDynObjList) {
        // Returns null, not an empty result, for empty input, so callers must check for null
        // before reading the result.
        if (CommonUtils.isNull(deliveryDynObjList)) {
            return null;
        }
        // The size is only a starting capacity: one delivery can yield zero records (no logistics
        // number) or several (one per source sale order).
        List<DynamicObject> logisticRecordList = new ArrayList<>(deliveryDynObjList.size());
        long userId = RequestContext.get().getCurrUserId();
        Date nowDate = KDDateUtils.now();
        for (DynamicObject deliveryDynObj : deliveryDynObjList) {
            String logisticNo = deliveryDynObj.getString("logisticno");
            if (StringUtils.isNull(logisticNo)) {
                continue;
            }
            // Detail rows are grouped by their source sale order id. For example, a delivery whose
            // three rows come from orders 11, 11 and 12 produces two logistics records, one for
            // srcbillid 11 and one for 12, both with the same logistics number and company.
            Map<Long, List<DynamicObject>> deliveryDynMap = deliveryDynObj
                    .getDynamicObjectCollection("deliverydetail").stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("mainbillid")));
            // Each group becomes one new logistics record, created already audited and stamped
            // with the current user and a single shared timestamp.
            for (Map.Entry<Long, List<DynamicObject>> mapEntry : deliveryDynMap.entrySet()) {
                DynamicObject logisticRecordDynObj = BusinessDataServiceHelper
                        .newDynamicObject("ocdbd_logisticrecord");
                logisticRecordDynObj.set("deliveryid", deliveryDynObj.getPkValue());
                logisticRecordDynObj.set("sourcebilltypeid_id", "ocbsoc_delivery_record");
                logisticRecordDynObj.set("billstatus", StatusEnum.AUDIT.getValue());
                logisticRecordDynObj.set("creator_id", userId);
                logisticRecordDynObj.set("modifier_id", userId);
                logisticRecordDynObj.set("auditor_id", userId);
                logisticRecordDynObj.set("createtime", nowDate);
                logisticRecordDynObj.set("modifytime", nowDate);
                logisticRecordDynObj.set("auditdate", nowDate);
                logisticRecordDynObj.set("srcbillentity_id", "ocbsoc_saleorder");
                logisticRecordDynObj.set("srcbillid", mapEntry.getKey());
                // groupingBy only makes a group when it has a row, so get(0) always exists. The
                // order number is read from the first row of the group.
                logisticRecordDynObj.set("srcbillno", mapEntry.getValue().get(0).getString("mainbillnumber"));
                logisticRecordDynObj.set("logisticcomp_id",
                        DynamicObjectUtils.getPkValue(deliveryDynObj, "logisticcomp"));
                logisticRecordDynObj.set("logisticno", logisticNo);
                logisticRecordDynObj.set("phone", deliveryDynObj.getString("phone"));
                logisticRecordList.add(logisticRecordDynObj);
            }
        }
        // The returned result is a fresh one, not the save result. On success it carries no
        // entries, and on failure it carries one error per built record, added by addErrorInfo.
        OperationResult operationResult = new OperationResult();
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ocdbd_logisticrecord",
                logisticRecordList.toArray(new DynamicObject[logisticRecordList.size()]),
                CommonUtils.getOperateOption(true));
        // A failed save is reported against every record in the batch with the same combined
        // message, because the save result is not matched back to single records.
        if (!saveResult.isSuccess()) {
            addErrorInfo(logisticRecordList, operationResult, CommonUtils.getErrDetail(saveResult));
        }
        return operationResult;
    }

    /**
     * Adds one Error-level entry per logistics record, keyed by the record's deliveryid, so a
     * caller can map failures back to delivery records. An empty or null list adds nothing.
     */
    private static void addErrorInfo(List<DynamicObject> billDynObjList, OperationResult operationResult,
                                     String errorMsg) {
        if (CommonUtils.isNull(billDynObjList)) {
            return;
        }
        for (DynamicObject dynObj : billDynObjList) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("createlogisticrecord_error", ErrorLevel.Error,
                    dynObj.getLong("deliveryid"));
            errorInfo.setMessage(errorMsg);
            operationResult.addErrorInfo(errorInfo);
        }
    }

    /**
     * @Description 要货出库单是否可以弃审
     * @Param imSaleOutBillIds
     * @return
     */
    public static Map<String, Object> isSaloutbillUnaudit(List<Long> imSaleOutBillIds) {
        // Starts as {result: TRUE}. It is returned unchanged when no delivery record points at the
        // given outbound bills, or after the unsigned records and their lots and serials are
        // deleted.
        Map<String, Object> map = new HashMap<>(3);
        map.put("result", Boolean.TRUE);
        TXHandle newTx = null;
        try {
            // The work runs in a new transaction, separate from the caller's. Every exception
            // below marks it for rollback, and the finally block closes it on every path,
            // including the early return.
            newTx = TX.requiresNew();
            QFilter qfilter = new QFilter("deliverydetail.srcbillid", "in", imSaleOutBillIds);
            // Loads every delivery record whose detail rows reference any of the given outbound
            // bill ids, with only the fields needed for the status check.
            DynamicObject[] records = BusinessDataServiceHelper.load("ocbsoc_delivery_record", "id,billno,billstatus,deliverydetail.srcbillid", qfilter.toArray());
            if (records == null || records.length == 0) {
                // Returning here still runs the finally block, so the new transaction is closed.
                return map;
            }
            Set<Long> billIds = new HashSet<>(records.length);
            List<Long> lotbillIds = new ArrayList<>(records.length);
            for (DynamicObject record : records) {
                String signstatus = record.getString("billstatus");
                // Records in status C or D block the unaudit, and the message raised for them says
                // the records are signed. Records in any other status are queued for deletion.
                if ("C".equalsIgnoreCase(signstatus) || "D".equalsIgnoreCase(signstatus)) {
                    // Only the first detail row's srcbillid is recorded as the blocking bill, even
                    // if a record spans several bills.
                    billIds.add(record.getDynamicObjectCollection("deliverydetail").get(0).getLong("srcbillid"));
                } else {
                    // These record ids drive the delete operation, the lot deletion and the serial
                    // deletion below.
                    lotbillIds.add(record.getLong("id"));
                }
            }
            // If any record is blocked, nothing is deleted. The exception thrown here is caught by
            // the outer catch, which rolls back and rethrows it as a new KDBizException with the
            // same message.
            if (billIds.size() > 0) {
                map.put("result", Boolean.FALSE);
                map.put("billIds", billIds.toArray());
                map.put("msg", ResManager.loadKDString("下推[要货订单]发货记录已签收", "DeliveryRecordHandler_0", "occ-ocbsoc-business"));
                logger.error("下推[要货订单]发货记录已签收");
                throw new KDBizException(ResManager.loadKDString("下推[要货订单]发货记录已签收", "DeliveryRecordHandler_0", "occ-ocbsoc-business"));
            }
            try {
                // Deletes through the platform delete operation, so its validations apply. The
                // inner catch wraps any failure, including the KDBizException thrown from inside
                // this block, in a message that says the delivery records could not be deleted.
                OperationResult oResult = OperationServiceHelper.executeOperate("delete", "ocbsoc_delivery_record",
                        lotbillIds.toArray(), OperateOption.create());
                if (oResult != null && !oResult.isSuccess()) {
                    // The error texts are joined with ";" after the operation's own message. For
                    // example, message "x" with errors "a" and "b" gives "x;a;b". An exception is
                    // thrown only when the joined text is non-empty.
                    String msg = "";
                    List<IOperateInfo> errorInfoList = oResult.getAllErrorOrValidateInfo();
                    if (errorInfoList != null && errorInfoList.size() > 0) {
                        for (IOperateInfo errorInfo : errorInfoList) {
                            msg = String.join(";", msg, errorInfo.getMessage());
                        }
                    }
                    msg = String.join("", oResult.getMessage(), msg);
                    map.put("resultMsg", msg);
                    // A failed result whose joined message is empty does not throw, so execution
                    // continues to the lot and serial deletion.
                    if (StringUtils.isNotEmpty(msg)) {
                        logger.error(msg);
                        throw new KDBizException(msg);
                    }
                }
            } catch (Exception e) {
                //删除失败
                throw new KDBizException(MessageFormat
                        .format(ResManager.loadKDString("全渠道云[要货订单]删除发货记录失败：{0}", "DeliveryRecordHandler_10", "occ-ocbsoc-business"), e.getMessage()));
            }
            //删除锁批
            DispatchServiceHelper.invokeBizService("occ", "ococic", "LotService", "deleteLot",
                    new Object[]{lotbillIds, "ocbsoc_delivery_record"});
            //删除序列号
            DispatchServiceHelper.invokeBizService("occ", "ococic", "SnMainFileService", "deleteSnMainFile",
                    new Object[]{lotbillIds, "ocbsoc_delivery_record"});
        } catch (Exception e) {
            // The rollback covers only what this new transaction did. The exception is rethrown as
            // a KDBizException carrying only the message.
            if (newTx != null) {
                newTx.markRollback();
            }
            throw new KDBizException(e.getMessage());
        } finally {
            // Closing the handle commits the transaction unless it was marked for rollback above.
            if (newTx != null) {
                newTx.close();
            }
        }
        // This point is reached only when nothing was blocked and every step succeeded, so the map
        // still holds result TRUE.
        return map;
    }

    /**
     * 功能描述： 批量生成锁批
     */
    public static Map<Object, Object> batchCreateItemLot(List<DynamicObject> deliverList) {
        // A null or empty list, or a list whose detail rows have no lot numbers, yields an empty
        // map, and no remote call is made.
        if (deliverList != null && deliverList.size() > 0) {
            List<JSONObject> lotJsonObjList = new ArrayList<>(16);
            for (DynamicObject dynamicObject : deliverList) {
                getItemLotJsonList(lotJsonObjList, dynamicObject);
            }
            // Skips the remote saveLot call when no detail row has a lot number.
            if (lotJsonObjList.size() == 0) {
                return new HashMap<>(0);
            }
            // saveLot receives every lot JSON from all records in a single call. It is expected to
            // echo back lotnumber and billentryid, plus the new lotid, for each lot.
            List<JSONObject> resultJsons =
                    (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic", "LotService", "saveLot", new Object[]{lotJsonObjList});
            if (resultJsons != null && resultJsons.size() != 0) {
                // The key format "lotnumber_billentryid" must match the key built in
                // getItemSnmainJsonList. For example, lot "L01" on entry 123 becomes "L01_123".
                // Two results with the same key make Collectors.toMap throw.
                return resultJsons.stream()
                        .collect(Collectors.toMap(i -> i.get("lotnumber") + "_" + i.get("billentryid"), i -> i.get("lotid")));
            }
            return new HashMap<>(0);
        }
        return new HashMap<>(0);
    }

    /**
     * @param lotJsonObjList
     * @param deliverRecord
     * @return java.util.List<com.alibaba.fastjson.JSONObject>
     * @description 将发货记录的分录行转换为锁批JSONList
     */
    private static List<JSONObject> getItemLotJsonList(List<JSONObject> lotJsonObjList, DynamicObject deliverRecord) {
        // Appends to the caller's list and returns that same list. Rows with an empty lot number
        // produce no JSON. A null record or empty detail leaves the list unchanged.
        if (deliverRecord != null) {
            DynamicObjectCollection deliveryDetails = deliverRecord.getDynamicObjectCollection("deliverydetail");
            if (deliveryDetails == null || deliveryDetails.size() == 0) {
                return lotJsonObjList;
            }
            for (DynamicObject deliveryDetail : deliveryDetails) {
                if (StringUtils.isEmpty(deliveryDetail.getString("lotnumber"))) {
                    continue;
                }
                JSONObject jsonobj = new JSONObject();
                jsonobj.put("number", deliveryDetail.get("lotnumber"));
                jsonobj.put("scmlotid", deliveryDetail.get("scmlot"));
                jsonobj.put("scmlotid", deliveryDetail.get("scmlot_id"));

                jsonobj.put("itemid", deliveryDetail.get("item_id"));
                jsonobj.put("materialid", deliveryDetail.get("material_id"));
                jsonobj.put("auxptyid", deliveryDetail.get("auxpty_id"));
                jsonobj.put("productdate", deliveryDetail.get("producedate"));
                jsonobj.put("expiredate", deliveryDetail.get("expirydate"));
                // Every lot is sent with the source move direction and the delivery-record entity
                // id. isSaloutbillUnaudit later uses that same entity id to delete these lots.
                jsonobj.put("movedirect", MoveDirectEnum.MOVEDIRECT_SRC.getValue());
                jsonobj.put("billentityid", "ocbsoc_delivery_record");
                jsonobj.put("billno", deliverRecord.get("billno"));
                jsonobj.put("billdate", deliverRecord.get("createtime"));
                jsonobj.put("qty", deliveryDetail.get("deliverqty"));
                jsonobj.put("unit", deliveryDetail.get("unit_id"));

                jsonobj.put("billid", deliverRecord.get("id"));
                jsonobj.put("billentryid", deliveryDetail.get("id"));
                // billid and billentryid tie each lot to its record and detail row. billentryid is
                // also echoed back to build the lot map key.
                jsonobj.put("channelid", deliveryDetail.get("orderchannelid.id"));
                lotJsonObjList.add(jsonobj);
            }
        }
        return lotJsonObjList;
    }


    /**
     * 功能描述： 批量生成主序列号档案
     */
    public static Map<Object, Object> batchCreateItemSnMainFile(List<DynamicObject> deliverList,
                                                                Map<Object, Object> lotMap) {
        // Expects lotMap from batchCreateItemLot, because each detail row's lot id is looked up
        // there by the same "lotnumber_entryid" key. Returns a map from serial number to serial
        // main file id, or an empty map when no serial needs creating.
        if (deliverList != null && deliverList.size() > 0) {
            List<JSONObject> jsonObjList = new ArrayList<>(16);
            for (DynamicObject dynamicObject : deliverList) {
                // Besides collecting JSON, this call writes the lot id into each detail row's
                // ociclot field.
                getItemSnmainJsonList(dynamicObject, lotMap, jsonObjList);
            }
            if (jsonObjList.size() == 0) {
                return new HashMap<>(0);
            }
            // saveSnMainFile receives all serials from all records in a single call. Serials are
            // created in the ONWAY status.
            List<JSONObject> resultJsons = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
                    "SnMainFileService", "saveSnMainFile", new Object[]{jsonObjList});
            if (resultJsons != null && resultJsons.size() != 0) {
                // The result is keyed by serial number. setDeliveryBillSnMainFile matches serial
                // rows by the serialnumber field against these keys, so serial numbers must be
                // unique within one batch, or toMap throws.
                return resultJsons.stream()
                        .collect(Collectors.toMap(i -> i.get("snmainfilenumber"), i -> i.get("snmainfileid")));
            }
            return new HashMap<>(0);
        }
        return new HashMap<>(0);
    }

    /**
     * @param deliverRecord
     * @param lotMap
     * @param jsonObjList
     * @return java.util.List<com.alibaba.fastjson.JSONObject>
     * @description 将发货记录序列号转换为JSONList
     */
    private static List<JSONObject> getItemSnmainJsonList(DynamicObject deliverRecord, Map<Object, Object> lotMap,
                                                          List<JSONObject> jsonObjList) {
        // Appends to and returns the caller's list. Each detail row gets its ociclot set, even
        // rows with no serial rows.
        if (deliverRecord != null) {
            DynamicObjectCollection deliveryDetails = deliverRecord.getDynamicObjectCollection("deliverydetail");
            if (deliveryDetails == null || deliveryDetails.size() == 0) {
                return jsonObjList;
            }
            for (DynamicObject deliveryDetail : deliveryDetails) {
                // Builds the same key format used by batchCreateItemLot, so a row's lot id is
                // found only if its lot number was sent in that call. Otherwise lotMap.get returns
                // null, and null is set.
                String lotKey = deliveryDetail.getString("lotnumber") + "_" + deliveryDetail.get("id");
                deliveryDetail.set("ociclot", lotMap.get(lotKey));
                DynamicObjectCollection subentrys = deliveryDetail.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentry : subentrys) {
                    // Serial rows that already reference a serial main file are skipped, so
                    // calling this again does not register the same serial twice.
                    if (subentry.getDynamicObject("ocicserialid") == null) {
                        JSONObject jsonobj = new JSONObject();
                        jsonobj.put("number", subentry.get("serialnumber"));
                        jsonobj.put("materialid", deliveryDetail.get("material_id"));
                        jsonobj.put("itemid", deliveryDetail.get("item_id"));
                        jsonobj.put("snstatus", SnStatusEnum.ONWAY.getValue());
                        jsonobj.put("scmsnid", subentry.get("scmserialid"));
                        // The serial is linked to the lot created for its detail row. Both the lot
                        // id and the lot number are sent.
                        jsonobj.put("lotid", lotMap.get(lotKey));
                        jsonobj.put("lotnum", deliveryDetail.get("lotnumber"));
                        jsonobj.put("auxptyid", deliveryDetail.get("auxpty_id"));
                        jsonobj.put("productdate", deliveryDetail.get("producedate"));
                        jsonobj.put("effectivedate", deliveryDetail.get("expirydate"));
                        jsonobj.put("movedirect", MoveDirectEnum.MOVEDIRECT_SRC.getValue());
                        jsonobj.put("billentityid", "ocbsoc_delivery_record");
                        jsonobj.put("billno", deliverRecord.get("billno"));
                        jsonobj.put("billdate", deliverRecord.get("createtime"));
                        jsonobj.put("movedate", deliverRecord.get("createtime"));
                        jsonobj.put("billid", deliverRecord.get("id"));
                        jsonobj.put("billentryid", deliveryDetail.get("id"));
                        jsonobj.put("channelid", deliveryDetail.get("orderchannelid.id"));
                        jsonObjList.add(jsonobj);
                    }
                }
            }
        }
        return jsonObjList;
    }

    /**
     * 功能描述： 填充发货记录序列号
     */
    public static void setDeliveryBillSnMainFile(List<DynamicObject> deliverList, Map<Object, Object> snMainMap) {
        // Writes the serial main file ids returned by batchCreateItemSnMainFile onto the serial
        // rows in memory. Saving is left to the caller.
        if (deliverList == null || deliverList.size() == 0) {
            return;
        }
        for (DynamicObject deliverRecord : deliverList) {
            DynamicObjectCollection deliveryDetails = deliverRecord.getDynamicObjectCollection("deliverydetail");
            if (deliveryDetails == null || deliveryDetails.size() == 0) {
                continue;
            }
            for (DynamicObject deliveryDetail : deliveryDetails) {
                DynamicObjectCollection subentrys = deliveryDetail.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentry : subentrys) {
                    // Looks up by serial number. Rows whose number is missing from the map keep
                    // their current ocicserialid.
                    Object snMainFileObj = snMainMap.get(subentry.get("serialnumber"));
                    if (snMainFileObj != null) {
                        subentry.set("ocicserialid", snMainFileObj);
                    }
                }
            }
        }
    }


    /**
     * 自动签收发货记录
     */
    public static final void autoSignOrder() {
        //获取所有定义公司参数-销售公司 签收参数
        DynamicObjectCollection saleOrgAutoSign = CustomerParamsUtil.getAutoSignOverTime();
        // Nothing runs unless at least one sales org has an auto-sign parameter. The record query
        // below is limited to those orgs.
        if (saleOrgAutoSign != null && !saleOrgAutoSign.isEmpty()) {
            // In the timeout map built next, a negative signovertime becomes 24 hours, and when an
            // org appears twice the first entry wins. For example, -1 becomes 24, and 48 stays 48.
            List<Long> saleOrgIds = saleOrgAutoSign.stream().map(r -> r.getLong("saleorgid")).collect(Collectors.toList());
            //签收参数信息 key-销售组织 value-自动完成时间（负数转成24小时）
            Map<Long, Integer> autoSignTimeOutMap = saleOrgAutoSign.stream().collect(Collectors.toMap(
                    k -> k.getLong("saleorgid"),
                    v -> v.getInt("signovertime") < 0 ? 24 : v.getInt("signovertime"),
                    (r1, r2) -> r1));
            // Only records in status B or D are candidates.
            List<String> signStatus = new ArrayList<>();
            signStatus.add("B");
            signStatus.add("D");
            QFilter filter = new QFilter("billstatus", "in", signStatus);
            filter.and("closestatus", "=", "A");
            // Records already flagged as auto-signed are excluded. The flag is set before saving
            // below, so a record that saved once is not picked again on the next run.
            filter.and("isautosigndeliveryrecord", "=", false);
            filter.and("saleorgid", "in", saleOrgIds);
            // At most 100000 primary keys are read, newest ids first. Records beyond that cap wait
            // for a later run.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("ocbsoc_delivery_record", filter.toArray(), "id desc", 100000);
            List<Object[]> paramList = new ArrayList<>();
            // Records are loaded and processed 100 at a time. For example, 250 ids give the
            // batches [0,100), [100,200) and [200,250), and endIndex clips the last batch to the
            // list size.
            for (int i = 0; i < ids.size(); i += 100) {
                int endIndex = i + 100 > ids.size() ? ids.size() : i + 100;
                List<Object> subList = ids.subList(i, endIndex);
                // deliveryRecordList 本次循环需要处理的所有记录
                DynamicObject[] deliveryRecordList = BusinessDataServiceHelper.load(
                        subList.toArray(),
                        MetadataServiceHelper.getDataEntityType("ocbsoc_delivery_record"));
                // canSignRecordList 可以签收的发货记录（超出设置时间的记录）
                List<DynamicObject> canSignRecordList = new ArrayList<>();
                // A record is signable when its org has a timeout, its creation time plus that
                // many hours is before now, and its detail collection is not null.
                for (DynamicObject deliveryRecord : deliveryRecordList) {
                    long saleOrgId = deliveryRecord.getLong("saleorgid_id");
                    Date createTime = deliveryRecord.getDate("createtime");
                    LocalDateTime createLocal = DateUtil.date2Local(createTime);
                    if (autoSignTimeOutMap.containsKey(saleOrgId)) {
                        // Uses strict before-now. A record created at 08:00 with a 24-hour timeout
                        // becomes signable only after 08:00 the next day.
                        if (createLocal.plusHours(autoSignTimeOutMap.get(saleOrgId)).compareTo(LocalDateTime.now()) < 0) {
                            DynamicObjectCollection entryList = deliveryRecord.getDynamicObjectCollection("deliverydetail");
                            // Each detail row gets its sign quantities filled first: whatever is
                            // neither purchased-in nor refused, in the row's unit, base unit and
                            // assist unit.
                            if (entryList != null) {
                                for (DynamicObject entryDynObj : entryList) {
                                    setThisSignBotpQty(entryDynObj);
                                }
                                // The flag is set in memory and is persisted only by the save
                                // below. If the save fails, the record stays eligible for the next
                                // run.
                                deliveryRecord.set("isautosigndeliveryrecord", true);
                                canSignRecordList.add(deliveryRecord);
                            }
                        }
                    }
                }
                if (!canSignRecordList.isEmpty()) {
                    OperateOption operateOption = CommonUtils.getOperateOption();
                    // The save runs first, so the computed sign quantities and the flag are stored
                    // before signing. If the save fails, the whole batch is only logged, and no
                    // sign runs and no reason is stored.
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                            "ocbsoc_delivery_record", canSignRecordList.toArray(new DynamicObject[canSignRecordList.size()]),
                            operateOption);
                    Map<Object, String> failReasonMap = new HashMap<>();
                    if (!saveResult.isSuccess()) {
                        logger.info("自动签收保存发货记录失败：" + OperationResultUtil.getErrorInfoMsg(saveResult));
                    } else {
                        // Strict validation is switched on only for the sign operation, on the
                        // same option object used for the save.
                        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
                        OperationResult signResult = OperationServiceHelper.executeOperate("sign", "ocbsoc_delivery_record",
                                canSignRecordList.toArray(new DynamicObject[canSignRecordList.size()]), operateOption);
                        // Sign failures are collected per primary key. A later error for the same
                        // record replaces an earlier one in the map.
                        if (!signResult.isSuccess()) {
                            List<OperateErrorInfo> errorMsgInfo = signResult.getAllErrorInfo();
                            for (OperateErrorInfo errorInfo : errorMsgInfo) {
                                // Reasons are cut to the first 255 characters. For example, a
                                // 300-character message is stored as its first 255.
                                failReasonMap.put(errorInfo.getPkValue(), errorInfo.getMessage().length() > 255 ? errorInfo.getMessage().substring(0, 255) : errorInfo.getMessage());
                            }
                        }
                        // The [reason, pk] pairs from every batch are collected here and written
                        // in one batch update after the loop.
                        if(!CollectionUtils.isEmpty(failReasonMap)){
                            paramList.addAll(failReasonMap.entrySet().stream().map(r->new Object[]{r.getValue(), r.getKey()}).collect(Collectors.toList()));
                        }
                    }
                }
            }
            if(paramList != null && !paramList.isEmpty()){
                // The failure reasons are written by direct SQL rather than through a save
                // operation. The parameter order matches the placeholders: reason first, then
                // record id.
                DB.executeBatch(DBRoute.of("drp"),"UPDATE T_OCBSOC_DELIVERYRECORD SET FAUTOSIGNFAILRESON = ? WHERE FRECORDID = ? ", paramList);
            }
        }
    }

    /**
     * Sets the quantity to sign as deliverqty minus joinpurinqty minus refuseqty. For example, 10
     * - 3 - 2 = 5, which is written both as thissignqty and as thissignbotpqty.
     */
    private static void setThisSignBotpQty(DynamicObject entryDynObj) {
        BigDecimal thissignbaseqty = BigDecimal.ZERO;
        BigDecimal thissignassistqty = BigDecimal.ZERO;
        BigDecimal deliverqty = entryDynObj.getBigDecimal("deliverqty");
        BigDecimal signqty = entryDynObj.getBigDecimal("joinpurinqty");
        BigDecimal refuseqty = entryDynObj.getBigDecimal("refuseqty");
        BigDecimal thissignqty = deliverqty.subtract(signqty).subtract(refuseqty);
        entryDynObj.set("thissignqty", thissignqty);
        entryDynObj.set("thissignbotpqty", thissignqty);
        DynamicObject materialObj = entryDynObj.getDynamicObject("material");
        // A missing material passes id 0 to the unit conversion.
        long materialId = materialObj != null ? materialObj.getLong("id") : 0;
        Long unitId = entryDynObj.getLong(String.join("_", "unit", "id"));
        Long baseunitId = entryDynObj.getLong(String.join("_", "baseunit", "id"));
        Long assistunitId = entryDynObj.getLong(String.join("_", "assistunit", "id"));
        // Base and assist quantities stay zero unless both the source and target unit ids are set.
        // In that case the 5 from the example is converted with the material's unit rules.
        if (unitId > 0 && baseunitId > 0) {
            thissignbaseqty = UnitConvertHelper.calculateDestQty(thissignqty, materialId, unitId, baseunitId);
        }
        entryDynObj.set("thissignbaseqty", thissignbaseqty);
        if (unitId > 0 && assistunitId > 0) {
            thissignassistqty = UnitConvertHelper.calculateDestQty(thissignqty, materialId, unitId, assistunitId);
        }
        entryDynObj.set("thissignassistqty", thissignassistqty);
    }


    /**
     * @Description 设置签收单据
     */
    public static void setSignData(DynamicObject[] deliveryDataArray) {
        // Prepares records for signing in memory. It fills a default warehouse and location where
        // a row has none, computes sign quantities, and preselects unsigned serial rows. Nothing
        // is saved here.
        if (deliveryDataArray == null || deliveryDataArray.length == 0) {
            return;
        }
        for (DynamicObject delivery : deliveryDataArray) {
            DynamicObjectCollection entryDynColl = delivery.getDynamicObjectCollection("deliverydetail");
            if (entryDynColl == null || entryDynColl.isEmpty()) {
                continue;
            }
            // Warehouses are looked up once per record, for the receiving channels of all its
            // rows.
            List<Long> channelIds = entryDynColl.stream().map(r -> r.getLong("orderchannelid_id")).collect(Collectors.toList());
            Map<Long, DynamicObject> stockMap = getDefaultStock(channelIds);
            // Locations are loaded only for the warehouses just chosen, keyed by warehouse id.
            Map<Long, DynamicObject> locationMap = getDefaultStockLocation(stockMap.values().stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
            for (DynamicObject entryDynObj : entryDynColl) {
                long recChannelId = entryDynObj.getLong("orderchannelid_id");
                // A row keeps its existing warehouse. A default is filled only when stockid_id is
                // 0 and the channel has at least one enabled, audited warehouse.
                if (stockMap.containsKey(recChannelId)) {
                    if (entryDynObj.getLong("stockid_id") == 0) {
                        entryDynObj.set("stockid", stockMap.get(recChannelId));
                        // A location is set only when the chosen warehouse uses locations. If that
                        // warehouse has no enabled location, locationMap yields null and the
                        // location stays empty.
                        if (stockMap.get(recChannelId).getBoolean("enablelocation")) {
                            entryDynObj.set("stockaddrid",
                                    locationMap.get(stockMap.get(recChannelId).getLong("id")));
                        }
                    }
                }
                // Any row still without a warehouse stops the whole call with an error naming the
                // channel. Rows already changed keep those changes.
                if (entryDynObj.getLong("stockid_id") == 0) {
                    String msg = String.format(ResManager.loadKDString("渠道%s未设置仓库，无法签收", "DeliveryRecordHandler_2", "occ-ocbsoc-business"), entryDynObj.getString("orderchannelid.name"));
                    throw new KDBizException(msg);
                }
                //设置签收数量
                setThisSignQty(entryDynObj);
                // The quantity fill above uses the same formula as setThisSignBotpQty. Here,
                // serial rows not yet signed are selected for signing, and signed rows are
                // deselected.
                DynamicObjectCollection snEntryList = entryDynObj.getDynamicObjectCollection("subentryentity");
                if (snEntryList != null && !snEntryList.isEmpty()) {
                    for (DynamicObject snEntry : snEntryList) {
                        if (snEntry.getBoolean("issign")) {
                            snEntry.set("isselect", false);
                        } else {
                            snEntry.set("isselect", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one enabled location per warehouse. The first one seen is kept unless a row flagged
     * isdefault comes later, and if several are flagged, the last flagged one wins.
     */
    private static Map<Long, DynamicObject> getDefaultStockLocation(Set<Long> stockIds) {
        // 筛选默认仓位列表
        Map<Long, DynamicObject> locationMap = new HashMap<>();
        QFilter filter = new QFilter("warehouseid", "in", stockIds);
        filter.and("enable", "=", Checked.YES.toString());
        String selectProperties = String.join(",", "id", "isdefault", "warehouseid");
        DynamicObject[] locationList = BusinessDataServiceHelper.load("ococic_location", selectProperties, filter.toArray());
        if (locationList != null && locationList.length > 0) {
            for (DynamicObject location : locationList) {
                // The first location for a warehouse fills its slot, and later ones replace it
                // only when flagged as default.
                if (!locationMap.containsKey(location.getLong("warehouseid_id"))
                        || location.getBoolean("isdefault")) {
                    locationMap.put(location.getLong("warehouseid_id"), location);
                }
            }
        }
        return locationMap;
    }

    /**
     * Picks one enabled, audited warehouse per owner channel, with the same rule as the location
     * lookup: the first one seen, replaced by any later one flagged isdefault.
     */
    private static Map<Long, DynamicObject> getDefaultStock(List<Long> channelIds) {
        //filter仓库列表，填充默认仓库
        Map<Long, DynamicObject> stockMap = new HashMap<>();
        QFilter filter = new QFilter("ownerchannelid", "in", channelIds);
        filter.and("status", "=", Status.AUDITED.toString());
        filter.and("enable", "=", Checked.YES.toString());
        String selectProperties = String.join(",", "id", "isdefault", "ownerchannelid", "enablelocation");
        DynamicObject[] stockInfoList = BusinessDataServiceHelper.load("ococic_warehouse", selectProperties, filter.toArray());
        if (stockInfoList != null && stockInfoList.length > 0) {
            for (DynamicObject stock : stockInfoList) {
                if (!stockMap.containsKey(stock.getLong("ownerchannelid_id"))
                        || stock.getBoolean("isdefault")) {
                    stockMap.put(stock.getLong("ownerchannelid_id"), stock);
                }
            }
        }
        return stockMap;
    }

    /**
     * Computes sign quantities the same way as setThisSignBotpQty: remaining = deliverqty -
     * joinpurinqty - refuseqty, then converted to base and assist units when both unit ids are
     * set, otherwise zero.
     */
    private static void setThisSignQty(DynamicObject entryDynObj){
        BigDecimal thissignbaseqty = BigDecimal.ZERO;
        BigDecimal thissignassistqty = BigDecimal.ZERO;
        BigDecimal deliverqty = entryDynObj.getBigDecimal("deliverqty");
        BigDecimal signqty = entryDynObj.getBigDecimal("joinpurinqty");
        BigDecimal refuseqty = entryDynObj.getBigDecimal("refuseqty");
        BigDecimal thissignqty = deliverqty.subtract(signqty).subtract(refuseqty);
        entryDynObj.set("thissignqty", thissignqty);
        entryDynObj.set("thissignbotpqty", thissignqty);
        DynamicObject materialObj = entryDynObj.getDynamicObject("material");
        long materialId = materialObj != null ? materialObj.getLong("id") : 0;
        Long unitId = entryDynObj.getLong(String.join("_","unit","id"));
        Long baseunitId = entryDynObj.getLong(String.join("_","baseunit","id"));
        Long assistunitId = entryDynObj.getLong(String.join("_","assistunit","id"));
        if (unitId > 0 && baseunitId > 0) {
            thissignbaseqty = UnitConvertHelper.calculateDestQty(thissignqty, materialId, unitId, baseunitId);
        }
        entryDynObj.set("thissignbaseqty",thissignbaseqty);
        if (unitId > 0 && assistunitId > 0) {
            thissignassistqty = UnitConvertHelper.calculateDestQty(thissignqty, materialId, unitId, assistunitId);
        }
        entryDynObj.set("thissignassistqty",thissignassistqty);
    }

    /**
     * Loads the full record by id and throws if it no longer exists. isCancel true sets status B,
     * and false sets status C.
     */
    public static void closeSignOperation(long deliveryRecordId, boolean isCancel) {
        DynamicObject deliveryRecord =
                BusinessDataServiceHelper.loadSingle(deliveryRecordId,
                        "ocbsoc_delivery_record");
        if (deliveryRecord == null) {
            throw new KDBizException(
                    ResManager.loadKDString("记录已被删除，操作失败", "DeliveryRecordHandler_3", "occ-ocbsoc-business"));
        }
        // 取消时置为B，否则置为C
        deliveryRecord.set("billstatus", isCancel ? "B" : "C");
        // update writes the loaded record back directly, without running a save operation's
        // validations.
        SaveServiceHelper.update(deliveryRecord);
    }

    /**
     * @Description 单个序列号签收操作
     * @Param deliveryRecord
     * @Param entryRowIndex
     * @Param subEntryRowIndex
     * @Param isCreateInStockBill
     */
    public static void singleSignSn(DynamicObject deliveryRecord, int entryRowIndex, int subEntryRowIndex, boolean isCreateInStockBill) {
        // Both indexes are zero-based. An index equal to or past the collection size is rejected
        // before get(), so the call fails with a business error instead of an index exception.
        DynamicObjectCollection deliveryDetail = deliveryRecord.getDynamicObjectCollection("deliverydetail");
        if (deliveryDetail == null || deliveryDetail.isEmpty()
                || deliveryDetail.size() <= entryRowIndex) {
            throw new KDBizException(ResManager.loadKDString("分录为空，操作失败", "DeliveryRecordHandler_4", "occ-ocbsoc-business"));
        }
        DynamicObject entryEntity = deliveryDetail.get(entryRowIndex);
        // Creating an inbound bill requires the detail row's close status to be B. The plain
        // mark-signed path has no such check.
        if (isCreateInStockBill && !"B".equals(entryEntity.getString("entryclosestatus"))) {
            throw new KDBizException(ResManager.loadKDString("分录行关闭状态不为已关闭状态，操作失败", "DeliveryRecordHandler_5", "occ-ocbsoc-business"));
        }
        DynamicObjectCollection subEntryEntity = entryEntity.getDynamicObjectCollection("subentryentity");
        if (subEntryEntity == null || subEntryEntity.isEmpty()
                || subEntryEntity.size() <= subEntryRowIndex) {
            throw new KDBizException(ResManager.loadKDString("未找到子分录，操作失败", "DeliveryRecordHandler_6", "occ-ocbsoc-business"));
        }
        DynamicObject subEntry = subEntryEntity.get(subEntryRowIndex);
        // A serial row already signed cannot be signed again on either path.
        if (subEntry == null || subEntry.getBoolean("issign")) {
            throw new KDBizException(ResManager.loadKDString("序列号行已签收，处理失败", "DeliveryRecordHandler_7", "occ-ocbsoc-business"));
        }
        // With isCreateInStockBill, an inbound bill is submitted and audited for this one serial
        // before the serial row is marked. If that fails, an exception stops the call and nothing
        // is marked.
        if (isCreateInStockBill) {
            DynamicObject bill = createChannelInStockBill(deliveryRecord, entryEntity, subEntry);
            // 生成入库单后标记序列号已签收
            if (bill != null) {
                // The remark names the new inbound bill's number.
                String signRemark = MessageFormat.format(ResManager.loadKDString("特殊签收生成渠道入库单{0}", "DeliveryRecordHandler_11", "occ-ocbsoc-business"), bill.getString("billno"));
                // The parameters follow the order of the SQL placeholders: sign flag "1", remark,
                // serial number, sub-row id.
                String[] param = new String[]{"1", signRemark, subEntry.getString("serialnumber"), subEntry.getString("id")};
                // Only this serial row is marked signed. The in-memory subEntry is not changed and
                // deliveryRecord is not saved on this path.
                DB.execute(DBRoute.of("drp"), "UPDATE T_OCBSOC_DELIVERYSERIAL SET FISSIGN = ?, FSIGNREMARK = ? WHERE FSERIALNUMBER = ? AND FDETAILID = ? ", param);
            }
        } else {
            // 直接标记签收完成
            subEntry.set("issign", true);
            // Marks the serial signed with a fixed remark and saves the whole delivery record,
            // including any other pending in-memory changes on it.
            subEntry.set("signremark", ResManager.loadKDString("手工关闭，不需要签收", "DeliveryRecordHandler_9", "occ-ocbsoc-business"));
            SaveServiceHelper.save(new DynamicObject[] { deliveryRecord });
        }
    }

    /**<p>特殊签收生成渠道入库单</p>
     *
     * @param deliveryRecord
     * @param entryEntity
     * @param subEntry
     * @return
     */
    private static DynamicObject createChannelInStockBill(DynamicObject deliveryRecord, DynamicObject entryEntity, DynamicObject subEntry) {
        // The bill is built from the serial's main file. If that file cannot be loaded, null is
        // returned, and the caller then neither marks the serial nor throws.
        long snid = subEntry.getLong("ocicserialid_id");
        DynamicObject snInfo = BusinessDataServiceHelper.loadSingle(snid, "ococic_snmainfile");
        // 主序列号档案不存在
        if (snInfo == null) {
            return null;
        }
        // The new channel inbound bill starts in status A with a number from the code rule. Its
        // channel, organisation, currency and supplier fields are copied from the delivery record
        // and its detail row.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ococic_channelinbill");
        // 制单人
        bill.set("creator", UserUtil.getUserInfo());
        // 单据状态
        bill.set("billstatus", "A");
        // 单据编号
        bill.set("billno", CodeRuleUtil.readCodeRule("ococic_channelinbill"));
        // 单据类型
        bill.set("billtypeid_id", 1028239231052488704L);
        // 入账方式
        bill.set("inway", "1");
        // 入库渠道
        bill.set("inchannelid_id", entryEntity.getLong("orderchannelid_id"));
        // 销售组织
        bill.set("saleorg_id", deliveryRecord.getLong("saleorgid_id"));
        // 组织
        DynamicObject receiveChannel = entryEntity.getDynamicObject("orderchannelid");
        // The organisation is read from the receiving channel object. The code assumes the detail
        // row has orderchannelid set.
        bill.set("org_id", receiveChannel.getLong("saleorg_id"));
        // 供货渠道
        bill.set("supplychannelid_id", deliveryRecord.getLong("owner_id"));
        // 入库类型
        bill.set("intype", "1");
        // 入库时间
        bill.set("instocktime", TimeServiceHelper.now());
        // 结算币种
        bill.set("settlecurrencyid_id", deliveryRecord.getLong("settlecurrency_id"));
        // 分录
        DynamicObjectCollection billEntryColl = bill.getDynamicObjectCollection("billentry");
        // The bill gets exactly one entry holding exactly one serial, so the serial quantity is
        // fixed at one.
        DynamicObject billEntry = billEntryColl.addNew();
        // 产品
        billEntry.set("materialid_id", entryEntity.getLong("material_id"));
        billEntry.set("itemid_id", entryEntity.getLong("item_id"));
        // 单位
        billEntry.set("unitid_id", entryEntity.getLong("unit_id"));
        // 辅助属性
        billEntry.set("auxptyid_id", entryEntity.getLong("auxpty_id"));
        // 辅助单位
        billEntry.set("assistunitid_id", entryEntity.getLong("assistunit_id"));
        // 基本单位
        billEntry.set("baseunitid_id", entryEntity.getLong("baseunit_id"));
        // 序列号单位
        billEntry.set("serialunit_id", entryEntity.getLong("serialunit_id"));
        // 序列号数目
        billEntry.set("serialqty", BigDecimal.ONE);
        // The ids are read back from the entry just filled, so the conversions below use the same
        // values that were written.
        long materialId = billEntry.getLong(String.join("_","materialid","id"));
        long serialUnitId = billEntry.getLong(String.join("_","serialunit","id"));
        Long baseunitId = billEntry.getLong(String.join("_","baseunitid","id"));
        // 基本数量
        BigDecimal baseQty = BigDecimal.ZERO;
        // baseQty is one serial unit converted to the base unit. If either unit is missing, it
        // stays zero, and every quantity derived from it below is then zero too.
        if (baseunitId > 0 && serialUnitId > 0) {
            baseQty = UnitConvertHelper.calculateDestQty(BigDecimal.ONE, materialId, serialUnitId, baseunitId);
            billEntry.set("baseqty", baseQty);
        }
        // 数量
        Long unitId = billEntry.getLong(String.join("_","unitid","id"));
        if (baseunitId > 0 && unitId > 0) {
            // The unit quantity and the assist quantity are both derived from baseQty, not from
            // the serial count. For example, with 1 serial unit equal to 2 base units, qty is 2
            // base units expressed in the entry's unit.
            BigDecimal qty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseunitId, unitId);
            billEntry.set("qty", qty);
        }
        // 辅助数量
        Long assistunitId = billEntry.getLong(String.join("_","assistunitid","id"));
        if (baseunitId > 0 && assistunitId > 0) {
            BigDecimal assistQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseunitId, assistunitId);
            billEntry.set("assistqty", assistQty);
        }
        // 仓库
        billEntry.set("warehouse_id", entryEntity.getLong("stockid_id"));
        // 仓位
        billEntry.set("locationid_id", entryEntity.getLong("stockaddrid_id"));
        // 库存状态
        billEntry.set("stockstatus_id", 1042689155454212096L);
        // 库存类型
        billEntry.set("stocktype_id", 1042808009622820864L);
        // 货主
        billEntry.set("ownerid_id", entryEntity.getLong("orderchannelid_id"));
        // The receiving channel is both the owner and the keeper of the stock.
        billEntry.set("ownertype", "ocdbd_channel");
        // 保管者
        billEntry.set("keeperid_id", entryEntity.getLong("orderchannelid_id"));
        billEntry.set("keepertype", "ocdbd_channel");
        // 批号
        billEntry.set("lotnumber", entryEntity.getString("lotnumber"));
        // Uses the lot id that getItemSnmainJsonList stored in ociclot for this detail row.
        billEntry.set("lotnumberid_id", entryEntity.getLong("ociclot_id"));
        // 生产日期
        billEntry.set("producedate", entryEntity.get("producedate"));
        // 有效日期
        billEntry.set("expirydate", entryEntity.get("expirydate"));
        // 合计数量
        bill.set("sumqty", billEntry.getBigDecimal("qty"));
        // The single sub-row links the serial by id and by the number read from its main file.
        DynamicObjectCollection billSubEntryCol = billEntry.getDynamicObjectCollection("subentryentity");
        DynamicObject billSubEntry = billSubEntryCol.addNew();
        billSubEntry.set("serialid_id", snid);
        billSubEntry.set("serialnumber", snInfo.getString("number"));
        // Loads the referenced objects behind the id fields set above, before the bill goes
        // through submit and audit.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[] { bill }, bill.getDataEntityType());
        // Submit and audit use a mutex operate option, on the same option object.
        OperateOption operateOption = CommonUtils.getMutexOperateOption();
        // 提交
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_channelinbill", new DynamicObject[] { bill }, operateOption);
        // A failed submit throws with the collected error text, so no audit is attempted.
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }
        // 审核
        result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill",
                new Object[] { result.getSuccessPkIds().get(0) }, operateOption);
        // The audit targets the first primary key that succeeded in submit, which is this bill's
        // id, because only one bill was submitted.
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }
        // Returns the in-memory bill, whose billno the caller uses in the sign remark.
        return bill;
    }
}
