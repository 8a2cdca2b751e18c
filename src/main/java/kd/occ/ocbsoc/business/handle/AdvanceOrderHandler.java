/*
 * Pushes audited, open advance orders whose open entry rows have today's order date into sale
 * orders, then saves and submits those sale orders. A scheduled entry point processes every
 * qualifying order, and one-click entry points process the given IDs. Both go through one private
 * method that runs the conversion, save and submit steps. That method collects one message per
 * advance order in a shared map of advance order ID to message, which the helper methods create or
 * rewrite as each step reports errors. Orders that failed conversion or save get a reminder
 * operation. Per-entry failure reasons are written to the entry table, and the final messages are
 * stored as batch application logs.
 */
package kd.occ.ocbsoc.business.handle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.YNStatus;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 预订单处理类
 */
public class AdvanceOrderHandler {

	/**
	 * 预订单下推要货订单默认规则ID
	 */
	private static final String RULEID_DEFAULT = "1390589732743875584";
	/**
	 * Operation key run on advance orders that failed conversion or save, so they get a reminder.
	 */
	private static final String OP_SENDMESSAGE = "sendmessage";

	/**
	 * 预订单自动生成要货订单调度任务
	 */
	public static final void advanceOrderPushSaleOrder(String ruleId) {
		// 当前用户ID
		long opUserId = UserServiceHelper.getCurrentUserId();
		// 当前操作时间
		Date opTime = TimeServiceHelper.now();
		// 操作名称
		String opName = ResManager.loadKDString("预订单自动生成要货订单调度任务", "AdvanceOrderHandler_0", "occ-ocbsoc-business");
		// OCBSOC应用ID
		String bizAppId = getOcbsocBizAppId();
		
		// An empty ID set adds no ID filter, so every advance order that qualifies today is
		// pushed, with the given rule or the default rule when it is null or empty.
		Map<Long, String> appLogInfoMap = advanceOrderPushSaleOrder(new HashSet<>(0), ruleId);
		// Each map value becomes one log record under the scheduled-task operation name; nothing
		// is logged when no order qualified.
		if (!CollectionUtils.isEmpty(appLogInfoMap)) {
			List<AppLogInfo> appLogInfoList = appLogInfoMap.values().stream().map(r -> buildAppLogInfo(bizAppId, opName, r, opUserId, opTime)).collect(Collectors.toList());
			LogServiceHelper.addBatchLog(appLogInfoList);
		}
	}

	/**
	 * 预订单 一键下推要货订单
	 * 
	 * 只返回下推结果日志提示
	 * 
	 * @param advanceOrderId 预订单ID
	 * @return 下推结果日志提示
	 */
	public static final String advanceOrderPushSaleOrder(long advanceOrderId) {
		// Wraps the single ID so it goes through the batch path, which also writes the application
		// log.
		Set<Long> advanceOrderIdSet = new HashSet<>(1);
		advanceOrderIdSet.add(advanceOrderId);

		Map<Long, String> appLogInfoMap = advanceOrderPushSaleOrder(advanceOrderIdSet);
		// An empty map means the ID was not found in the table, since a found order always gets a
		// no-data, error or success message.
		if (CollectionUtils.isEmpty(appLogInfoMap)) {
			return "";
		}

		// Returns the first message in the map, which for one requested ID is that order's
		// message.
		return appLogInfoMap.values().stream().findFirst().get();
	}

	/**
	 * 预订单 一键下推要货订单
	 * 
	 * 将下推结果日志插入应用日志
	 * 
	 * @param advanceOrderIdSet 预订单ID集合
	 * @return 预订单ID -> 下推结果日志提示映射
	 */
	public static final Map<Long, String> advanceOrderPushSaleOrder(Set<Long> advanceOrderIdSet) {
		// 当前用户ID
		long opUserId = UserServiceHelper.getCurrentUserId();
		// 当前操作时间
		Date opTime = TimeServiceHelper.now();
		// 操作名称
		String opName = ResManager.loadKDString("生成要货订单", "AdvanceOrderHandler_1", "occ-ocbsoc-business");
		// OCBSOC应用ID
		String bizAppId = getOcbsocBizAppId();

		// A null rule ID makes the conversion use the default rule.
		Map<Long, String> appLogInfoMap = advanceOrderPushSaleOrder(advanceOrderIdSet, null);
		if (!CollectionUtils.isEmpty(appLogInfoMap)) {
			List<AppLogInfo> appLogInfoList = appLogInfoMap.values().stream().map(r -> buildAppLogInfo(bizAppId, opName, r, opUserId, opTime)).collect(Collectors.toList());
			LogServiceHelper.addBatchLog(appLogInfoList);
		}

		// Returns the same messages that were logged, so callers can show them to the user.
		return appLogInfoMap;
	}

