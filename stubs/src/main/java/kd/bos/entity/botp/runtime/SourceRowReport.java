/*
 * Stand-in of the host platform's conversion report of one selected source row.
 */
package kd.bos.entity.botp.runtime;

public class SourceRowReport {

	private final Object entryId;

	public SourceRowReport(Object entryId) {
		this.entryId = entryId;
	}

	public Object getEntryId() {
		return entryId;
	}
}
