/*
 * Stand-in of the host platform's conversion result: the report of each source bill, the message
 * of the failures and the target bills made (with ids, not saved).
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private final List<SourceBillReport> billReports;
	private final List<DynamicObject> targets;
	private final String message;

	public ConvertOperationResult(List<SourceBillReport> billReports, List<DynamicObject> targets, String message) {
		this.billReports = billReports;
		this.targets = targets;
		this.message = message;
	}

	/** Whether no source bill failed. */
	public boolean isSuccess() {
		return billReports.stream().allMatch(r -> r.getFailMessage() == null);
	}

	public String getMessage() {
		return message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	/** The target bills, their references filled by the provider. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
		provider.fillReferenceData(targets.toArray(), type);
		return new ArrayList<>(targets);
	}
}