	/**
	 * Runs query, conversion, save and submit in that order, because each step only works on what
	 * the previous step produced. Message priority: conversion errors and save errors replace
	 * earlier messages, and submit errors are appended only to a message still marked as
	 * successful.
	 */
	private static Map<Long, String> advanceOrderPushSaleOrder(Set<Long> advanceOrderIdSet, String ruleId) {
		Map<Long, String> appLogInfoMap = new HashMap<>();

		// An order qualifies only when it is audited and not closed and has an entry that is not
		// yet pushed, is dated today and is not row-closed.
		QFilter qFilter = new QFilter("billstatus", "=", Status.AUDITED.toString());
		qFilter.and("closestatus", "=", CloseStatus.NORMAL.toString());
		qFilter.and(String.join(".", "itementry", "entrystatus"), "=", YNStatus.NO.toString());
		qFilter.and(String.join(".", "itementry", "entryorderdate"), "=", DateUtil.getNowDate());
		qFilter.and(String.join(".", "itementry", "rowclosestatus"), "=", CloseStatus.NORMAL.toString());
		if (!CollectionUtils.isEmpty(advanceOrderIdSet)) {
			qFilter.and("id", "in", advanceOrderIdSet);
		}

		// The query joins the entry, so it returns one row per matching entry, and an order with
		// three matching entries appears three times.
		DynamicObjectCollection resultCol = QueryServiceHelper.query("ocbsoc_advanceorder",
				QueryUtil.getSelectCols("id", String.join(".", "itementry", "id")), qFilter.toArray());
		if (!CollectionUtils.isEmpty(resultCol)) {

			// 传入的预订单中未查询出满足下推条件数据的，记录日志
			if (!CollectionUtils.isEmpty(advanceOrderIdSet)) {

				// Collapses the per-entry rows to distinct order IDs so they can be compared with
				// the requested set.
				Set<Long> queryAdvanceOrderIdSet = resultCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
				// 前台提交的数据比数据库中满足条件的数据多
				if (queryAdvanceOrderIdSet.size() < advanceOrderIdSet.size()) {

					Set<Long> noDataAdvanceOrderIdSet = new HashSet<>(advanceOrderIdSet);
					noDataAdvanceOrderIdSet.removeAll(queryAdvanceOrderIdSet);
					if(!CollectionUtils.isEmpty(noDataAdvanceOrderIdSet)) {
						addNoDataAppLogInfoMap(noDataAdvanceOrderIdSet,appLogInfoMap);
					}
				}

			}

			// Each pair of order ID and entry ID makes the conversion select single entry rows
			// instead of whole orders.
			List<Object[]> advanceOrderIdList = resultCol.stream().map(r -> new Object[] { r.getLong("id"), r.getLong(String.join(".", "itementry", "id")) }).collect(Collectors.toList());
			ConvertOperationResult pushResult = advanceOrderPushSaleOrder(advanceOrderIdList, ruleId);
			// 需要消息提醒的预订单集合
			Set<Object> sendMessageAdvanceOrderIdSet = new HashSet<>(resultCol.size());
			// 预订单分录ID -> 生成要货订单错误原因映射
			Map<Long, String> pushErrorMessageMap = new HashMap<>(resultCol.size());

			// 下推失败解析
			if (!pushResult.isSuccess()) {
				// Every bill report in a failed result gets a conversion error message that
				// replaces any earlier message, and its order is queued for a reminder.
				for (SourceBillReport billReport : pushResult.getBillReports()) {

					List<SourceRowReport> linkEntityRowReportList = billReport.getLinkEntityRowReports();
					if (!CollectionUtils.isEmpty(linkEntityRowReportList)) {
						for (SourceRowReport sourceRowReport : linkEntityRowReportList) {
							// The failure reason is stored against each linked entry ID, so that
							// it can be written to that entry's remark column at the end.
							pushErrorMessageMap.put((Long) sourceRowReport.getEntryId(), getPushFailMessage(ResManager.loadKDString("下推", "AdvanceOrderHandler_2", "occ-ocbsoc-business"), billReport.getFailMessage()));
						}
					}

					sendMessageAdvanceOrderIdSet.add(billReport.getBillId());
					addPushErrorAppLogInfoMap((Long) billReport.getBillId(),billReport.getBillNo(), billReport.getFailMessage(), appLogInfoMap);
				}
			}

			// 要货订单集合
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("ocbsoc_saleorder");
			// Loads the converted sale orders, which are not yet saved; the conversion may still
			// have produced some orders when it reported a failure.
			List<DynamicObject> saleOrderList = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
			if (!CollectionUtils.isEmpty(saleOrderList)) {
				// 要货订单 -> 预订单映射
				Map<Long, Long> saleOrderId2AdvanceOrderIdMap = new HashMap<>(saleOrderList.size());
				// 要货订单 -> 预订单分录映射
				Map<Long, Set<Long>> saleOrderId2AdvanceOrderEntryIdMap = new HashMap<>(saleOrderList.size());
				// Builds the lookups that later let save and submit results, which are keyed by
				// sale order ID, be traced back to advance orders and entries.
				for (DynamicObject saleOrder : saleOrderList) {
					for (DynamicObject saleOrderEntry : saleOrder.getDynamicObjectCollection("itementry")) {

						long saleOrderId = saleOrder.getLong("id");

						long advanceOrderId = saleOrderEntry.getLong("srcbillid");
						String advanceOrderNo = saleOrderEntry.getString("srcbillnumber");
						long advanceOrderEntryId = saleOrderEntry.getLong("srcbillentryid");

						Set<Long> advanceOrderEntryIdSet = saleOrderId2AdvanceOrderEntryIdMap.get(saleOrderId);

						// Every entry of a sale order writes the same key, so the last entry's
						// source order is kept.
						saleOrderId2AdvanceOrderIdMap.put(saleOrderId, advanceOrderId);

						if (advanceOrderEntryIdSet == null) {
							advanceOrderEntryIdSet = new HashSet<>(10);
						}
						advanceOrderEntryIdSet.add(advanceOrderEntryId);
						saleOrderId2AdvanceOrderEntryIdMap.put(saleOrderId, advanceOrderEntryIdSet);

						// The first sale order's ID is written into the success message, and an
						// order that already has a message, such as a conversion error, keeps it.
						// The ID is a placeholder that is replaced by the bill number after the
						// save.
						if(!appLogInfoMap.containsKey(advanceOrderId)) {
							addPushSuccessAppLogInfoMap(advanceOrderId, advanceOrderNo, String.valueOf(saleOrderId), appLogInfoMap);
						}
					}
				}

				// 要货订单保存
				OperateOption option = CommonUtils.getOperateOption(false);
				// Saves all generated sale orders in one operation; the result lists which primary
				// keys succeeded.
				OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", saleOrderList.stream().toArray(DynamicObject[]::new), option);
				// 保存失败
				buildPushSaveErrorMessage(saveResult, pushErrorMessageMap, saleOrderId2AdvanceOrderEntryIdMap, sendMessageAdvanceOrderIdSet, saleOrderId2AdvanceOrderIdMap,appLogInfoMap);
				
				// 要货订单提交
				if (!CollectionUtils.isEmpty(saveResult.getSuccessPkIds())) {
					OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ocbsoc_saleorder", saveResult.getSuccessPkIds().stream().toArray(), option);
					// Sale orders that saved but did not submit get the submit error appended to
					// their order's success message.
					buildPushSubmitErrorMessage(saveResult, submitResult, saleOrderId2AdvanceOrderIdMap, appLogInfoMap);
				}
			}

			// 保存失败或生成要货订单失败，消息提醒
			if (!CollectionUtils.isEmpty(sendMessageAdvanceOrderIdSet)) {
				// Covers orders that failed conversion or whose generated sale order failed to
				// save.
				OperationServiceHelper.executeOperate(OP_SENDMESSAGE, "ocbsoc_advanceorder", sendMessageAdvanceOrderIdSet.stream().toArray(), CommonUtils.getOperateOption(false));
			}

			// 预订单分录生成要货订单失败备注信息保存至数据库
			if (!CollectionUtils.isEmpty(pushErrorMessageMap)) {
				// The parameter order is message then entry ID, matching the two placeholders in
				// the update statement.
				List<Object[]> paramList = pushErrorMessageMap.entrySet().stream().map(r -> new Object[] { r.getValue(), r.getKey() }).collect(Collectors.toList());
				DB.executeBatch(DBRoute.of("drp"), "UPDATE T_OCBSOC_ADVANCEENTRY SET FPUSHFAILMESSAGE = ? WHERE FENTRYID = ? ", paramList);
			}
		}
		// 没有满足下推生成要货订单数据
		else if (!CollectionUtils.isEmpty(advanceOrderIdSet)) {
			// No entry qualified at all, so every requested ID that exists is logged as having no
			// data. In scheduled mode the set is empty and nothing is logged.
			addNoDataAppLogInfoMap(advanceOrderIdSet,appLogInfoMap);
		}

		return appLogInfoMap;
	}
	
