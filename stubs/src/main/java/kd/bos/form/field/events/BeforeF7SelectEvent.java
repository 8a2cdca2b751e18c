/*
 * Stand-in of the host platform's before-selector event of a reference field: the entry row
 * index of the field, the cancel flag and the filters added to the selector's list.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {

	private final int row;
	private final List<QFilter> customQFilters = new ArrayList<>();
	private boolean cancel;

	public BeforeF7SelectEvent(int row) {
		this.row = row;
	}

	public int getRow() {
		return row;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** The filters of the selector's list; a caller adds to it. */
	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}
}
