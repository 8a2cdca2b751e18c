/*
 * Stand-in of the host platform's form show parameter: the form to show, its status, how it
 * opens and the callback run when it closes.
 */
package kd.bos.form;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

	private final OpenStyle openStyle = new OpenStyle();
	private String formId;
	private OperationStatus status;
	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
