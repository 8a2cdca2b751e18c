/*
 * Replacement of the base library's F7Utils, written from its callers.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Helpers of reference field selectors (F7).
 */
public class F7Utils {

	/** Adds a filter to the selector's list. */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		e.getCustomQFilters().add(filter);
	}

	/** Adds filters to the selector's list. */
	public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
		e.getCustomQFilters().addAll(filters);
	}

	/** A filter that no stored object meets (no id is -1). */
	public static QFilter getEveFalseFilter() {
		return new QFilter("id", "=", -1L);
	}

	/** The select list of the given fields, for example "id,itementry.id". */
	public static String getSelectCols(String... fields) {
		return String.join(",", fields);
	}
}