	/**
	 * Appends the submit error only while the message still contains the success marker, so
	 * conversion and save errors are not overwritten. For example "…(A1)…(S9)成功" becomes
	 * "…(A1)…(S9)成功：要货订单提交错误,<reason>".
	 */
	private static void addSubmitErrorAppLogInfoMap(long advanceOrderId,String submitFailMessage,Map<Long, String> appLogInfoMap) {
		String appLogInfo = appLogInfoMap.get(advanceOrderId);
		
		if(StringUtils.isNotNull(appLogInfo) && appLogInfo.contains(ResManager.loadKDString("成功", "AdvanceOrderHandler_3", "occ-ocbsoc-business"))) {
			appLogInfoMap.put(advanceOrderId, String.format(ResManager.loadKDString("%1$s：要货订单提交错误,%2$s", "AdvanceOrderHandler_4", "occ-ocbsoc-business"), appLogInfo,submitFailMessage));
		}
	}
	
	/**
	 * Replaces a success message with a save-failure message. An order without a message, or one
	 * that already failed, is left as it is.
	 */
	private static void addSaveErrorAppLogInfoMap(long advanceOrderId,String saveFailMessage,Map<Long, String> appLogInfoMap) {
		String appLogInfo = appLogInfoMap.get(advanceOrderId);
		
		if(StringUtils.isNotNull(appLogInfo) && appLogInfo.contains(ResManager.loadKDString("成功", "AdvanceOrderHandler_3", "occ-ocbsoc-business"))) {
			// Takes the order number from the success message by skipping its four-character
			// prefix "预订单(" and stopping at the first ")".
			String advanceOrderNo = appLogInfo.substring(4, appLogInfo.indexOf(")"));
			appLogInfoMap.put(advanceOrderId, String.format(ResManager.loadKDString("预订单(%1$s)生成要货订单失败：下推要货订单保存错误,%2$s", "AdvanceOrderHandler_5", "occ-ocbsoc-business"), advanceOrderNo,saveFailMessage));
		}
	}
	/**
	 * The sale order argument holds the sale order ID at this point, and it is swapped for the
	 * bill number once the save succeeds.
	 */
	private static void addPushSuccessAppLogInfoMap(long advanceOrderId,String advanceOrderNo,String saleOrderNo,Map<Long, String> appLogInfoMap) {
		appLogInfoMap.put(advanceOrderId, String.format(ResManager.loadKDString("预订单(%1$s)生成要货订单(%2$s)成功", "AdvanceOrderHandler_6", "occ-ocbsoc-business"), advanceOrderNo,saleOrderNo));
	}
	/**
	 * Overwrites any earlier message for the order, so a conversion error takes priority.
	 */
	private static void addPushErrorAppLogInfoMap(long advanceOrderId,String advanceOrderNo,String pushFailMessage,Map<Long, String> appLogInfoMap) {
		appLogInfoMap.put(advanceOrderId, String.format(ResManager.loadKDString("预订单(%1$s)生成要货订单失败：下推转换错误,%2$s", "AdvanceOrderHandler_7", "occ-ocbsoc-business"), advanceOrderNo,pushFailMessage));
	}
	
