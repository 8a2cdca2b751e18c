/*
 * Stand-in of the host platform's conversion report of one source bill: its id and number, the
 * reports of its selected rows and, when it failed, the failure message.
 */
package kd.bos.entity.botp.runtime;

import java.util.List;

public class SourceBillReport {

	private final Object billId;
	private final String billNo;
	private final List<SourceRowReport> linkEntityRowReports;
	private final String failMessage;

	public SourceBillReport(Object billId, String billNo, List<SourceRowReport> linkEntityRowReports, String failMessage) {
		this.billId = billId;
		this.billNo = billNo;
		this.linkEntityRowReports = linkEntityRowReports;
		this.failMessage = failMessage;
	}

	public Object getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public List<SourceRowReport> getLinkEntityRowReports() {
		return linkEntityRowReports;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
