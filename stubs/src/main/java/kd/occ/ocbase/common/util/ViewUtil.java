/*
 * Replacement of the base library's ViewUtil, written from its callers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Readers of field values in a form's data model.
 */
public class ViewUtil {

	/** The object of a reference field of the form's data; null when not set. */
	public static DynamicObject getF7Value(IFormView view, String field) {
		return asObject(view.getModel().getValue(field));
	}

	/** The object of a reference field on an entry row; null when not set. */
	public static DynamicObject getF7Value(IFormView view, String field, int rowIndex) {
		return asObject(view.getModel().getValue(field, rowIndex));
	}

	/** The pk of a reference field's object; null when not set. */
	public static Object getF7PKValue(IFormView view, String field) {
		DynamicObject value = getF7Value(view, field);
		return value == null ? null : value.getPkValue();
	}

	/** The pk of a reference field's object on an entry row; null when not set. */
	public static Object getF7PKValue(IFormView view, String field, int rowIndex) {
		DynamicObject value = getF7Value(view, field, rowIndex);
		return value == null ? null : value.getPkValue();
	}

	/** The text of a field of the form's data; "" when not set. */
	public static String getStringValue(IFormView view, String field) {
		Object value = view.getModel().getValue(field);
		return value == null ? "" : String.valueOf(value);
	}

	private static DynamicObject asObject(Object value) {
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}
}