	/**
	 * Reads the bill numbers, so IDs that do not exist in the table get no message.
	 */
	private static void addNoDataAppLogInfoMap(Collection<Long> advanceOrderIdCol,Map<Long, String> appLogInfoMap) {
		if (!CollectionUtils.isEmpty(advanceOrderIdCol)) {
			DynamicObjectCollection advanceOrderCol = QueryServiceHelper.query("ocbsoc_advanceorder",
					String.join(",", "id", "billno"), new QFilter("id", "in", advanceOrderIdCol).toArray());
			for (DynamicObject advanceOrder : advanceOrderCol) {
				appLogInfoMap.put(advanceOrder.getLong("id"), 
						String.format(ResManager.loadKDString("预订单(%1$s)生成要货订单失败：无符合下推条件数据", "AdvanceOrderHandler_8", "occ-ocbsoc-business"),
								advanceOrder.getString("billno")));
			}
		}
	}

	/**
	 * 构造应用日志
	 * 
	 * @param bizAppId      应用ID
	 * @param opName        操作名称
	 * @param opDescription 操作描述
	 * @param opUserId      用户ID
	 * @param opTime        操作时间
	 */
	private static AppLogInfo buildAppLogInfo(String bizAppId, String opName, String opDescription, long opUserId, Date opTime) {

		// Every record is filed under the advance order entity, with the user, time and operation
		// name shared across the batch.
		AppLogInfo appLogInfo = new AppLogInfo();

		appLogInfo.setUserID(opUserId);
		appLogInfo.setBizAppID(bizAppId);
		appLogInfo.setBizObjID("ocbsoc_advanceorder");
		appLogInfo.setOpTime(opTime);
		appLogInfo.setOpName(opName);
		appLogInfo.setOpDescription(opDescription);

		return appLogInfo;
	}

