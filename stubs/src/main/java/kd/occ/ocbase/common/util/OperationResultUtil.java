/*
 * Replacement of the base library's OperationResultUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Operation result helpers.
 */
public class OperationResultUtil {

	/**
	 * The messages of a result's error infos, joined with ";"; the summary message when there is
	 * no error info.
	 *
	 * @param result the result
	 * @return the error text
	 */
	public static String getErrorInfoMsg(OperationResult result) {
		if (result.getAllErrorOrValidateInfo().isEmpty()) {
			return result.getMessage() == null ? "" : result.getMessage();
		}
		return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining(";"));
	}
}
