/*
 * Stand-in of the host platform's draw arguments: a push whose selected rows name sub-entry rows,
 * for the page of the target bill, and the entries of that bill to empty before the draw.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class DrawArgs extends PushArgs {

	private final String targetPageId;
	private List<String> clearEntrys = new ArrayList<>();

	public DrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, List<ListSelectedRow> selectedRows, String targetPageId) {
		setSourceEntityNumber(sourceEntityNumber);
		setTargetEntityNumber(targetEntityNumber);
		setRuleId(ruleId);
		setSelectedRows(selectedRows);
		this.targetPageId = targetPageId;
	}

	public String getTargetPageId() {
		return targetPageId;
	}

	public List<String> getClearEntrys() {
		return clearEntrys;
	}

	public void setClearEntrys(List<String> entryKeys) {
		this.clearEntrys = entryKeys;
	}
}
