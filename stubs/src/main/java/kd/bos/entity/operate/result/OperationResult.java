/*
 * Stand-in of the host platform's operation result: the ids that succeeded, the error infos with
 * their pk and message, and a summary message.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

	public boolean isSuccess() {
		return success && errorInfos.isEmpty();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		errorInfos.add(errorInfo);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errorInfos;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return new ArrayList<>(errorInfos);
	}

	/** Adds another result's success ids and error infos to this one. */
	public void mergeOperateResult(OperationResult other) {
		if (other == null) {
			return;
		}
		successPkIds.addAll(other.successPkIds);
		errorInfos.addAll(other.errorInfos);
		success = success && other.success;
		if (other.message != null && !other.message.isEmpty()) {
			message = message == null || message.isEmpty() ? other.message : message + other.message;
		}
	}
}