	/**
	 * 预订单下推要货订单
	 * 
	 * @param advanceOrderIdList 预订单ID与分录ID集合
	 * @param ruleId             规则ID
	 */
	private static final ConvertOperationResult advanceOrderPushSaleOrder(List<Object[]> advanceOrderIdList, String ruleId) {

		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("ocbsoc_advanceorder");
		pushArgs.setTargetEntityNumber("ocbsoc_saleorder");
		// 有权限
		pushArgs.setHasRight(true);
		// 生成下推报告
		pushArgs.setBuildConvReport(true);
		// 下推数据标识列表，包含分录主键
		List<ListSelectedRow> selectedRows = new ArrayList<>(advanceOrderIdList.size());
		// Arrays of length two select one entry row; any other length selects the whole order.
		for (Object[] advanceOrderIdArray : advanceOrderIdList) {
			ListSelectedRow listSelectedRow = new ListSelectedRow(advanceOrderIdArray[0]);
			if (advanceOrderIdArray.length == 2) {
				listSelectedRow.setEntryEntityKey("itementry");
				listSelectedRow.setEntryPrimaryKeyValue(advanceOrderIdArray[1]);
			}
			selectedRows.add(listSelectedRow);
		}
		pushArgs.setSelectedRows(selectedRows);
		// A null or empty rule falls back to the default rule ID.
		if (StringUtils.isNull(ruleId)) {
			pushArgs.setRuleId(RULEID_DEFAULT);
		}else {
			pushArgs.setRuleId(ruleId);
		}

		return ConvertServiceHelper.push(pushArgs);
	}

