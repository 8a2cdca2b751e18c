/*
 * Replacement of the base library's ServiceResult, written from its callers.
 */
package kd.occ.ocbase.common.entity;

/**
 * The answer of an account service for one bill: success, or the error message.
 */
public class ServiceResult {

	private boolean success = true;
	private long billId;
	private String errorMsg;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
