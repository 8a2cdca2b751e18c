/*
 * Stand-in of the host platform's push arguments: source and target entity, conversion rule id
 * and the selected source rows. The stand-in checks no rights and always builds the report, so
 * those flags change nothing.
 */
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

	private String sourceEntityNumber;
	private String targetEntityNumber;
	private String ruleId;
	private List<ListSelectedRow> selectedRows;

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public void setHasRight(boolean hasRight) {
	}

	public void setBuildConvReport(boolean buildConvReport) {
	}
}