	/**
	 * 构造提交失败提示信息
	 * 
	 * @param saveResult                  保存结果
	 * @param submitResult                提交结果
	 * @param saleOrderId2AdvanceOrderIdMap 要货订单 -> 预订单映射
	 * @param appLogInfoMap               预订单ID -> 日志信息映射
	 * @return 提交失败的要货订单ID集合
	 */
	private static final List<Object> buildPushSubmitErrorMessage(OperationResult saveResult, OperationResult submitResult, Map<Long, Long> saleOrderId2AdvanceOrderIdMap, Map<Long, String> appLogInfoMap) {
		// Sale orders that saved minus those that submitted gives the submit failures; for
		// example, saved {1,2,3} and submitted {1,3} leaves {2}.
		List<Object> submitFailSaleOrderIdList = new ArrayList<>(saveResult.getSuccessPkIds());
		// 要货订单列表更新成提交失败的单据
		submitFailSaleOrderIdList.removeAll(submitResult.getSuccessPkIds());

		if (!CollectionUtils.isEmpty(submitFailSaleOrderIdList)) {
			Map<Long, StringBuilder> errorMessageMap = new HashMap<>(100);
			// Each failed sale order starts with the operation's overall message, if there is one.
			for (Object submitFailSaleOrderId : submitFailSaleOrderIdList) {
				StringBuilder sb = new StringBuilder(500);
				if (StringUtils.isNotEmpty(submitResult.getMessage())) {
					sb.append(submitResult.getMessage());
				}
				errorMessageMap.put((Long) submitFailSaleOrderId, sb);
			}
			// Detailed errors are appended under the primary key they name, and a key not seen
			// before gets its own builder.
			if (!CollectionUtils.isEmpty(submitResult.getAllErrorOrValidateInfo())) {
				for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
					long saleOrderId = (Long) errInfo.getPkValue();
					StringBuilder sb = errorMessageMap.get(saleOrderId);
					if (sb == null) {
						sb = new StringBuilder(500);
						errorMessageMap.put(saleOrderId, sb);
					}

					sb.append(errInfo.getMessage());
				}
			}

			for (Map.Entry<Long, StringBuilder> errorMessage : errorMessageMap.entrySet()) {
				long saleOrderId = errorMessage.getKey();
				String message = errorMessage.getValue().toString();

				// Resolves the source advance order so the error lands in that order's message.
				long advanceOrderId = saleOrderId2AdvanceOrderIdMap.get(saleOrderId);
				addSubmitErrorAppLogInfoMap(advanceOrderId, message, appLogInfoMap);
			}
		}

