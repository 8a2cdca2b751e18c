/*
 * Stand-in of the host platform's operation service over the stand-in store, with the host's own
 * status rules and no product plug-ins: save assigns ids and bill numbers and refuses a bill
 * number already used; submit takes a draft ("A" or empty) to "B"; audit takes "B" to "C"; delete
 * removes bills that are not audited; any other operation succeeds without change. As the
 * platform does from its metadata, a caller may register a validator for an entity and operation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.data.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationServiceHelper {

	private static final Map<String, List<Function<DynamicObject, String>>> VALIDATORS = new HashMap<>();

	/** Registers a validator that answers an error message, or null when the bill passes. */
	public static void addValidator(String entityNumber, String operationKey, Function<DynamicObject, String> validator) {
		VALIDATORS.computeIfAbsent(entityNumber + "/" + operationKey, k -> new ArrayList<>()).add(validator);
	}

	public static void clearValidators() {
		VALIDATORS.clear();
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return execute(operationKey, entityNumber, dataEntities);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
		return execute(operationKey, entityNumber, ids);
	}

	private static OperationResult execute(String operationKey, String entityNumber, Object[] items) {
		OperationResult result = new OperationResult();
		for (Object item : items) {
			DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.load(entityNumber, item);
			Object pk = item instanceof DynamicObject ? bill.getPkValue() : Store.toLongId(item);
			String error = bill == null ? "数据不存在" : validate(entityNumber, operationKey, bill);
			if (error == null) {
				error = apply(operationKey, entityNumber, bill);
			}
			if (error == null) {
				result.getSuccessPkIds().add(bill.getPkValue());
			} else {
				OperateErrorInfo errorInfo = new OperateErrorInfo(operationKey, ErrorLevel.Error, pk);
				errorInfo.setMessage(error);
				result.addErrorInfo(errorInfo);
			}
		}
		if (!result.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
			result.setMessage("操作失败：");
		}
		return result;
	}

	private static String validate(String entityNumber, String operationKey, DynamicObject bill) {
		for (Function<DynamicObject, String> validator : VALIDATORS.getOrDefault(entityNumber + "/" + operationKey, new ArrayList<>())) {
			String error = validator.apply(bill);
			if (error != null) {
				return error;
			}
		}
		return null;
	}

	/** Applies the host's status rule of the operation; answers an error message or null. */
	private static String apply(String operationKey, String entityNumber, DynamicObject bill) {
		String status = bill.getString("billstatus");
		switch (operationKey) {
		case "save":
			String billNo = bill.getString("billno");
			if (billNo.isEmpty()) {
				bill.set("billno", Store.nextBillNo(entityNumber));
			} else {
				for (DynamicObject other : Store.loadAll(entityNumber)) {
					if (billNo.equals(other.getString("billno")) && !String.valueOf(other.getPkValue()).equals(String.valueOf(bill.getPkValue()))) {
						return "单据编号" + billNo + "已存在";
					}
				}
			}
			Store.save(bill);
			return null;
		case "submit":
			return changeStatus(bill, status.isEmpty() || "A".equals(status), "B", "只有暂存的单据才能提交");
		case "audit":
			return changeStatus(bill, "B".equals(status), "C", "只有已提交的单据才能审核");
		case "delete":
			if ("C".equals(status)) {
				return "已审核的单据不能删除";
			}
			Store.delete(entityNumber, bill.getPkValue());
			return null;
		default:
			return null;
		}
	}

	private static String changeStatus(DynamicObject bill, boolean allowed, String newStatus, String error) {
		if (!allowed) {
			return error;
		}
		bill.set("billstatus", newStatus);
		Store.save(bill);
		return null;
	}
}
