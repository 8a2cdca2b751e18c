/*
 * Stand-in of the host platform's draw arguments: a push whose selected rows name sub-entry rows,
 * for the page of the target bill. The stand-in's draw makes new target bills, whose entries
 * start empty, so the page id and the entries to clear change nothing.
 */
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class DrawArgs extends PushArgs {

	public DrawArgs(String sourceEntityNumber, String targetEntityNumber, String ruleId, List<ListSelectedRow> selectedRows, String targetPageId) {
		setSourceEntityNumber(sourceEntityNumber);
		setTargetEntityNumber(targetEntityNumber);
		setRuleId(ruleId);
		setSelectedRows(selectedRows);
	}

	public void setClearEntrys(List<String> entryKeys) {
	}
}