		return submitFailSaleOrderIdList;
	}

	/**
	 * 构造保存失败提示信息
	 * 
	 * @param saveResult                  保存结果
	 * @param pushErrorMessageMap         预订单分录ID -> 下推要货订单失败映射
	 * @param saleOrderId2AdvanceOrderEntryIdMap 要货订单ID -> 预订单分录映射
	 * @param sendMessageAdvanceOrderIdSet 需要消息提醒的预订单集合
	 * @param saleOrderId2AdvanceOrderIdMap 要货订单 -> 预订单映射
	 * @param appLogInfoMap               预订单ID -> 日志信息映射
	 * @return 保存失败的要货订单ID集合
	 */
	private static final Set<Long> buildPushSaveErrorMessage(OperationResult saveResult, Map<Long, String> pushErrorMessageMap, Map<Long, Set<Long>> saleOrderId2AdvanceOrderEntryIdMap, Set<Object> sendMessageAdvanceOrderIdSet, Map<Long, Long> saleOrderId2AdvanceOrderIdMap, Map<Long, String> appLogInfoMap) {
		// 保存成功的要货订单，日志中的要货订单ID替换为单号
		if (!CollectionUtils.isEmpty(saveResult.getSuccessPkIds())) {
			// Reads bill numbers only for saved sale orders, because unsaved ones have no usable
			// number.
			DynamicObjectCollection saleOrderCol = QueryServiceHelper.query("ocbsoc_saleorder", String.join(",", "id", "billno"), new QFilter("id", "in", saveResult.getSuccessPkIds()).toArray());
			for (DynamicObject saleOrder : saleOrderCol) {
				String saleOrderNo = saleOrder.getString("billno");
				long saleOrderId = saleOrder.getLong("id");
				long advanceOrderId = saleOrderId2AdvanceOrderIdMap.get(saleOrderId);
				
				String appLogInfo = appLogInfoMap.get(advanceOrderId);
				// Replaces the ID placeholder written by the success message, so "…(123)成功"
				// becomes "…(SO-1)成功" when sale order 123 saved as SO-1.
				appLogInfo = appLogInfo.replace(String.valueOf(saleOrderId), saleOrderNo);
				
				appLogInfoMap.put(advanceOrderId, appLogInfo);
			}
		}
		
		// Every generated sale order minus those that saved gives the save failures.
		Set<Long> saveFailSaleOrderIdSet = new HashSet<>(saleOrderId2AdvanceOrderEntryIdMap.keySet());
		// 要货订单列表更新成保存失败的单据
		saveFailSaleOrderIdSet.removeAll(saveResult.getSuccessPkIds().stream().map(r -> (Long) r).collect(Collectors.toSet()));

		if (!CollectionUtils.isEmpty(saveFailSaleOrderIdSet)) {
			Map<Long, StringBuilder> errorMessageMap = new HashMap<>(100);
			for (Long saveFailSaleOrderId : saveFailSaleOrderIdSet) {
				StringBuilder sb = new StringBuilder(500);
				if (StringUtils.isNotEmpty(saveResult.getMessage())) {
					sb.append(saveResult.getMessage());
				}

				errorMessageMap.put(saveFailSaleOrderId, sb);

				// Each failed sale order's source advance order is queued for the reminder
				// operation.
				Long advanceOrderId = saleOrderId2AdvanceOrderIdMap.get(saveFailSaleOrderId);
				if (advanceOrderId != null) {
					sendMessageAdvanceOrderIdSet.add(advanceOrderId);
				}
			}
			// Detailed validation errors are appended to the failed order's text, keyed by primary
			// key.
			if (!CollectionUtils.isEmpty(saveResult.getAllErrorOrValidateInfo())) {
				for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
					long saleOrderId = (Long) errInfo.getPkValue();
					StringBuilder sb = errorMessageMap.get(saleOrderId);

					if (sb == null) {
						sb = new StringBuilder(500);
						errorMessageMap.put(saleOrderId, sb);
					}

					sb.append(errInfo.getMessage());
				}
			}

			for (Map.Entry<Long, StringBuilder> errorMessage : errorMessageMap.entrySet()) {
				long saleOrderId = errorMessage.getKey();
				String message = errorMessage.getValue().toString();
				// Every advance order entry that fed the failed sale order gets the save-failure
				// remark that is later written to the database.
				Set<Long> advanceOrderEntryIdSet = saleOrderId2AdvanceOrderEntryIdMap.get(saleOrderId);

				if (!CollectionUtils.isEmpty(advanceOrderEntryIdSet)) {
					for (Long advanceOrderEntryId : advanceOrderEntryIdSet) {
						pushErrorMessageMap.put(advanceOrderEntryId, getPushFailMessage(ResManager.loadKDString("保存", "AdvanceOrderHandler_9", "occ-ocbsoc-business"), message));
					}
				}
				
				// Turns the order's success message into a save-failure message that carries the
				// collected reason.
				long advanceOrderId = saleOrderId2AdvanceOrderIdMap.get(saleOrderId);
				addSaveErrorAppLogInfoMap(advanceOrderId, message, appLogInfoMap);
			}
		}

		return saveFailSaleOrderIdSet;
	}

	/**
	 * 生成要货订单失败提示信息
	 * 
	 * @param opName      操作名称 保存/下推
	 * @param failMessage 错误提示信息
	 */
	private static final String getPushFailMessage(String opName, String failMessage) {
		// Both values are filled into the localized template: the step name (conversion or save)
		// and the reason.
		return String.format(ResManager.loadKDString("生成要货订单%1$s失败，生成不成功。失败原因：%2$s", "AdvanceOrderHandler_10", "occ-ocbsoc-business"), opName, failMessage);
	}

	/**
	 * 获取ocbsoc应用ID
	 */
	private static String getOcbsocBizAppId() {
		// Looks up the application ID under which the logs are filed.
		return AppMetadataCache.getAppInfo("ocbsoc").getId();
	}
}
