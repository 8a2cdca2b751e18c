/*
 * Replacement of the base library's CommonUtils, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Common helpers: emptiness checks, operation options, operation results and SQL placeholders.
 * <p>
 * The operation options carry the variables {@code ishasright} ("true": the job runs without a
 * permission check), {@code strictvalidation} ("true" or "false": warnings fail the operation)
 * and, for the mutex option, {@code ignoremutex} ("true": operations run one after another on
 * the same bill within one call do not wait for the bill's lock).
 */
public class CommonUtils {

	/**
	 * Whether a value is absent: null, blank text, or an empty collection, map or array.
	 *
	 * @param value the value
	 * @return true when absent
	 */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).trim().isEmpty();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return value.getClass().isArray() && Array.getLength(value) == 0;
	}

	/** An operation option of a job without strict validation. */
	public static OperateOption getOperateOption() {
		return getOperateOption(false);
	}

	/**
	 * An operation option of a job: no permission check, and strict validation as given.
	 *
	 * @param isStrictValidation whether warnings fail the operation
	 * @return the option
	 */
	public static OperateOption getOperateOption(boolean isStrictValidation) {
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("strictvalidation", String.valueOf(isStrictValidation));
		return option;
	}

	/** An operation option of a job that runs several operations on the same bill in a row. */
	public static OperateOption getMutexOperateOption() {
		OperateOption option = getOperateOption(false);
		option.setVariableValue("ignoremutex", String.valueOf(true));
		return option;
	}

	/**
	 * The full error text of an operation result: its summary message followed by the message of
	 * every error info.
	 *
	 * @param result the result
	 * @return the text, empty when there is none
	 */
	public static String getErrDetail(OperationResult result) {
		StringBuilder sb = new StringBuilder(StringUtils.isEmpty(result.getMessage()) ? "" : result.getMessage());
		result.getAllErrorOrValidateInfo().forEach(info -> sb.append(info.getMessage()).append(';'));
		return sb.toString();
	}

	/**
	 * Adds a step's result to the overall result and answers the objects that did not fail in
	 * that step (no error info carries their pk). A null step result fails nothing.
	 *
	 * @param allResult  the overall result
	 * @param result     the step's result, may be null
	 * @param dynObjList the objects of the step
	 * @return the objects that succeeded, in their order
	 */
	public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult allResult, OperationResult result, List<DynamicObject> dynObjList) {
		allResult.mergeOperateResult(result);
		Set<String> failPks = result == null ? Collections.emptySet()
				: result.getAllErrorOrValidateInfo().stream().map(info -> String.valueOf(info.getPkValue())).collect(Collectors.toSet());
		return dynObjList.stream().filter(obj -> !failPks.contains(String.valueOf(obj.getPkValue()))).collect(Collectors.toList());
	}

	/**
	 * The placeholder list of an SQL "IN", for example "(?,?,?)" for 3.
	 *
	 * @param size the number of values
	 * @return the list text
	 */
	public static String getSqlInStr(int size) {
		return "(" + String.join(",", Collections.nCopies(size, "?")) + ")";
	}
}
